/*
 * Shows a noise alert for one device and lets the user listen to its audio through a bound
 * TalkbackService, open TalkbackActivity to speak, or launch an external viewer app. bindDevice
 * may be called before or after the view exists; it records deviceRegId and picks the camera or
 * audio model by regId prefix, and onCreateView resolves the device name and wires the buttons.
 * When the per-device preference "trigger_music_state"+deviceRegId is on, each action first
 * publishes a set_noise_trigger command over MQTT and completes in onResponseWithValue, with
 * listenRequested remembering whether listening or speaking was asked for. Talkback session and
 * stream results arrive as TalkbackEvents on the EventBus, registered in onStart and unregistered
 * in onDestroyView; they hide the loading image and re-enable the buttons. The hearImage tag is
 * true while idle and false while listening.
 */
package com.jalbebex.smartNursery.projector.detail;

import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.jalbebex.framework.app.AppContext;
import com.jalbebex.framework.logging.AppLog;
import com.jalbebex.smartNursery.adapter.ProjectorSettings;
import com.jalbebex.smartNursery.audioMonitoring.model.AudioMonitoringDevice;
import com.jalbebex.smartNursery.mqtt.MqttSessionManager;
import com.jalbebex.smartNursery.mqtt.SessionEvent;
import com.jalbebex.smartNursery.mqtt.SessionEventType;
import com.jalbebex.smartNursery.projector.activity.TalkbackActivity;
import com.jalbebex.smartNursery.projector.talkback.TalkbackEvent;
import com.jalbebex.smartNursery.projector.talkback.TalkbackService;
import com.jalbebex.smartNursery.projector.talkback.TalkbackState;
import com.jalbebex.smartNursery.smartNurseryMain.DashBoardActivity;
import com.jalbebex.smartNursery.utils.CommonUtils;
import com.jalbebex.smartNursery.utils.SharedPreferenceManager;
import com.jalbebex.smartnursery.R;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class NoiseDialogFragment extends DialogFragment implements MqttSessionManager.CommandCallback {

    private ImageButton viewButton;
    private ImageView hearImage;
    private ImageButton speakButton;
    private TextView deviceNameText;
    /**
     * Text shown in deviceNameText; stays empty if the device lookup in onCreateView finds
     * nothing.
     */
    private String deviceName = "";
    /**
     * Set by bindDevice; its prefix chooses between cameraDevice and audioDevice, and it keys the
     * trigger_music_state preference and every MQTT command sent here.
     */
    private String deviceRegId;
    private ProjectorSettings cameraDevice;
    private AudioMonitoringDevice audioDevice;
    private boolean sessionPending = false;

    private TalkbackService talkbackService;
    private boolean serviceBound;

    /**
     * Session key of the device whose session was started in onServiceConnected; bindDevice
     * compares an incoming regId with it to tell whether the running session belongs to that
     * device.
     */
    private String regId;

    /**
     * The two animations chain into each other through their listeners, so hearImage pulses until
     * animationStopped becomes true.
     */
    private Animation zoomInAnimation;
    private Animation zoomOutAnimation;
    /**
     * Set when bindDevice switches to another device; the next hear tap then unbinds the old
     * service and binds a new one for the current device.
     */
    private boolean animationStopped = false;
    /**
     * Becomes true after a successful mel=0 response; the exit button only sends the mel=1 restore
     * when this is set.
     */
    private boolean triggerReady;
    /**
     * Tells the mel=0 response handler which action is waiting: true starts listening, false opens
     * TalkbackActivity for speaking.
     */
    private boolean listenRequested;
    /**
     * Resends of the last set_noise_trigger command; reset when a tap publishes it, and capped at
     * maxRetries.
     */
    private int retryCount = 0, maxRetries = 10;

    /**
     * Shown while a command or session is pending, always together with disabling the hear, speak
     * and view buttons.
     */
    private ImageView loadingImage;


    /**
     * Updates the dialog for a new notification. With the view built, a regId equal to the running
     * session keeps the pulse only in monitoring mode, while any other regId stops it and sets
     * animationStopped so the next hear tap rebinds. It then stores regId and caches the model:
     * prefix "070005" as ProjectorSettings, "07016" as AudioMonitoringDevice; other prefixes leave
     * both cached models as they were.
     */
    public void bindDevice(String regId){
        if(hearImage != null && deviceNameText != null){
            hearImage.setImageResource(R.drawable.hear_noti);
            deviceNameText.setText(MqttSessionManager.getInstance().getDeviceById(regId).getDevice().getName());
            // zoomInAnimation is only loaded in onCreateView, so this skips animation changes
            // until then.
            if(zoomInAnimation != null){
                if (this.regId != null && this.regId.equals(regId)) {
                    if(isMonitoringOnly()) {
                        hearImage.startAnimation(zoomInAnimation);
                        // Tag false marks the listening state, matching what
                        // TALKBACK_OPEN_STREAM_OK sets.
                        hearImage.setTag(false);
                    }else{
                        hearImage.clearAnimation();
                        hearImage.setTag(true);
                    }
                    animationStopped = false;
                }else{
                    hearImage.clearAnimation();
                    hearImage.setTag(true);
                    animationStopped = true;
                }
            }
        }
        this.deviceRegId = regId;
        if(regId.startsWith("070005")){
            this.cameraDevice = (ProjectorSettings)MqttSessionManager.getInstance().getDeviceById(regId);
        }else if(regId.startsWith("07016")){
            this.audioDevice = (AudioMonitoringDevice) MqttSessionManager.getInstance().getDeviceById(regId);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        AppLog.logNavigation("NoiseDialogFragment","onCreate");
    }

    /**
     * On connect, starts a talkback session for the device matching the prefix, keeps its session
     * key in regId and sets monitoring-only mode; whether the session and stream succeed arrives
     * later as a TalkbackEvent.
     */
    private ServiceConnection talkbackConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName arg0, IBinder binder) {
            TalkbackService.LocalBinder talkbackBinder = (TalkbackService.LocalBinder) binder;
            talkbackService = talkbackBinder.getService();

            if(deviceRegId != null) {
                if (deviceRegId.startsWith("070005")) {
                    talkbackService.startSession(cameraDevice);
                    regId = cameraDevice.getSessionKey();
                } else if (deviceRegId.startsWith("07016")) {
                    talkbackService.startSession(audioDevice);
                    regId = audioDevice.getSessionKey();
                }
            }
            Log.d("NoiseDialogFragment", "current regId: " + regId);
            talkbackService.setMode(TalkbackState.MONITORING_ONLY);
            serviceBound = true;
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            // The system calls this only when the service's process goes away, not after
            // unbindService, so normal unbinds in this class clear talkbackService themselves.
            talkbackService.onDestroy();
            talkbackService = null;
            serviceBound = false;
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View rootView = inflater.inflate(R.layout.audio_dialog_notification, container, false);

        // requestFeature must run before the dialog's window gets its content, which is why it is
        // done while the view is still being built.
        getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);

        zoomInAnimation = AnimationUtils.loadAnimation(getActivity(), R.anim.zoom_in);
        zoomOutAnimation = AnimationUtils.loadAnimation(getActivity(), R.anim.zoom_out);

        SharedPreferenceManager.getInstance().putBoolean("noise_dialog_show", true);

        // Looks the device up by the id extracted from deviceRegId; a null result keeps whatever
        // model bindDevice cached and leaves deviceName empty.
        if(deviceRegId != null) {
            if (deviceRegId.startsWith("070005")) {
                ProjectorSettings foundCamera = (ProjectorSettings)MqttSessionManager.getInstance().getDevice(CommonUtils.getInstance().extractDeviceId(deviceRegId));
                if(foundCamera != null) {
                    cameraDevice = foundCamera;
                    deviceName = cameraDevice.getDevice().getName();
                }
            } else if (deviceRegId.startsWith("07016")) {
                AudioMonitoringDevice foundAudio = ( AudioMonitoringDevice )MqttSessionManager.getInstance().getDevice(CommonUtils.getInstance().extractDeviceId(deviceRegId));
                if(foundAudio != null) {
                    audioDevice = foundAudio;
                    deviceName = audioDevice.getDevice().getName();
                }
            }
        }

        // Each animation's end starts the other, giving a continuous zoom in and out; setting
        // animationStopped ends the loop after the current half.
        zoomInAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                if(!animationStopped) {
                    hearImage.startAnimation(zoomOutAnimation);
                }
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });

        zoomOutAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                if(!animationStopped) {
                    hearImage.startAnimation(zoomInAnimation);
                }
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });

        TextView exitView = (TextView) rootView.findViewById(R.id.tv_exit);
        viewButton = (ImageButton) rootView.findViewById(R.id.img_view);
        hearImage = (ImageView) rootView.findViewById(R.id.img_hear);
        speakButton = (ImageButton) rootView.findViewById(R.id.img_speak);
        loadingImage = (ImageView)rootView.findViewById(R.id.img_loading);

        // Starts idle: true means no listening session is active.
        hearImage.setTag(true);

        deviceNameText = (TextView) rootView.findViewById(R.id.tv_device_name);
        deviceNameText.setText(deviceName);

        // With triggerReady and trigger music enabled, publishes mel=1 to restore the noise
        // trigger and keeps the dialog open with buttons disabled; onResponseWithValue dismisses
        // once the device confirms. Otherwise the dialog closes at once.
        exitView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(triggerReady) {
                    if (SharedPreferenceManager.getInstance().getBoolean("trigger_music_state" + deviceRegId, false)) {
                        // Resets the counter so the restore command gets the full budget of
                        // maxRetries resends.
                        retryCount = 0;
                        MqttSessionManager.getInstance().publishCommand(deviceRegId, "set_noise_trigger&value=mel=1", NoiseDialogFragment.this);
                        try {
                            hearImage.setAnimation(null);
                            loadingImage.setVisibility(View.VISIBLE);
                            hearImage.setClickable(false);
                            speakButton.setClickable(false);
                            viewButton.setClickable(false);
                            // unbindService throws IllegalArgumentException when the connection is
                            // not bound, which the surrounding catch absorbs.
                            AppContext.getContext().unbindService(talkbackConnection);
                            talkbackService = null;
                        }catch (Exception e){
                            e.printStackTrace();
                        }
                    } else {
                        dismiss();
                    }
                }else{
                    dismiss();
                }
            }
        });

        viewButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try{
                    openForeignerApp();
                }catch (Exception e){
                    e.printStackTrace();
                }
            }
        });

        // An active camera melody or an enabled audio device first asks the user through
        // showStopMelodyDialog. Otherwise, with trigger music on, mel=0 is published and listening
        // waits for its response; with it off, the tap toggles listening according to the
        // hearImage tag.
        hearImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(cameraDevice != null && cameraDevice.isMelodyActive()) {
                    showStopMelodyDialog(true);
                // else: the dialog goes on to listen itself, so listening must not start here too
                } else if(audioDevice != null && audioDevice.isEnabled()){
                    showStopMelodyDialog(true);
                }else {
                    if (SharedPreferenceManager.getInstance().getBoolean("trigger_music_state" + deviceRegId, false)) {
                        retryCount = 0;
                        MqttSessionManager.getInstance().publishCommand(deviceRegId, "set_noise_trigger&value=mel=0", NoiseDialogFragment.this);
                        listenRequested = true;
                        loadingImage.setVisibility(View.VISIBLE);
                        hearImage.setClickable(false);
                        speakButton.setClickable(false);
                        viewButton.setClickable(false);
                    } else {
                        if ((boolean) hearImage.getTag()) {
                            hearImage.setTag(false);
                            // The bound service still belongs to the device that bindDevice
                            // replaced, so it is dropped to force a session for the current
                            // device.
                            if (animationStopped && talkbackService != null) {
                                AppContext.getContext().unbindService(talkbackConnection);
                                talkbackService = null;
                            }

                            if (talkbackService == null) {
                                animationStopped = false;
                                Intent talkbackIntent = new Intent(getActivity(), TalkbackService.class);
                                // Binding is asynchronous; the buttons stay disabled until
                                // TALKBACK_OPEN_STREAM_OK or a failure event re-enables them.
                                AppContext.getContext().bindService(talkbackIntent, talkbackConnection, Context.BIND_AUTO_CREATE);

                                loadingImage.setVisibility(View.VISIBLE);
                                hearImage.setClickable(false);
                                speakButton.setClickable(false);
                                viewButton.setClickable(false);
                            } else {
                                talkbackService.setMode(TalkbackState.MONITORING_ONLY);
                                hearImage.startAnimation(zoomInAnimation);
                            }
                        } else {
                            // Tag false means listening: stop the pulse, silence the service and
                            // release it.
                            hearImage.setAnimation(null);
                            hearImage.setTag(true);
                            if (talkbackService != null) {
                                talkbackService.setMode(TalkbackState.SILENT);
                                AppContext.getContext().unbindService(talkbackConnection);
                                talkbackService = null;
                            }
                        }
                    }
                }
            }
        });

        // Follows the same checks as the hear button, but with trigger music on it sets
        // listenRequested false so the mel=0 response opens TalkbackActivity; with it off the
        // activity opens directly with speaking set and the dialog closes.
        speakButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(cameraDevice != null && cameraDevice.isMelodyActive()) {
                    showStopMelodyDialog(false);
                }else if(audioDevice != null && audioDevice.isEnabled()){
                    showStopMelodyDialog(false);
                }else {
                    if (SharedPreferenceManager.getInstance().getBoolean("trigger_music_state" + deviceRegId, false)) {
                        retryCount = 0;
                        MqttSessionManager.getInstance().publishCommand(deviceRegId, "set_noise_trigger&value=mel=0", NoiseDialogFragment.this);
                        listenRequested = false;
                        loadingImage.setVisibility(View.VISIBLE);
                        hearImage.setClickable(false);
                        speakButton.setClickable(false);
                        viewButton.setClickable(false);
                    } else {
                        Intent talkbackIntent = new Intent(getActivity(), TalkbackActivity.class);
                        talkbackIntent.putExtra("device_reg_id", deviceRegId);
                        talkbackIntent.putExtra("speaking", true);
                        getActivity().startActivity(talkbackIntent);
                        dismiss();
                    }
                }
            }
        });

        return rootView;
    }

    /**
     * Runs on the main thread. Both failure types return the dialog to idle: tag true, buttons
     * enabled, service dropped and unbound, and a retry toast.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onCreateTalkbackSession(TalkbackEvent event) {

        switch (event.getType()) {
            case TALKBACK_CREATE_SESSION_OK:
                AppLog.debug("Noise Dialog", "create session ok");
                break;
            case TALKBACK_CREATE_SESSION_FAILED:
                hearImage.setTag(true);
                hearImage.setAnimation(null);
                loadingImage.setVisibility(View.GONE);
                hearImage.setClickable(true);
                speakButton.setClickable(true);
                viewButton.setClickable(true);
                talkbackService = null;
                try{
                    // The toast is inside the same try, so a failing unbind also skips it.
                    AppContext.getContext().unbindService(talkbackConnection);
                    Toast.makeText(getActivity(), getString(R.string.please_try_again), Toast.LENGTH_SHORT).show();
                }catch(Exception e){
                    // do nothing for now
                }
                AppLog.debug("Noise Dialog", "create session fail");
                break;
            case TALKBACK_OPEN_STREAM_OK:
                // Ignored once exit or a failure path has cleared talkbackService. It is assigned
                // in onServiceConnected before startSession is called.
                if (talkbackService == null) break;
                talkbackService.setMode(TalkbackState.MONITORING_ONLY);
                loadingImage.setVisibility(View.GONE);
                hearImage.setClickable(true);
                speakButton.setClickable(true);
                viewButton.setClickable(true);
                hearImage.startAnimation(zoomInAnimation);

                hearImage.setTag(false);
                AppLog.debug("Noise Dialog", "start talkback");
                break;
            case TALKBACK_OPEN_STREAM_FAILED:
                hearImage.setTag(true);
                hearImage.setAnimation(null);
                loadingImage.setVisibility(View.GONE);
                hearImage.setClickable(true);
                speakButton.setClickable(true);
                viewButton.setClickable(true);
                talkbackService = null;
                try{
                    AppContext.getContext().unbindService(talkbackConnection);
                    Toast.makeText(getActivity(), getString(R.string.please_try_again), Toast.LENGTH_SHORT).show();
                }catch (Exception e){
                    // do nothing for now
                }
                AppLog.debug("Noise Dialog", "open stream fail");
                break;
        }
    }


    /**
     * Unbinds through AppContext because binding used that context, and a connection has to be
     * unbound from the context that bound it.
     */
    @Override
    public void onDestroyView() {
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this);
        }

        try {
            if(talkbackService != null) {
                AppContext.getContext().unbindService(talkbackConnection);
                talkbackService = null;
            }
        }catch (Exception e){
            e.printStackTrace();
        }
        super.onDestroyView();
    }

    /**
     * EventBus throws when an object registers twice, so a repeated onStart is absorbed here.
     */
    @Override
    public void onStart() {
        super.onStart();
        try {
            EventBus.getDefault().register(this);
        }catch (Exception e){
            //already subscribed
        }
    }

    /**
     * Silences audio while the dialog is not visible; onResume switches a still-bound service back
     * to monitoring.
     */
    @Override
    public void onStop() {
        super.onStop();
        if(talkbackService != null) {
            talkbackService.setMode(TalkbackState.SILENT);
        }
    }

    @Override
    public void onDestroy() {
        AppLog.logNavigation("NoiseDialogFragment","onDestroy");

        super.onDestroy();
    }

    @Override
    public void onResume() {
        super.onResume();
        if(talkbackService != null) {
            talkbackService.setMode(TalkbackState.MONITORING_ONLY);
        }
    }

    /**
     * Starts an activity in another package by explicit ComponentName, passing the stored login
     * name, email and api key, with placeholder text for an empty name or email. If that app is
     * missing, ActivityNotFoundException leads to an alert whose positive button opens its store
     * page through a market: URI.
     */
    public void openForeignerApp() {
        String userName = SharedPreferenceManager.getInstance().getString("login_name", "");
        String userEmail = SharedPreferenceManager.getInstance().getString("login_email", "");
        String apiKey = SharedPreferenceManager.getInstance().getString("api_key", "");

        Intent foreignerIntent = new Intent();
        // Logs only whether a key is present, never its value.
        Log.i("NoiseDialog", "api key pass: " + (apiKey == null || apiKey.isEmpty() ? "empty" : "set"));
        foreignerIntent.putExtra("apiKey", apiKey);
        foreignerIntent.putExtra("userName", userName == "" ? "user name" : userName);
        foreignerIntent.putExtra("email", userEmail == "" ? "user@email.com" : userEmail);
        foreignerIntent.setComponent(new ComponentName("com.blinkhd", "com.jalbebex.ForeignerActivity"));
        try {
            startActivity(foreignerIntent);
            dismiss();
        } catch (ActivityNotFoundException e) {
            AlertDialog.Builder alertDialog = new AlertDialog.Builder(
                    getActivity());
            alertDialog.setMessage(getString(R.string.please_get_app)).setPositiveButton(
                    getString(R.string.got_store),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            Uri uri = Uri.parse("market://details?id=com.blinkhd");

                            Intent goToMarket = new Intent(Intent.ACTION_VIEW).setData(uri);

                            startActivity(goToMarket);
                            dismiss();
                        }
                    }).setNegativeButton(getString(R.string.maybe_later), null).show();
        }
    }

    /**
     * Asks the user to confirm before listening (listen true) or speaking (false) while a melody
     * or audio device is active. On confirm, trigger music on publishes mel=0 and stores listen in
     * listenRequested for the response handler; otherwise listening starts or resumes monitoring,
     * or speaking opens TalkbackActivity and dismisses. The negative button only closes this
     * dialog.
     */
    public void showStopMelodyDialog(final boolean listen){
        final Dialog dialog = new Dialog(getActivity());
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_notice_stop_melody);

        TextView positiveBtn = (TextView) dialog.findViewById(R.id.tv_positive);
        TextView negativeBtn = (TextView) dialog.findViewById(R.id.tv_negative);

        positiveBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    if (SharedPreferenceManager.getInstance().getBoolean("trigger_music_state" + deviceRegId, false)) {
                        retryCount = 0;
                        MqttSessionManager.getInstance().publishCommand(deviceRegId, "set_noise_trigger&value=mel=0", NoiseDialogFragment.this);
                        listenRequested = listen;
                        loadingImage.setVisibility(View.VISIBLE);
                        hearImage.setClickable(false);
                        speakButton.setClickable(false);
                        viewButton.setClickable(false);
                        dialog.dismiss();
                    } else {
                        if (listen) {
                            dialog.dismiss();
                            hearImage.setTag(false);
                            if (animationStopped && talkbackService != null) {
                                AppContext.getContext().unbindService(talkbackConnection);
                                talkbackService = null;
                            }
                            if (talkbackService == null) {
                                animationStopped = false;
                                Intent talkbackIntent = new Intent(getActivity(), TalkbackService.class);
                                AppContext.getContext().bindService(talkbackIntent, talkbackConnection, Context.BIND_AUTO_CREATE);

                                loadingImage.setVisibility(View.VISIBLE);
                                hearImage.setClickable(false);
                                speakButton.setClickable(false);
                                viewButton.setClickable(false);
                            } else {
                                talkbackService.setMode(TalkbackState.MONITORING_ONLY);
                                hearImage.startAnimation(zoomInAnimation);
                            }
                        } else {
                            dialog.dismiss();
                            Intent talkbackIntent = new Intent(getActivity(), TalkbackActivity.class);
                            talkbackIntent.putExtra("device_reg_id", deviceRegId);
                            talkbackIntent.putExtra("speaking", true);
                            getActivity().startActivity(talkbackIntent);
                            dismiss();
                        }
                    }
                }catch (Exception e){e.printStackTrace();}
            }
        });

        negativeBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        dialog.show();
    }

    /**
     * Refreshes the cached device model on DEVICE_SETTINGS_CHANGE for this dialog's device, so
     * later isMelodyActive and isEnabled checks in the tap handlers see current settings. The
     * payload is matched by its toString against the id extracted from deviceRegId.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onSession(SessionEvent ev){
        Object payload = ev.getPayload();
        String eventDeviceId = CommonUtils.getInstance().extractDeviceId(deviceRegId);
        Log.d("NoiseDialogFragment", "onSession " + payload);
        if (payload != null && eventDeviceId != null && payload.toString().equals(eventDeviceId)) {
            if (ev.getType() == SessionEventType.DEVICE_SETTINGS_CHANGE  && deviceRegId != null) {
                if(deviceRegId.startsWith("070005")) {
                    cameraDevice = (ProjectorSettings) MqttSessionManager.getInstance().getDevice(eventDeviceId);
                } else if(deviceRegId.startsWith("07016")) {
                    audioDevice = (AudioMonitoringDevice) MqttSessionManager.getInstance().getDevice(eventDeviceId);
                }
            }
        }
    }

    /**
     * Commands are matched by substring, and isSuccess "0" means success. Any other result
     * publishes the same command again, up to maxRetries times, and waits for the next response.
     */
    @Override
    public void onResponseWithValue(String deviceId, String type, String isSuccess, String result, String command){

        // A successful mel=0 sets triggerReady so exit will restore the trigger, then finishes the
        // action recorded in listenRequested.
        if(command.contains("set_noise_trigger&value=mel=0")){
            if(isSuccess.equals("0")){
                triggerReady = true;
                if(listenRequested){
                    // If a service is already bound, nothing is started here; an active listening
                    // session is stopped instead.
                    if (talkbackService == null) {
                        Intent talkbackIntent = new Intent(getActivity(), TalkbackService.class);
                        AppContext.getContext().bindService(talkbackIntent, talkbackConnection, Context.BIND_AUTO_CREATE);

                        loadingImage.setVisibility(View.VISIBLE);
                        hearImage.setClickable(false);
                        speakButton.setClickable(false);
                        viewButton.setClickable(false);
                    } else {
                        if (!(boolean) hearImage.getTag()) {
                            hearImage.setAnimation(null);
                            hearImage.setTag(true);
                            talkbackService.setMode(TalkbackState.SILENT);
                            AppContext.getContext().unbindService(talkbackConnection);
                            talkbackService = null;
                        }
                        loadingImage.setVisibility(View.GONE);
                        hearImage.setClickable(true);
                        speakButton.setClickable(true);
                        viewButton.setClickable(true);
                    }
                }else{
                    // Speak path: opens TalkbackActivity with speaking set and closes the dialog.
                    Intent talkbackIntent = new Intent(getActivity(), TalkbackActivity.class);
                    talkbackIntent.putExtra("device_reg_id", deviceRegId);
                    talkbackIntent.putExtra("speaking", true);
                    getActivity().startActivity(talkbackIntent);
                    dismiss();
                }
            }else if(retryCount++ < maxRetries){
                MqttSessionManager.getInstance().publishCommand(deviceRegId, "set_noise_trigger&value=mel=0", NoiseDialogFragment.this);
            }
        }else if(command.contains("set_noise_trigger&value=mel=1")){
            // The cast requires the host activity to be DashBoardActivity; it is told the trigger
            // is restored before the dialog closes.
            if(isSuccess.equals("0")){
                ((DashBoardActivity)getActivity()).onNoiseTriggerRestored();
                dismiss();
            }else if(retryCount++ < maxRetries){
                MqttSessionManager.getInstance().publishCommand(deviceRegId, "set_noise_trigger&value=mel=1", NoiseDialogFragment.this);
            }
        }
    }

    /**
     * Shares retryCount with onResponseWithValue, so both kinds of reply draw on one budget of
     * maxRetries resends.
     */
    @Override
    public void onResponse(String deviceId, String type, String isSuccess, String result){
    		// Every response without a value triggers another mel=0 publish, up to maxRetries.
    		if(retryCount++ < maxRetries){
    		    MqttSessionManager.getInstance().publishCommand(deviceRegId, "set_noise_trigger&value=mel=0", NoiseDialogFragment.this);
    		}
    }

    /**
     * True only while a service is bound and in monitoring mode; bindDevice uses it to decide
     * whether the pulse continues for the same device.
     */
    public boolean isMonitoringOnly(){
        return talkbackService != null && talkbackService.getMode() == TalkbackState.MONITORING_ONLY;
    }
}
