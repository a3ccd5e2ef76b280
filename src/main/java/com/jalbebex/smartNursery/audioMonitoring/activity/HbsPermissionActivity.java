/*
 * Runs an OAuth2 authorize step in a WebView and hands the resulting code to another app. Each
 * onResume calls loadAuthorizePage, which shows the loading layout, clears the WebView and loads
 * the authorize URL with the stored api_key as an X-Auth-Token header. When a page finishes,
 * injected JavaScript sends its HTML to HtmlViewerBridge, which reads JSON from the first pre
 * element. A code is saved and passed to openHbsApp, and an error stores null and goes back. A 30
 * second check shows a retry dialog if no page has finished by then.
 */
package com.jalbebex.smartNursery.audioMonitoring.activity;

import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.jalbebex.framework.logging.AppLog;
import com.jalbebex.framework.service.cloud.ServiceConfig;
import com.jalbebex.smartNursery.smartNurseryMain.BaseActivity;
import com.jalbebex.smartNursery.utils.SharedPreferenceManager;
import com.jalbebex.smartnursery.R;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.select.Elements;

public class HbsPermissionActivity extends BaseActivity implements View.OnClickListener {

	private TextView titleText;
	private FrameLayout backButton;
	private WebView webView;
	private RelativeLayout loadingLayout;
	private ImageView progressImage;
	private Handler handler;
	/**
	 * Set false when a load starts and true in onPageFinished; the delayed timeout check reads it
	 * to decide whether to show the dialog.
	 */
	private boolean pageLoaded = false;

	private String accessToken = null;
	private String clientId = "YOUR_CLIENT_ID";
	/**
	 * Reused on every load; put overwrites the single token entry instead of adding another one.
	 */
	private HashMap<String, String> authHeaders = new HashMap<>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		AppLog.logNavigation("HbsPermissionActivity", "onCreate");
		setContentView(R.layout.activity_hbs_permission);
		overridePendingTransition(R.anim.trans_left_in, R.anim.trans_left_out);

