/*
 * A screen that runs audio monitoring and two-way talk with the device named by the
 * "device_reg_id" extra, using a bound TalkbackService. onStart binds the service through the
 * application context. Once connected, the service starts a session in monitoring mode, and
 * TalkbackEvent results posted on EventBus either reveal the controls or trigger an unbind and
 * rebind to retry. The mode field holds the user's choice and is reapplied on resume and whenever
 * a stream opens; holding the talk button switches to two-way talk. A background scheduler polls
 * the device and warns when it goes quiet, and leaving the screen can resend a trigger-music
 * command before finishing.
 */
package com.jalbebex.smartNursery.projector.activity;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.SwitchCompat;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.jalbebex.framework.app.AppContext;
import com.jalbebex.framework.logging.AppLog;
import com.jalbebex.framework.service.analytics.AnalyticsTracker;
import com.jalbebex.framework.service.analytics.EventParams;
import com.jalbebex.smartNursery.adapter.ProjectorSettings;
import com.jalbebex.smartNursery.mqtt.MqttSessionManager;
import com.jalbebex.smartNursery.mqtt.SessionEvent;
import com.jalbebex.smartNursery.mqtt.SessionEventType;
import com.jalbebex.smartNursery.projector.talkback.TalkbackCallbacks;
import com.jalbebex.smartNursery.projector.talkback.TalkbackEvent;
import com.jalbebex.smartNursery.projector.talkback.TalkbackService;
import com.jalbebex.smartNursery.projector.talkback.TalkbackState;
import com.jalbebex.smartNursery.projector.tone.TonePlayer;
import com.jalbebex.smartNursery.projector.tone.ToneListener;
import com.jalbebex.smartNursery.utils.CommonUtils;
import com.jalbebex.smartNursery.utils.SharedPreferenceManager;
import com.jalbebex.smartnursery.R;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * The CommandCallback implemented here receives the replies to the trigger-music command that
 * leaveScreen publishes with this as its callback.
 */
public class TalkbackActivity extends AppCompatActivity implements View.OnClickListener, View.OnTouchListener, MqttSessionManager.CommandCallback {
	private TalkbackService service;
	private ImageButton talkButton;
	private TextView pressHint;
	private SeekBar volumeBar;
	private ImageButton exitButton;
	private RelativeLayout loadingLayout;
	/**
	 * The last state the user chose. It starts at monitoring only and is applied to the service in
	 * onResume and again when a stream opens.
	 */
	private TalkbackState mode = TalkbackState.MONITORING_ONLY;
	private ImageView deviceProgress;
	private SwitchCompat soundSwitch;
	private RelativeLayout blurLayout;
	private ImageButton onSoundButton;
	private ImageButton offSoundButton;
	/**
	 * Taken from the "speaking" extra. While it is true, every opened stream goes straight to
	 * two-way talk.
	 */
	private boolean speakingExtra;
	private TextView volumeText;

	/**
	 * The device object from the manager, cast to TalkbackCallbacks and handed to
	 * service.startSession each time the service connects.
	 */
	private TalkbackCallbacks session;
	private Animation loadingAnimation;
	/**
	 * Counts session and stream failures for the log only. It is reset to 0 when a stream opens.
	 */
	private int retryCount = 1;
	/**
	 * Resends of the trigger-music restore when leaving; after maxRestoreRetries the screen closes.
	 */
	private int restoreRetries = 0, maxRestoreRetries = 10;
	/**
	 * True once a stream is open and the sound switch is on. It decides whether back asks for
	 * confirmation and whether a melody starting on the device pauses monitoring.
	 */
	private boolean monitoring = false;
	private AlertDialog alert;
	/**
	 * Set when a melody on the device stopped monitoring. The next time the switch turns on, the
	 * session is restarted instead of only changing the mode.
	 */
	private boolean melodyPaused = false;
	/**
	 * A single thread runs the polling task. It is shut down in onDestroy and is not restarted.
	 */
	private ScheduledExecutorService scheduler = Executors.newSingleThreadScheduledExecutor();
	private final  int offlineTimeoutMs = 20000; // 20s
	/**
	 * Reset when polling starts and on every reply with a value, then compared against
	 * offlineTimeoutMs.
	 */
	private long lastOnlineTime = System.currentTimeMillis();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		AppLog.error("TalkbackActivity", "onCreate");

