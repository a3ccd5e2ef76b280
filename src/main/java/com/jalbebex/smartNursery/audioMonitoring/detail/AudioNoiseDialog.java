/*
 * Shows a dialog for a noise alert on one device, from which the user can listen, stop, switch to
 * another device or open a companion app. A regId set before or after the view exists chooses
 * which cached device the taps check. Each tap either toggles playback on a PlayerControl or a
 * DetailProjectorFragment, or first publishes a set_noise_trigger command through
 * MqttSessionManager and finishes the action in the reply callbacks. Replies and timeouts share
 * one retry counter. EventBus talkback and session events, delivered on the main thread, drive the
 * loading spinner and the pulsing hear icon.
 */
package com.jalbebex.smartNursery.audioMonitoring.detail;

import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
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

import com.jalbebex.framework.logging.AppLog;
import com.jalbebex.smartNursery.adapter.NurseryDevice;
import com.jalbebex.smartNursery.audioMonitoring.model.AudioMonitoringDevice;
import com.jalbebex.smartNursery.callbacks.DeviceSwitchCallback;
import com.jalbebex.smartNursery.callbacks.PlayerControl;
import com.jalbebex.smartNursery.mqtt.MqttSessionManager;
import com.jalbebex.smartNursery.mqtt.SessionEvent;
import com.jalbebex.smartNursery.mqtt.SessionEventType;
import com.jalbebex.smartNursery.projector.detail.DetailProjectorFragment;
import com.jalbebex.smartNursery.projector.talkback.TalkbackEvent;
import com.jalbebex.smartNursery.smartNurseryMain.DashBoardActivity;
import com.jalbebex.smartNursery.utils.CommonUtils;
import com.jalbebex.smartNursery.utils.SharedPreferenceManager;
import com.jalbebex.smartNursery.utils.ToastUtils;
import com.jalbebex.smartnursery.R;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class AudioNoiseDialog extends DialogFragment implements MqttSessionManager.CommandCallback {
    private final String TAG = "AudioNoiseDialog";
    private TextView deviceNameView, hearText;
    private ImageButton speakButton, viewButton;
    private ImageView hearImage;
    private Animation zoomInAnimation, zoomOutAnimation;
    private PlayerControl audioPlayer;
    private DetailProjectorFragment projectorAudio;
    private AudioMonitoringDevice audioDevice;
    private NurseryDevice nurseryDevice;
    private ImageView loadingImage;
    private String regId;
    /**
     * When true, the dialog is in "go there" mode. A hear tap then hands regId to remoteControl
     * instead of playing audio, and both animation listeners stop re-arming the pulse loop.
     */
    private boolean isDifferentDevice = false;
    /**
     * Set to true only after a successful mel=0 reply. Once true, the exit label sends mel=1 to
     * restore the trigger instead of simply closing.
     */
    private boolean canTrigger;
    /**
     * One counter shared by refusals and timeouts. Every publish started by a tap resets it to 0.
     */
    private int retryCount = 0, maxRetries = 10;
    private DeviceSwitchCallback remoteControl;
    private String deviceName = "";
    /**
     * Decides what a successful mel=0 reply does: true starts playback, false dismisses the
     * dialog.
     */
    private boolean melodyStopPending;

    public void setAudioPlayer(PlayerControl player) {
        this.audioPlayer = player;
    }

    public void setProjectorAudio(DetailProjectorFragment audio) {
        this.projectorAudio = audio;
    }

    /**
     * Can be called before or after the view exists. It always leaves "go there" mode and
     * refreshes the cached device. The views are updated only when they have already been
     * inflated; otherwise onCreateView reads regId later.
     */
    public void setRegId(final String regId) {
        AppLog.debug(TAG, "set RegId = " + regId);
        isDifferentDevice = false;
        this.regId = regId;
        // The prefix decides which cached device type is loaded. Any other prefix leaves both
        // nurseryDevice and audioDevice as they were.
        if (regId.startsWith("070005")) {
            nurseryDevice = (NurseryDevice) MqttSessionManager.getInstance().getDeviceById(regId);
        } else if (regId.startsWith("07016")) {
            audioDevice = (AudioMonitoringDevice) MqttSessionManager.getInstance().getDeviceById(regId);
        }
        if (hearImage != null && hearText != null && deviceNameView != null) {
            hearImage.setImageResource(R.drawable.hear_noti);
            hearText.setText(R.string.hear);
            deviceNameView.setText(MqttSessionManager.getInstance().getDeviceById(regId).getDevice().getName());
            // The pulse starts only if one of the players is already playing, so the icon matches
            // the real playback state after a device change.
            if (zoomInAnimation != null) {
                if (audioPlayer != null && audioPlayer.isPlaying()) {
                    hearImage.startAnimation(zoomInAnimation);
                } else if (projectorAudio != null && projectorAudio.isPlaying()) {
                    hearImage.startAnimation(zoomInAnimation);
                } else {
                    hearImage.clearAnimation();
                }
            }
        }
    }

    /**
     * Switches the dialog to the mode where tapping the icon forwards regId to the given callback
     * and closes. Clearing the animation together with setting the flag ends the zoom loop,
     * because neither listener restarts it.
     */
    public void showDifferentDevice(String regId, DeviceSwitchCallback audioPlayer) {
        AppLog.debug(TAG, "set DifferentDevice regId=" + regId);
        isDifferentDevice = true;
        remoteControl = audioPlayer;
        this.regId = regId;
        if (hearImage != null && hearText != null && deviceNameView != null) {
            hearImage.setImageResource(R.drawable.ic_go_there);
            hearImage.clearAnimation();
            hearText.setText(R.string.go_there);
            deviceNameView.setText(MqttSessionManager.getInstance().getDeviceById(regId).getDevice().getName());
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AppLog.error(TAG, "onCreate");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.audio_dialog_notification,
                container, false);

        // The no-title feature is requested on the dialog window before the inflated view is
        // returned as its content.
        getDialog().getWindow().requestFeature(DialogFragment.STYLE_NO_TITLE);

        zoomInAnimation = AnimationUtils.loadAnimation(getActivity(),
                R.anim.zoom_in);
        zoomOutAnimation = AnimationUtils.loadAnimation(getActivity(),
                R.anim.zoom_out);
        SharedPreferenceManager.getInstance().putBoolean2("noise_dialog_show", true);
        // Here the device is looked up by the id that extractDeviceId derives from regId. If regId
        // is null or has another prefix, deviceName stays empty.
        if (regId != null) {
            if (regId.startsWith("070005")) {
                nurseryDevice = (NurseryDevice) MqttSessionManager.getInstance().getDevice(CommonUtils.getInstance().extractDeviceId(regId));
                if (nurseryDevice != null && nurseryDevice.getDevice() != null && nurseryDevice.getDevice().getName() != null) {
                    deviceName = nurseryDevice.getDevice().getName();
                }
            } else if (regId.startsWith("07016")) {
                audioDevice = (AudioMonitoringDevice) MqttSessionManager.getInstance().getDevice(CommonUtils.getInstance().extractDeviceId(regId));
                if (audioDevice != null && audioDevice.getDevice() != null && audioDevice.getDevice().getName() != null) {
                    deviceName = audioDevice.getDevice().getName();
                }
            }
        }
        AppLog.debug(TAG, "device=" + deviceName + "-regId=" + regId);
        // Zoom in and out alternately while listening to the same device
        zoomInAnimation.setAnimationListener(new Animation.AnimationListener() {

            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                if (!isDifferentDevice) {
                    hearImage.startAnimation(zoomOutAnimation);
                }
            }
        });

        zoomOutAnimation.setAnimationListener(new Animation.AnimationListener() {

            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                if (!isDifferentDevice) {
                    hearImage.startAnimation(zoomInAnimation);
                }
            }
        });

        TextView exitView = (TextView) view.findViewById(R.id.tv_exit);
        deviceNameView = (TextView) view.findViewById(R.id.tv_device_name);
        hearText = (TextView) view.findViewById(R.id.tv_hear);
        viewButton = (ImageButton) view.findViewById(R.id.img_view);
        hearImage = (ImageView) view.findViewById(R.id.img_hear);
        speakButton = (ImageButton) view.findViewById(R.id.img_speak);
        loadingImage = (ImageView) view.findViewById(R.id.img_loading);

        // The tag true means the next plain hear tap starts playback; false means it pauses.
        hearImage.setTag(true);

        deviceNameView.setText(deviceName);
        if (isDifferentDevice) {
            hearImage.setImageResource(R.drawable.ic_go_there);
            hearText.setText(R.string.go_there);
        } else {
            hearImage.setImageResource(R.drawable.hear_noti);
            hearText.setText(R.string.hear);
        }
        exitView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The exit label closes at once unless a mel=0 command has succeeded and the
                // per-regId trigger preference is still on. In that case it sends mel=1, and the
                // reply handler dismisses on success.
                if (canTrigger) {
                    if (SharedPreferenceManager.getInstance().getBoolean("trigger_music_state" + regId, false)) {
                        retryCount = 0;
                        MqttSessionManager.getInstance().publishCommand(regId, "set_noise_trigger&value=mel=1", AudioNoiseDialog.this);
                        try {
                            hearImage.setAnimation(null);
                            setLoading(true);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    } else {
                        dismiss();
                    }
                } else {
                    dismiss();
                }
            }
        });

        viewButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                try {

                    openCompanionApp();

                } catch (Exception s) {
                    s.printStackTrace();
                }
            }
        });

        hearImage.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                AppLog.debug(TAG, "regId=" + regId + "-isDiff=" + isDifferentDevice);
                // Priority order: "go there" mode, then an enabled audio device or an active
                // nursery melody (ask for confirmation first), then a set trigger preference (stop
                // it before playing), then a plain play/pause toggle.
                if (isDifferentDevice) {
                    remoteControl.onCommand(regId);
                    dismiss();
                } else if (audioDevice != null && audioDevice.isEnabled()) {
                    showStopMelodyDialog(true);
                } else if (nurseryDevice != null && nurseryDevice.isMelodyActive()) {
                    showStopMelodyDialog(true);
                } else if (SharedPreferenceManager.getInstance().getBoolean("trigger_music_state" + regId, false)) {
                    retryCount = 0;
                    MqttSessionManager.getInstance().publishCommand(regId, "set_noise_trigger&value=mel=0", AudioNoiseDialog.this);
                    // With true here, a successful mel=0 reply starts playback instead of
                    // dismissing.
                    melodyStopPending = true;
                    setLoading(true);
                } else {
                    if ((boolean) hearImage.getTag()) {
                        hearImage.setTag(false);
                        // Only one player is used: audioPlayer wins if it is set and idle. If both
                        // players are missing or already playing, only the pulse starts.
                        if (audioPlayer != null && !audioPlayer.isPlaying()) {
                            setLoading(true);
                            audioPlayer.play();
                        } else if (projectorAudio != null && !projectorAudio.isPlaying()) {
                            setLoading(true);
                            projectorAudio.play();
                        } else {
                            hearImage.startAnimation(zoomInAnimation);
                        }
                    } else {
                        // Pause branch. The tag goes back to true whether or not any player was
                        // actually paused.
                        hearImage.setAnimation(null);
                        hearImage.setTag(true);
                        if (audioPlayer != null && audioPlayer.isPlaying()) {
                            audioPlayer.pause();
                        } else if (projectorAudio != null && projectorAudio.isPlaying()) {
                            projectorAudio.pause();
                        } else {
                            Log.e("AudioNoiseDialog", "audio null or disable");
                        }
                    }
                }
            }
        });

        speakButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The same checks as the hear tap, minus "go there" mode. Every path ends in
                // dismissal: directly, after confirmation, or after a successful mel=0 reply,
                // because melodyStopPending is false.
                if (audioDevice != null && audioDevice.isEnabled()) {
                    showStopMelodyDialog(false);
                } else if (nurseryDevice != null && nurseryDevice.isMelodyActive()) {
                    showStopMelodyDialog(false);
                } else if (SharedPreferenceManager.getInstance().getBoolean("trigger_music_state" + regId, false)) {
                    retryCount = 0;
                    MqttSessionManager.getInstance().publishCommand(regId, "set_noise_trigger&value=mel=0", AudioNoiseDialog.this);
                    melodyStopPending = false;
                    setLoading(true);
                } else {
                    dismiss();
                }
            }
        });

        return view;
    }

    /**
     * Talkback results arrive on the main thread. Both failure cases restore the idle state (tag
     * true, no animation, spinner hidden). Stream success is the point where the spinner started
     * by a play call is cleared and the pulse begins.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onCreateTalkbackSession(TalkbackEvent talkbackEvent) {
        switch (talkbackEvent.getType()) {
            case TALKBACK_CREATE_SESSION_OK:
                AppLog.debug(TAG, "create session ok");
                break;
            case TALKBACK_CREATE_SESSION_FAILED:
                hearImage.setTag(true);
                hearImage.setAnimation(null);
                setLoading(false);
                // getString throws while the fragment is detached from its activity, so the toast
                // is guarded and the event still finishes logging.
                try {
                    Toast.makeText(getActivity(), getString(R.string.please_try_again), Toast.LENGTH_SHORT).show();
                } catch (Exception e) {
                    AppLog.error(TAG, e.getMessage());
                }
                AppLog.debug(TAG, "create session fail");
                break;
            case TALKBACK_OPEN_STREAM_OK:
                setLoading(false);
                hearImage.startAnimation(zoomInAnimation);
                hearImage.setTag(false);
                AppLog.debug(TAG, "start talkback");
                break;
            case TALKBACK_OPEN_STREAM_FAILED:
                hearImage.setTag(true);
                hearImage.setAnimation(null);
                setLoading(false);
                try {
                    Toast.makeText(getActivity(), getString(R.string.please_try_again), Toast.LENGTH_SHORT).show();
                } catch (Exception e) {
                    AppLog.error(TAG, e.getMessage());
                }
                AppLog.debug(TAG, "open stream fail");
                break;
        }
    }

    @Override
    public void onDestroyView() {
        // The subscription runs from onStart to onDestroyView. onStop does not unregister, so
        // events keep arriving while the dialog is stopped but its view still exists.
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this);
        }
        super.onDestroyView();
    }

    @Override
    public void onStart() {
        super.onStart();
        // Exceptions from registering are swallowed, so a second onStart that tries to register
        // again does not crash.
        try {
            EventBus.getDefault().register(this);
        } catch (Exception e) {
        }
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onDestroy() {
        AppLog.error(TAG, "onDestroy");
        super.onDestroy();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Syncs the icon and tag with the real player state on each resume, because playback may
        // have changed while the dialog was not in the foreground.
        if (audioPlayer != null && audioPlayer.isPlaying()) {
            hearImage.startAnimation(zoomInAnimation);
            hearImage.setTag(false);
        } else if (projectorAudio != null && projectorAudio.isPlaying()) {
            hearImage.startAnimation(zoomInAnimation);
            hearImage.setTag(false);
        } else {
            hearImage.clearAnimation();
            hearImage.setTag(true);
        }
    }

    /**
     * Open Blink App
     */
    public void openCompanionApp() {
        // Stored login name and email are replaced by fixed placeholders when empty. The API key
        // is passed as stored, even if it is empty.
        String name = SharedPreferenceManager.getInstance().getString("login_name", "");
        String email = SharedPreferenceManager.getInstance().getString("login_email", "");
        String apiKey = SharedPreferenceManager.getInstance().getString("api_key", "");
        Intent intent = new Intent();
        Log.i("NoiseDialog", "api key pass");
        intent.putExtra("apiKey", apiKey);
        intent.putExtra("userName", "".equals(name) ? "user name" : name);
        intent.putExtra("email", "".equals(email) ? "user@email.com" : email);
        // An explicit component targets one external package and activity. If that app is not
        // installed, startActivity throws ActivityNotFoundException and the catch block runs.
        intent.setComponent(new ComponentName("com.blinkhd", "com.jalbebex.ForeignerActivity"));

        try {
            startActivity(intent);
            dismiss();
        } catch (ActivityNotFoundException e) {
            // In the fallback alert, the positive button opens the app's store details page and
            // closes this dialog. The negative button only closes the alert.
            new AlertDialog.Builder(
                    getActivity())
                    .setMessage(getString
                            (R.string.please_get_app))
                    .setPositiveButton(getString
                            (R.string.got_store), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            Uri uri = Uri.parse("market://details?id=com.blinkhd");
                            Intent goToMarket = new Intent(Intent.ACTION_VIEW).setData(uri);
                            startActivity(goToMarket);
                            dismiss();
                        }
                    })
                    .setNegativeButton(getString
                            (R.string.maybe_later), null)
                    .show();
        }
    }

    /**
     * Does nothing before onCreateView has inflated the views. While loading, all three action
     * controls stop taking clicks so no second command or play call can start. The exit label
     * stays clickable.
     */
    private void setLoading(boolean isLoading) {
        if (loadingImage != null) {
            loadingImage.setVisibility(isLoading ? View.VISIBLE : View.GONE);
            hearImage.setClickable(!isLoading);
            speakButton.setClickable(!isLoading);
            viewButton.setClickable(!isLoading);
        }
    }

    /**
     * Show dialog warning stop melody
     */
    public void showStopMelodyDialog(final boolean isHear) {
        // A separate plain Dialog built on the host activity. The isHear flag carries the caller's
        // intent into the confirm action.
        final Dialog dialog = new Dialog(getActivity());
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_notice_stop_melody);
        TextView positiveButton = (TextView) dialog.findViewById(R.id.tv_positive);
        TextView negativeButton = (TextView) dialog.findViewById(R.id.tv_negative);
        TextView stopText = (TextView) dialog.findViewById(R.id.tv_des_stop_melody);
        // Devices without the "070005" prefix get the generic stop-music wording. The others keep
        // the text from the layout.
        if (regId != null && !regId.startsWith("070005")) {
            stopText.setText(getString(R.string.performing_this_action_will_stop_music_function));
        }
        positiveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                try {
                    // If the trigger preference is set, the trigger is stopped first and isHear
                    // decides what the reply does. Otherwise a hear confirmation starts playback
                    // directly and a speak confirmation closes both dialogs.
                    if (SharedPreferenceManager.getInstance().getBoolean("trigger_music_state" + regId, false)) {
                        retryCount = 0;
                        MqttSessionManager.getInstance().publishCommand(regId, "set_noise_trigger&value=mel=0", AudioNoiseDialog.this);
                        melodyStopPending = isHear;
                        setLoading(true);
                        dialog.dismiss();
                    } else {
                        if (isHear) {
                            dialog.dismiss();
                            hearImage.setTag(false);
                            if (audioPlayer != null && !audioPlayer.isPlaying()) {
                                audioPlayer.play();
                                setLoading(true);
                            } else if (projectorAudio != null && !projectorAudio.isPlaying()) {
                                projectorAudio.play();
                                setLoading(true);
                            } else {
                                hearImage.startAnimation(zoomInAnimation);
                            }
                        } else {
                            dialog.dismiss();
                            dismiss();
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
        negativeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });
        dialog.show();
    }

    /**
     * Only events whose payload string equals the id extracted from regId are handled. On a
     * settings change, the cached device is reloaded so the next tap checks fresh state, and the
     * icon is re-synced. For example, if audioPlayer is set and idle, the second branch clears the
     * pulse and sets the tag to true. If neither player is set, nothing changes.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onSession(SessionEvent event) {
        Object payload = event.getPayload();
        String deviceId = CommonUtils.getInstance().extractDeviceId(regId);
        AppLog.debug(TAG, "onSession: " + payload);
        if (payload != null && deviceId != null && payload.toString().equals(deviceId)) {
            SessionEventType type = event.getType();
            if (type == SessionEventType.DEVICE_SETTINGS_CHANGE && regId != null) {
                if (regId.startsWith("070005")) {
                    nurseryDevice = (NurseryDevice) MqttSessionManager.getInstance().getDevice(deviceId);
                } else if (regId.startsWith("07016")) {
                    audioDevice = (AudioMonitoringDevice) MqttSessionManager.getInstance().getDevice(deviceId);
                }
                if ((audioPlayer != null && audioPlayer.isPlaying()) || (projectorAudio != null && projectorAudio.isPlaying())) {
                    hearImage.startAnimation(zoomInAnimation);
                    hearImage.setTag(false);
                } else if ((audioPlayer != null && !audioPlayer.isPlaying()) || (projectorAudio != null && !projectorAudio.isPlaying())) {
                    hearImage.setAnimation(null);
                    hearImage.setTag(true);
                }

            }
        }
    }

    /**
     * A reply value of "0" is treated as success for both mel=0 and mel=1. Any other value
     * republishes the same command while retryCount is at most maxRetries.
     */
    @Override
    public void onResponseWithValue(String s, String s1, String value, String status, String rawCmd) {
        // Replies are matched by the command text they carry. A reply for any other command is
        // ignored.
        AppLog.debug(TAG, "cmd_ok: rawCmd=" + rawCmd + "-value=" + value);
        if (rawCmd.contains("set_noise_trigger&value=mel=0")) {
            if (value.equals("0")) {
                // Marks the trigger as stopped, so a later exit tap sends mel=1 to restore it.
                canTrigger = true;
                if (melodyStopPending) {
                    // The spinner stays visible after play; the talkback stream events hide it. If
                    // no player is idle, nothing happens and the spinner set by the tap stays on.
                    if (audioPlayer != null && !audioPlayer.isPlaying()) {
                        audioPlayer.play();
                        setLoading(true);
                    } else if (projectorAudio != null && !projectorAudio.isPlaying()) {
                        projectorAudio.play();
                        setLoading(true);
                    }
                } else {
                    dismiss();
                }
            } else if (retryCount++ <= maxRetries) {
                // a refusal counts as a retry: resetting the counter here resent without end
                MqttSessionManager.getInstance().publishCommand(this.regId, "set_noise_trigger&value=mel=0", AudioNoiseDialog.this);
            } else {
                // Reached when a refusal arrives with retryCount already at 11. The counter starts
                // at 0 and the post-increment check passes for 0 through 10, so at most 11
                // republishes follow a tap before controls are unlocked.
                setLoading(false);
            }
        } else if (rawCmd.contains("set_noise_trigger&value=mel=1")) {
            if (value.equals("0")) {
                ((DashBoardActivity) getActivity()).onNoiseTriggerEnabled();
                dismiss();
            } else if (retryCount++ <= maxRetries) {
                // a refusal counts as a retry: resetting the counter here resent without end
                MqttSessionManager.getInstance().publishCommand(this.regId, "set_noise_trigger&value=mel=1", AudioNoiseDialog.this);
            } else {
                setLoading(false);
            }
        }
    }

    /**
     * Called when no reply came for a command. While the fragment is attached, it resends
     * whichever set_noise_trigger command timed out; rawCmd without mel=1 falls back to mel=0.
     */
    @Override
    public void onResponse(String s, String s1, String value, String rawCmd) {
        AppLog.error(TAG, "Timeout on command: " + rawCmd);
        if (isAdded()) {
            // The check comes before the increment, giving the same limit as the reply path:
            // values 0 through 10 resend, and 11 gives up. Because the counter is shared, refusals
            // and timeouts together use up one budget of 11 resends.
            if (retryCount <= maxRetries) {
                retryCount++;
                MqttSessionManager.getInstance().publishCommand(this.regId, rawCmd.contains("set_noise_trigger&value=mel=1") ? "set_noise_trigger&value=mel=1" : "set_noise_trigger&value=mel=0", AudioNoiseDialog.this);
            } else {
                // After giving up, the controls are unlocked and a timeout toast is shown. The
                // dialog stays open so the user can try again.
                setLoading(false);
                ToastUtils.showToast(getContext(), getString(R.string.connection_timeout));
            }
        }
    }
}
