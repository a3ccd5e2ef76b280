/*
 * Shows the terms page in a WebView, with a back arrow and a "terms" title. The fields are used
 * right after super.onCreate, so the base class must have inflated getLayoutResId() and bound the
 * views by then. A loading image stays visible until the page finishes. Then it is hidden and the
 * WebView is shown. On a load error, the loading image changes to an error drawable instead.
 */
package com.jalbebex.smartNursery.smartNurseryMain;

import android.os.Bundle;
import android.view.View;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.BindView;

import com.jalbebex.framework.logging.AppLog;
import com.jalbebex.smartNursery.thermometer.base.ButterKnifeSupportActivity;
import com.jalbebex.smartnursery.R;

public class TermAndConditionActivity extends ButterKnifeSupportActivity {

    @BindView(R.id.term_condition_web_view)
    WebView webView;
    @BindView(R.id.term_condition_loading)
    ImageView imvLoading;
    @BindView(R.id.imageViewBack)
    ImageView imvBack;
    @BindView(R.id.textViewTitle)
    TextView tvTitle;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AppLog.logNavigation("TermAndConditionActivity", "onCreate");
        imvBack.setVisibility(View.VISIBLE);
        // Tapping the arrow does the same as the system back button.
        imvBack.setOnClickListener( v -> onBackPressed());
        tvTitle.setText(getString(R.string.terms));

        webView.setWebViewClient(new WebViewClient() {

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Links load inside this same WebView rather than in an external browser.
                view.loadUrl(url);
                return false;
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                // The fields are null-checked because a callback can arrive after the bindings
                // have been cleared.
                if (imvLoading != null) imvLoading.setVisibility(View.GONE);
                if (webView != null) webView.setVisibility(View.VISIBLE);
            }

            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                super.onReceivedError(view, request, error);

                // On error, only the loading image changes; it stays visible and the WebView's
                // visibility is left as it is.
                if(imvLoading != null)
                    imvLoading.setImageResource(R.drawable.error_emoji);
            }
        });
        webView.loadUrl("http://tos.company.example/01.00/index.html");
        webView.getSettings().setJavaScriptEnabled(true);
    }

    @Override
    public int getLayoutResId() {
        // Tells the base class which layout to inflate and bind.
        return R.layout.activity_term_and_condition;
    }

    @Override
    protected void onDestroy() {
        AppLog.logNavigation("TermAndConditionActivity", "onDestroy");
        super.onDestroy();
    }
}
