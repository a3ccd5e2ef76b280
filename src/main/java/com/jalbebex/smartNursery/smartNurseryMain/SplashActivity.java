/*
 * Startup screen. It marks the app as not in the foreground, enables Crashlytics crash reporting
 * outside debug builds, and restores the saved server URL. It also stores any API key, email and
 * name passed in the launching intent. A background thread then waits one second and routes the
 * user. If "register_success" is "success", it starts DashBoardActivity (initializing
 * MqttSessionManager when a key is stored); otherwise it starts LaunchScreenActivity. Both routes
 * clear the task.
 */
package com.jalbebex.smartNursery.smartNurseryMain;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.Window;

import com.crashlytics.android.Crashlytics;
import com.jalbebex.framework.logging.AppLog;
import com.jalbebex.framework.service.cloud.ServiceConfig;
import com.jalbebex.smartNursery.FeatureFlags;
import com.jalbebex.smartNursery.mqtt.MqttSessionManager;
import com.jalbebex.smartNursery.utils.SharedPreferenceManager;
import com.jalbebex.smartnursery.R;

import io.fabric.sdk.android.Fabric;

public class SplashActivity extends Activity {
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		Log.i("App", "On SplashScreen Show");
		super.onCreate(savedInstanceState);
		AppLog.logNavigation("SplashActivity", "onCreate");

		SmartNurseryApplication.setInForeground(false);

		// requestWindowFeature must run before setContentView, or the platform throws
		// AndroidRuntimeException.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.layout_splashscreen);

		if (!FeatureFlags.DEBUG) {
			Fabric.with(this, new Crashlytics());
		}

		// The first call passes a Context to set up the singleton. The argument-less getInstance()
		// calls below depend on it, so it must come before them.
		SharedPreferenceManager.getInstance(this);
		
		Intent intent = getIntent();

		// A saved "url_server" value overrides the base URL; if none is saved, the current base
		// URL is kept.
		ServiceConfig.setBaseUrl(SharedPreferenceManager.getInstance().getString("url_server", ServiceConfig.getBaseUrl()));
		if (intent != null) {
			String apiKey = intent.getStringExtra("apiKey");
			// Receiving an apiKey extra also marks registration as successful, so such a launch
			// always routes to the dashboard.
			if (apiKey != null) {
				SharedPreferenceManager.getInstance()
						.putString2("api_key", apiKey);
				SharedPreferenceManager.getInstance()
						.putString2("register_success",
								"success");
			}
			String email = intent.getStringExtra("login_email");
			if (email != null) {
				SharedPreferenceManager.getInstance().putString2("login_email", email);
			}
			String name = intent.getStringExtra("login_name");
			if (name != null) {
				SharedPreferenceManager.getInstance().putString2("login_name", name);
			}
		}
		
		// Runs off the main thread, so the one-second sleep keeps the splash layout on screen
		// without blocking the UI.
		Thread splashTrhead = new Thread() {
			@Override
			public void run() {
				try {
					sleep(1000);
					boolean loginSucessFull = false;
					String isregister = SharedPreferenceManager.getInstance().getString("register_success", "");
					if(isregister != null && isregister.equals("success")){
						loginSucessFull = true;
					}
					//check for login screen
					if (loginSucessFull) {
						Intent intent = new Intent(SplashActivity.this,
								DashBoardActivity.class);
						String apiKey = SharedPreferenceManager.getInstance().getString("api_key", null);
						// NEW_TASK plus CLEAR_TASK empties the back stack, so pressing back from
						// the dashboard does not return to the splash screen.
						intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
								| Intent.FLAG_ACTIVITY_CLEAR_TASK);
						if(apiKey != null){
							// The MQTT session is set up only when a key is stored, but the
							// dashboard is started either way.
							MqttSessionManager.initialize(apiKey);
						}
						startActivity(intent);
						finish();
					} else {
						Intent intent = new Intent(getBaseContext(), LaunchScreenActivity.class);
						intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
								| Intent.FLAG_ACTIVITY_CLEAR_TASK);
						startActivity(intent);
						finish();
					}
				} catch (Exception e) {
				}
			}
		};

		splashTrhead.start();
		
	}


	@Override
	protected void onDestroy() {
		AppLog.logNavigation("SplashActivity", "onDestroy");
		super.onDestroy();
	}
}