		titleText = findViewById(R.id.tv_audio_lullaby_header_title);
		backButton = findViewById(R.id.fr_audio_lullaby_header_back);
		backButton.setOnClickListener(this);
		webView = findViewById(R.id.web_view);
		loadingLayout = findViewById(R.id.rl_loading);
		progressImage = findViewById(R.id.iv_progress_loader);
		titleText.setText(R.string.permissions);
		handler = new Handler();
	}

	private void loadAuthorizePage(){
		// Each call posts its own 30 second check. A check that runs while pageLoaded is false and
		// the activity is still alive hides the WebView and shows the retry dialog.
		handler.postDelayed(() -> {
			if (!pageLoaded && !isFinishing() && !isDestroyed()) {
				runOnUiThread(() -> {
					setLoading(false);
					showTimeoutDialog();
					webView.setVisibility(View.GONE);
				});
			}
		}, 30000);

		setLoading(true);
		pageLoaded = false;
		webView.setVisibility(View.GONE);
		// Clearing cache, form data, history and SSL choices makes each attempt start from a fresh
		// page state.
		webView.clearCache(true);
		webView.clearFormData();
		webView.clearHistory();
		webView.clearSslPreferences();
		webView.clearDisappearingChildren();

		String apiKey = SharedPreferenceManager.getInstance().getString("api_key", null);
		// With no stored api_key nothing is loaded, so the loading layout stays up until the
		// timeout check fires and offers the retry dialog.
		if(apiKey != null){
			authHeaders.put("X-Auth-Token", apiKey);
			String originUrl = ServiceConfig.getBaseUrl() + String.format("/v1/oauth2/authorize?response_type=code&client_id=%s", clientId);
			AppLog.debug("HbsPermissionActivity", "origin url: " + originUrl);
			webView.setWebViewClient(new WebViewClient() {
				@Override
				public boolean shouldOverrideUrlLoading(WebView view, String url) {
					AppLog.debug("HbsPermissionActivity", "OAuth2 url: " + url);
					return false;
				}

				@Override
				public void onPageFinished(WebView view, String url) {
					AppLog.debug("HbsPermissionActivity", "onPageFinished url: " + url);
					// Passes the full document markup, wrapped in an html tag, to the object
					// registered below as HtmlViewer. This runs for every finished page, so the
					// bridge decides which page holds the result.
					webView.loadUrl("javascript:HtmlViewer.showHTML('<html>'+document.getElementsByTagName('html')[0].innerHTML+'</html>');");
					webView.setVisibility(View.VISIBLE);
					pageLoaded = true;
					runOnUiThread(() -> setLoading(false));
					super.onPageFinished(view, url);
				}
			});
			webView.getSettings().setJavaScriptEnabled(true);
			webView.loadUrl(originUrl, authHeaders);
			webView.addJavascriptInterface(new HtmlViewerBridge(this), "HtmlViewer");
		}
	}

	class HtmlViewerBridge {
		private Context context;
		HtmlViewerBridge(Context context) {
			this.context = context;
		}

		/**
		 * WebView calls JavascriptInterface methods on a background thread, which is why every
		 * view and activity change below goes through runOnUiThread.
		 */
		@JavascriptInterface
		public void showHTML(String html) {
			String code = null;
			String error = null;
			AppLog.debug("HbsPermissionActivity", html);
			try {
				Document document = Jsoup.parse(html);
				Elements elements = document.getElementsByTag("pre");
				// A page with no pre element is ignored; only a page whose first pre element holds
				// the JSON result moves the flow on.
				if (elements.isEmpty()) {
					return;
				}
				String json = elements.get(0).ownText();
				JSONObject jsonObj = new JSONObject(json);
				// A code wins over an error. JSON with neither leaves both null, so the posted
				// block below does nothing and the screen stays on that page.
				if(jsonObj.has("code")){
					code = jsonObj.getString("code");
				} else if(jsonObj.has("error")){
					error = jsonObj.getString("error");
				}

				AppLog.debug("HbsPermissionActivity", "code: " + code + ", error: " + error);

				// Effectively final copies, because the lambda cannot capture code and error,
				// which are reassigned above.
				String _code = code, _error = error;
				runOnUiThread(() -> {
					if(_code != null){
						// Saved under the hbs_access_token key that onResume reads back.
						SharedPreferenceManager.getInstance().putString("hbs_access_token", _code);
						webView.setVisibility(View.GONE);
						openHbsApp(_code);
					} else if(_error != null) {
						SharedPreferenceManager.getInstance().putString("hbs_access_token", null);
						webView.setVisibility(View.GONE);
						onBackPressed();
					}
				});
			} catch (JSONException e) {
				// Text in the pre element that is not valid JSON gets the same retry dialog as a
				// timeout.
				HbsPermissionActivity.this.runOnUiThread(() -> {
					webView.setVisibility(View.GONE);
					showTimeoutDialog();
				});
				e.printStackTrace();
			}
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		accessToken = SharedPreferenceManager.getInstance().getString("hbs_access_token", null);
		loadAuthorizePage();
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		// Also reached from the header back button, the error result and both dialogs, so every
		// exit path uses this slide-out animation.
		overridePendingTransition(R.anim.trans_right_in, R.anim.trans_right_out);
		finish();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.fr_audio_lullaby_header_back:
				onBackPressed();
				break;
			default:
				break;
		}
	}

	public void openHbsApp(String accessToken) {
		AppLog.info("HbsPermissionActivity", "access token pass");
		String UriStr = "HBSApp://access_code/" + "YOUR_ACCESS_CODE";
		AppLog.debug("HbsPermissionActivity", "UriStr: " + UriStr);
		Uri uri = Uri.parse(UriStr);
		final Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setData(uri);
		// Targets an explicit activity in the other app's package. If it is not installed,
		// startActivity throws and the dialog below offers the store page or a return.
		intent.setComponent(new ComponentName("com.mebooks.hubble", "com.mebooks.hubble.HBSAppActivity"));
		try {
			startActivity(intent);
		} catch (ActivityNotFoundException anfe) {
			new AlertDialog.Builder(HbsPermissionActivity.this)
					.setCancelable(false)
					.setMessage(getString(R.string.please_get_hbs_app))
					.setPositiveButton(getString(R.string.got_store), (dialog, which) -> {
						String appPackageName = "com.mebooks.hubble";
						// The market: scheme opens the store listing for that package.
						Uri uriStore = Uri.parse("market://details?id=" + appPackageName);
						startActivity(new Intent(Intent.ACTION_VIEW).setData(uriStore));
					}).setNegativeButton(getString(R.string.maybe_later), (dialog, which) -> runOnUiThread(this::onBackPressed)).show();
		}
	}

	public void setLoading(boolean enable) {
		Log.d("HbsPermissionActivity", "animationLayout" + loadingLayout + "-enable=" + enable);
		// Does nothing until onCreate has found both views.
		if (loadingLayout != null && progressImage != null) {
			if (enable) {
				Animation animation = AnimationUtils.loadAnimation(this,
						R.anim.image_rotate);
				if (animation != null) {
					// Starting only when the layout is hidden keeps repeated true calls from
					// restarting the spin; false always stops it and hides the layout.
					if (loadingLayout.getVisibility() != View.VISIBLE) {
						loadingLayout.setVisibility(View.VISIBLE);
						progressImage.startAnimation(animation);
					}
				}
			} else {
				progressImage.clearAnimation();
				loadingLayout.setVisibility(View.GONE);
			}
		}
	}

	private void showTimeoutDialog() {
		// The dialog cannot be cancelled by outside touches or back, so the user must pick retry,
		// which starts a fresh load with its own timeout, or cancel, which leaves the screen.
		new AlertDialog.Builder(HbsPermissionActivity.this)
				.setCancelable(false)
				.setTitle(getString(R.string.time_out_title))
				.setMessage(getString(R.string.time_out_message))
				.setPositiveButton(R.string.retry, (dialog, which) -> {
					loadAuthorizePage();
					dialog.dismiss();
				})
				.setNegativeButton(R.string.cancel, (dialog, which) -> runOnUiThread(() -> {
					onBackPressed();
					dialog.dismiss();
				})).show();
	}

	@Override
	protected void onDestroy() {
		AppLog.logNavigation("HbsPermissionActivity", "onDestroy");
		super.onDestroy();
	}
}