		setContentView(R.layout.activity_talkback);

		overridePendingTransition(R.anim.trans_left_in, R.anim.trans_left_out);

		Intent intent = getIntent();
		// getExtras() is used without a null check, so the activity must be started with extras; a
		// missing id becomes an empty string.
		deviceRegId = intent.getExtras().getString("device_reg_id", "");
		// Looks the device up through the manager singleton held in deviceManager, which is
		// already set by field initialisation before onCreate runs.
		session = (TalkbackCallbacks) deviceManager.getDeviceById(deviceRegId);

		speakingExtra = intent.getExtras().getBoolean("speaking", false);
		talkButton = (ImageButton) findViewById(R.id.buttonTalkback);
		// The tag selects what a click on this button does: true starts two-way talk and false
		// returns to monitoring. It must always hold a Boolean because onClick casts it.
		talkButton.setTag(false);
		talkButton.setOnTouchListener(this);
		pressHint = (TextView) findViewById(R.id.tv_press);
		volumeBar = (SeekBar) findViewById(R.id.sb_volume);
		exitButton = (ImageButton) findViewById(R.id.img_exit);
		loadingLayout = (RelativeLayout) findViewById(R.id.layout_loading);
		deviceProgress = (ImageView) findViewById(R.id.prg_device);
		loadingAnimation = AnimationUtils.loadAnimation(this, R.anim.loading);
		soundSwitch = (SwitchCompat) findViewById(R.id.switch_sound);
		blurLayout = (RelativeLayout) findViewById(R.id.layout_blur);
		volumeText = (TextView) findViewById(R.id.tv_volume);
		offSoundButton = (ImageButton) findViewById(R.id.img_off_sound);
		onSoundButton = (ImageButton) findViewById(R.id.img_on_sound);
		onSoundButton.setOnClickListener(this);
		offSoundButton.setOnClickListener(this);


		volumeBar.getProgressDrawable().setColorFilter(0xFF36B1E5, PorterDuff.Mode.MULTIPLY);
		soundSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

