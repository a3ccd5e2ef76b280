/*
 * Turns raw telephony call states into the five PhoneCallListener events. onCallStateChanged
 * compares each new state with the previous one, updates the remembered call data, calls one
 * listener method, and then stores the new state. The call state lives in static fields, so every
 * instance reads and writes the same values. A call reported through one instance can therefore be
 * ended through another. Only real transitions fire callbacks: repeated reports of the same state
 * are dropped.
 */
package com.jalbebex.smartNursery.audioMonitoring.phoneCall;

import android.content.Context;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.util.Log;

import java.util.Date;

public class PhoneCallManager extends PhoneStateListener {
    private final String logTag = "PhoneCallManager";

    // Static so the call state is shared between instances
    private static int lastState = TelephonyManager.CALL_STATE_IDLE;
    /**
     * Set on ringing and on an off-hook that was not preceded by ringing. It is passed as the
     * start time to the missed and ended callbacks.
     */
    private static Date callStartTime;
    /**
     * True from ringing until an off-hook arrives that did not come from ringing. It decides which
     * "ended" callback fires on idle.
     */
    private static boolean callIncoming;
    /**
     * Assigned only in the ringing branch. The outgoing callbacks report whatever this field last
     * held.
     */
    private static String callNumber;

    private PhoneCallListener listener;
    private Context context;

    /**
     * The listener is called without a null check on every transition, so it must be non-null.
     */
    public PhoneCallManager(Context context, PhoneCallListener listener) {
        this.context = context;
        this.listener = listener;
    }

    @Override
    public void onCallStateChanged(int state, String phoneNumber) {
        super.onCallStateChanged(state, phoneNumber);
        Log.d(logTag, "phone state=" + state + "-number=" + phoneNumber);

        // The initial stored state is IDLE, so a first IDLE report after startup fires nothing.
        if (lastState == state) {
            //No change, debounce extras
            return;
        }
        switch (state) {
            case TelephonyManager.CALL_STATE_RINGING:
                // Ringing always starts a new incoming call, overwriting any earlier start time
                // and number.
                callIncoming = true;
                callStartTime = new Date();
                callNumber = phoneNumber;
                listener.onIncomingCallReceived(context, phoneNumber, callStartTime);
                break;
            case TelephonyManager.CALL_STATE_OFFHOOK:
                //Transition of ringing->offhook are pickups of incoming calls.  Nothing done on them
                if (lastState != TelephonyManager.CALL_STATE_RINGING) {
                    // Off-hook reached from IDLE is treated as a dialled call.
                    callIncoming = false;
                    callStartTime = new Date();
                    // Passes the stored callNumber, not the phoneNumber argument of this call.
                    listener.onOutgoingCallStarted(context, callNumber,
                            callStartTime);
                }

                break;
            case TelephonyManager.CALL_STATE_IDLE:
                //Went to idle-  this is the end of a call.  What type depends on previous state(s)
                if (lastState == TelephonyManager.CALL_STATE_RINGING) {
                    //Ring but no pickup-  a miss
                    listener.onMissedCall(context, callNumber, callStartTime);
                } else if (callIncoming) {
                    // Example: IDLE→RINGING→OFFHOOK→IDLE fires incoming received, then incoming
                    // ended, with the start time taken at ringing.
                    listener.onIncomingCallEnded(context, callNumber, callStartTime, new Date());
                } else {
                    // Example: IDLE→OFFHOOK→IDLE fires outgoing started, then outgoing ended.
                    listener.onOutgoingCallEnded(context, callNumber, callStartTime, new Date());
                }
                break;
        }
        // Stored after dispatch, so every branch above compares against the previous state rather
        // than the current one.
        lastState = state;
    }
}