				// Checked means monitoring and unchecked means silent. If a melody had paused
				// things, the stream is gone, so the session is started again with the loading
				// view shown before the mode is set.
				if (isChecked) {
					if (melodyPaused) {
						showLoading();
						if (service != null) {
							service.startSession(session);
							service.setMode(TalkbackState.MONITORING_ONLY);
						}
						melodyPaused = false;
					}
					soundSwitch.getThumbDrawable().setColorFilter(0xFF36B1E5, PorterDuff.Mode.MULTIPLY);
					soundSwitch.getTrackDrawable().setColorFilter(0x4D36B1E5, PorterDuff.Mode.MULTIPLY);

					// mode is updated even while the service is unbound, so the choice survives
					// until the stream opens and applies it.
					mode = TalkbackState.MONITORING_ONLY;
					if (service != null) {
						service.setMode(TalkbackState.MONITORING_ONLY);
					}
					monitoring = true;

				} else {
					soundSwitch.getThumbDrawable().setColorFilter(0xFFF1F1F1, PorterDuff.Mode.MULTIPLY);
					soundSwitch.getTrackDrawable().setColorFilter(0x42221F1F, PorterDuff.Mode.MULTIPLY);

					mode = TalkbackState.SILENT;
					if (service != null) {
						service.setMode(TalkbackState.SILENT);
					}
					monitoring = false;
				}
			}
		});

		exitButton.setOnClickListener(this);

		final AudioManager finalAudioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);

		// The bar's range equals the music stream's maximum index, so progress maps one to one
		// onto volume. For example, with a maximum of 15, progress 7 sets index 7.
		volumeBar.setMax(finalAudioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC));
		volumeBar.setProgress(finalAudioManager.getStreamVolume(AudioManager.STREAM_MUSIC));


		volumeBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				// Flag 0 asks for no system volume UI. The listener is attached after the initial
				// setProgress, so opening the screen does not write the volume back.
				finalAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC, progress, 0);
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {

			}

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {

			}
		});

		// Polling starts here and stops only in onDestroy, so it also runs while the activity is
		// stopped.
		startPolling();
	}

	private void startPolling() {
		// Resetting here makes the first offline window count from now rather than from
		// construction.
		lastOnlineTime = System.currentTimeMillis();
		Runnable task = new Runnable() {
			@Override
			public void run() {
				MqttSessionManager.getInstance().publishCommand(deviceRegId, "get_version", new MqttSessionManager.CommandCallback() {
					@Override
					public void onResponse(String deviceId, String command, String status, String content) {

						// if greater than 20s
						if (System.currentTimeMillis() - lastOnlineTime > offlineTimeoutMs) {
							AppLog.error(TAG, "Projector did not response request recently, it was offline. Should notify user");
							notifyDeviceOffline();
						} else {
							AppLog.warn(TAG, "Projector did not response to the request, wait for next retry");
						}
					}

					@Override
					public void onResponseWithValue(String deviceId, String command, String status, String content, String value) {
						// update last-online time
						lastOnlineTime = System.currentTimeMillis();
						AppLog.info(TAG, "Projector response to the request, update last online time");
					}
				});
			}
		};

		// The first run comes 10 seconds after start and then every 10 seconds. Each tick only
		// publishes, and the replies arrive later through the callback.
		scheduler.scheduleAtFixedRate(task, 10, 10, TimeUnit.SECONDS);

	}

	/**
	 * Called from the command callback's thread, so both the toast and the tone are posted to the
	 * UI thread.
	 */
	private void notifyDeviceOffline() {
		// Toast to notify
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				Toast.makeText(TalkbackActivity.this, "Device is offline, please check your connection", Toast.LENGTH_LONG ).show();
			}
		});

		// play alert to notify
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				try {
					TonePlayer.getInstance().play(500, 1, 4.0f, new ToneListener() {
						@Override
						public void onToneFinished() {
							Log.d("TalkbackActivity", "stop playing alert");
						}
					});
					TonePlayer.getInstance().stop();
				} catch (Exception ex) {
					ex.printStackTrace();
					Log.d("TalkbackActivity", "Play alert crash");
				}
			}
		});
	}

	private void stopPolling() {
		try {
			// After shutdown, no further ticks start.
			scheduler.shutdown();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	private void showLoading() {
		// The animation is attached to the progress image only while loading; hideLoading detaches
		// it.
		deviceProgress.setAnimation(loadingAnimation);
		loadingLayout.setVisibility(View.VISIBLE);
	}

	private void hideLoading() {
		deviceProgress.setAnimation(null);
		loadingLayout.setVisibility(View.GONE);
	}

	@Override
	public void onStop() {

		if (service != null) {
			// Silences the stream while the screen is not visible. onResume puts the saved mode
			// back.
			service.setMode(TalkbackState.SILENT);
		}

		super.onStop();
	}

	@Override
	public void onBackPressed() {
		// Only an active monitoring session asks for confirmation. Yes leaves and No just closes
		// the dialog.
		if (monitoring) {
			DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					switch (which) {
						case DialogInterface.BUTTON_POSITIVE:
							leaveScreen();
							break;

						case DialogInterface.BUTTON_NEGATIVE:
							dialog.dismiss();
							break;
					}
				}
			};

			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setCancelable(false).setTitle(R.string.alert)
					.setMessage(R.string.audio_monitoring_will_be_stopped_proceed)
					.setPositiveButton(R.string.yes, dialogClickListener)
					.setNegativeButton(R.string.no, dialogClickListener).show();
		} else {
			leaveScreen();
		}

	}

	private void leaveScreen() {

		// Any exception here, including from unbinding a service that is not bound, is caught so
		// that leaving always continues.
		try {
			service.stopMonitoring();
			AppContext.getContext().unbindService(serviceConnection);

		} catch (Exception ex) {
			ex.printStackTrace();
		}


		Log.e("TalkbackActivity","trigger music state : "+SharedPreferenceManager.getInstance().getBoolean("trigger_music_state" + deviceRegId,false));
		// The per-device key is "trigger_music_state" plus deviceRegId. When it is set, the screen
		// stays open with loading shown until onResponse or onResponseWithValue finishes it.
		if ( SharedPreferenceManager.getInstance().getBoolean("trigger_music_state" + deviceRegId,false)) {
			if(loadingLayout != null){
				showLoading();
			}
			MqttSessionManager.getInstance().publishCommand(deviceRegId, "set_noise_trigger&value=mel=1", this);
		} else {
			// Calls the superclass directly so this class's confirmation in onBackPressed is not
			// shown again.
			super.onBackPressed();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();

		Log.e("TalkbackActivity","resume - state : "+mode);

		// Guarded because onResume runs on every return to the screen; unregistering happens only
		// in onDestroy.
		if (!EventBus.getDefault().isRegistered(this)) {
			EventBus.getDefault().register(this);
		}

		// make sure keep monitoring before if not silent
		if (service != null) {
			// On the first resume the service is usually not bound yet; onServiceConnected then
			// starts the session itself.
			service.setMode(mode);
		}
	}

	@Override
	protected void onDestroy() {
		AppLog.error("TalkbackActivity", "onDestroy");

		super.onDestroy();
		if (EventBus.getDefault().isRegistered(this)) {
			EventBus.getDefault().unregister(this);
		}

		try {
			// If leaveScreen already unbound, unbindService throws IllegalArgumentException, which
			// is caught here.
			AppContext.getContext().unbindService(serviceConnection);
		} catch (Exception ex) {
			ex.printStackTrace();
		}

		stopPolling();
	}

	private final String TAG = "TalkbackActivity";

	private ServiceConnection serviceConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName className,
		                               IBinder service) {
			// We've bound to TalkbackService, cast the IBinder and get
			// the service instance
			TalkbackService.LocalBinder binder = (TalkbackService.LocalBinder) service;
			TalkbackActivity.this.service = binder.getService();
			// Loading stays visible until TALKBACK_OPEN_STREAM_OK hides it.
			showLoading();
			TalkbackActivity.this.service.startSession(session);

			// Each connect starts in monitoring mode whatever mode holds; the saved mode is
			// applied once the stream opens.
			TalkbackActivity.this.service.setMode(TalkbackState.MONITORING_ONLY);
			serviceBound = true;
		}

		@Override
		public void onServiceDisconnected(ComponentName arg0) {
			serviceBound = false;
		}
	};

	private boolean serviceBound = false;

	@Override
	public void onStart() {
		super.onStart();

		try {
			// Bind to Service
			Intent talkBackServiceIntent = new Intent(this,
					TalkbackService.class);
			// Binding goes through the application context, so every unbind in this class also
			// uses AppContext.getContext() to match the same binding.
			AppContext.getContext().bindService(talkBackServiceIntent, serviceConnection,
					BIND_AUTO_CREATE);

		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}


	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onSessionTalkBack(TalkbackEvent event) {

		// Delivered on the main thread, so the views can be touched directly here.
		switch (event.getType()) {
			case TALKBACK_CREATE_SESSION_OK:
				AppLog.warn(TAG, "create session ok - Event %s", "" + event.getType());
				break;

			case TALKBACK_CREATE_SESSION_FAILED:
				AppLog.warn(TAG, "faill init talkback - retry" + retryCount);

				// On failure, the reference is dropped and the service is rebound, so
				// onServiceConnected starts a fresh session with showLoading.
				monitoring = false;
				service = null;

				AppContext.getContext().unbindService(serviceConnection);

				Intent talkBackServiceIntent = new Intent(this, TalkbackService.class);
				AppContext.getContext().bindService(talkBackServiceIntent, serviceConnection, BIND_AUTO_CREATE);

				retryCount++;
				break;

			case TALKBACK_OPEN_STREAM_OK:
				AppLog.warn(TAG, "open stream ok");
				monitoring = true;
				retryCount = 0;
				hideLoading();
				// The speaking extra takes priority on every stream open. Otherwise the controls
				// are redrawn to match the saved mode.
				if (speakingExtra) {
					startTwoWayTalk();
				} else if (mode == TalkbackState.MONITORING_ONLY) {

					service.setMode(TalkbackState.MONITORING_ONLY);
					talkButton.setTag(true);
					pressHint.setText(getString(R.string.press_to_talk));
					talkButton.setImageResource(R.drawable.talk_back);
					soundSwitch.setChecked(true);
					blurLayout.setVisibility(View.GONE);
				} else if (mode == TalkbackState.TWO_WAY_TALK_BACK) {
					service.setMode(TalkbackState.TWO_WAY_TALK_BACK);
					talkButton.setTag(true);
					pressHint.setText(getString(R.string.ready_to_talk));
					talkButton.setImageResource(R.drawable.stop_speak);
					blurLayout.setVisibility(View.VISIBLE);
				} else if (mode == TalkbackState.SILENT) {
					service.setMode(TalkbackState.SILENT);
					talkButton.setTag(true);
					pressHint.setText(getString(R.string.press_to_talk));
					talkButton.setImageResource(R.drawable.talk_back);
					blurLayout.setVisibility(View.GONE);
				}
				break;

			case TALKBACK_OPEN_STREAM_FAILED:

				monitoring = false;

				AppLog.warn(TAG, "open stream fail - retry" + retryCount);

				service = null;

				AppContext.getContext().unbindService(serviceConnection);

				Intent talkBackServiceIntent1 = new Intent(this, TalkbackService.class);
				AppContext.getContext().bindService(talkBackServiceIntent1, serviceConnection, BIND_AUTO_CREATE);

				retryCount++;

				break;

		}
	}


	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.buttonTalkback:
				// True starts two-way talk and false returns to monitoring, matching the tag rules
				// set by the other methods.
				if ((boolean) talkButton.getTag()) {
					startTwoWayTalk();
				} else {
					startMonitoring();
				}

				break;

			case R.id.img_exit:
				onBackPressed();
				break;

			case R.id.img_off_sound:
				soundSwitch.setChecked(false);
				break;

			case R.id.img_on_sound:
				soundSwitch.setChecked(true);
				break;
			default:
				break;

		}
	}

	/**
	 * Restores the full-colour controls that startTwoWayTalk dimmed. It uses service without a
	 * null check, so it expects a bound service.
	 */
	private void startMonitoring() {
		blurLayout.setVisibility(View.GONE);
		service.setMode(TalkbackState.MONITORING_ONLY);
		talkButton.setTag(true);
		pressHint.setText(getString(R.string.press_to_talk));
		talkButton.setImageResource(R.drawable.talk_back);
		volumeText.setTextColor(getResources().getColor(R.color.login_hint));

		if (soundSwitch.isChecked()) {
			soundSwitch.getThumbDrawable().setColorFilter(0xFF36B1E5, PorterDuff.Mode.MULTIPLY);
			soundSwitch.getTrackDrawable().setColorFilter(0x4D36B1E5, PorterDuff.Mode.MULTIPLY);
		}

		volumeBar.getProgressDrawable().setColorFilter(0xFF36B1E5, PorterDuff.Mode.MULTIPLY);
		volumeBar.getThumb().setColorFilter(0xFF36B1E5, PorterDuff.Mode.MULTIPLY);

		// The switch decides where talk returns to. For example, releasing the button with the
		// switch off leaves the mode SILENT rather than monitoring.
		if (soundSwitch.isChecked()) {
			mode = TalkbackState.MONITORING_ONLY;
			service.setMode(TalkbackState.MONITORING_ONLY);
		} else {
			mode = TalkbackState.SILENT;
			service.setMode(TalkbackState.SILENT);
		}
	}


	private void startTwoWayTalk() {
		// Like startMonitoring, this expects service to be non-null.
		service.setMode(TalkbackState.TWO_WAY_TALK_BACK);
		talkButton.setTag(false);
		pressHint.setText(getString(R.string.ready_to_talk));
		mode = TalkbackState.TWO_WAY_TALK_BACK;
		talkButton.setImageResource(R.drawable.stop_speak);
		blurLayout.setVisibility(View.VISIBLE);
		// The switch and volume controls are dimmed while talking. An analytics event is logged on
		// every call, including each button press.
		if (soundSwitch.isChecked()) {
			soundSwitch.getThumbDrawable().setColorFilter(0x9936B1E5, PorterDuff.Mode.MULTIPLY);
			soundSwitch.getTrackDrawable().setColorFilter(0x1A36B1E5, PorterDuff.Mode.MULTIPLY);
		}
		volumeText.setTextColor(getResources().getColor(R.color.text_blur));
		volumeBar.getProgressDrawable().setColorFilter(0x3336B1E5, PorterDuff.Mode.MULTIPLY);
		volumeBar.getThumb().setColorFilter(0x3336B1E5, PorterDuff.Mode.MULTIPLY);
		EventParams events = new EventParams();
		AnalyticsTracker.getInstance().logEvent("Talkback_usage", "Talkback_usage", events);
	}

	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onSession(SessionEvent event) {

		Object deviceInterface = event.getPayload();
		// The event payload's text is compared with the id taken from deviceRegId, so only this
		// device's settings changes are handled.
		String deviceID = CommonUtils.getInstance().extractDeviceId(deviceRegId);

		if (deviceInterface != null) {

			if (deviceID != null && deviceInterface.toString().equals(deviceID) && event.getType() == SessionEventType.DEVICE_SETTINGS_CHANGE) {
				ProjectorSettings settings = (ProjectorSettings) MqttSessionManager.getInstance().getDevice(deviceID);
				if (settings != null) {
					Log.i(TAG, "Device settings change, melody status: " + settings.isMelodyActive());
					// If the melody has stopped while monitoring was paused, turning the switch on
					// restarts the session through its listener. If a melody starts while
					// monitoring, the switch goes off, melodyPaused is set and an alert is shown.
					if (!settings.isMelodyActive() && melodyPaused) {
						soundSwitch.setChecked(true);
						if (alert != null && alert.isShowing()) {
							alert.dismiss();
						}
					} else if (settings.isMelodyActive() && monitoring) {
						// Stores true under "block_retry" in shared preferences.
						SharedPreferenceManager.getInstance().putBoolean("block_retry", true);

						soundSwitch.setChecked(false);
						melodyPaused = true;
						if (service != null) {
						}
						// Checks for an alert that is already showing, so repeated settings events
						// don't stack dialogs.
						if (alert == null || !alert.isShowing()) {
							alert = new AlertDialog.Builder(this).setCancelable(false).setTitle(R.string.alert)
									.setMessage(R.string.someone_played_melody_audio_monitoring_or_talkback_was_stopped)
									.setNegativeButton(getString(R.string.ok), new DialogInterface.OnClickListener() {

										@Override
										public void onClick(DialogInterface dialog, int which) {
											dialog.dismiss();
										}
									}).show();

						}
					}
				}
			}
		}
	}

	@Override
	public void onResponseWithValue(String deviceId, String command, String status, String content, String value) {

		// A status containing "0" counts as success. Anything else resends the same command, up to
		// maxRestoreRetries times, and then the screen closes.
		if (status.contains("0")) {
			Log.e("TalkbackActivity", "turn back trigger music success");
			hideLoading();
			finish();
		} else if (restoreRetries++ < maxRestoreRetries) {
			Log.e("TalkbackActivity", "turn back trigger music fail - retry");
			MqttSessionManager.getInstance().publishCommand(deviceRegId, "set_noise_trigger&value=mel=1", this);
		} else {
			// The screen closes after the last retry even though the device did not confirm.
			hideLoading();
			finish();
		}

	}

	@Override
	public void onResponse(String deviceId, String command, String status, String content) {
		// No reply within the timeout counts as a failure and is resent, as in onResponseWithValue.
		if (restoreRetries++ < maxRestoreRetries) {
			Log.e("TalkbackActivity", "turn back trigger music fail - retry");
			MqttSessionManager.getInstance().publishCommand(deviceRegId, "set_noise_trigger&value=mel=1", this);
		} else {
			// The timeout check runs on MqttSessionManager's executor, not the UI thread.
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					Toast.makeText(TalkbackActivity.this, R.string.connection_timeout, Toast.LENGTH_SHORT).show();
					hideLoading();
					finish();
				}
			});
		}
	}

	public boolean onTouch(View v, MotionEvent event) {
		// Pressing starts two-way talk and lifting returns to monitoring or silent, according to
		// the switch.
		if (event.getAction() == MotionEvent.ACTION_DOWN) {
			//Start action ...
			startTwoWayTalk();

		} else if (event.getAction() == MotionEvent.ACTION_UP) {
			startMonitoring();
			//Stop action ...
		}

		// Returning true on ACTION_DOWN is what lets this button receive the matching ACTION_UP.
		return true;
	}

	/**
	 * Set once in onCreate from the intent extra and used in every command this screen publishes.
	 */
	private String deviceRegId;
	/**
	 * Initialised when the activity is constructed, so it is already set when onCreate looks up
	 * the session.
	 */
	private MqttSessionManager deviceManager = MqttSessionManager.getInstance();

}
