/*
 * Broadcast receiver that rebuilds call transitions from system intents and reports them through
 * protected hooks that subclasses override. onReceive stores the dialled number from an
 * outgoing-call broadcast. For phone-state broadcasts it maps the extra state string to a
 * TelephonyManager CALL_STATE constant and passes it to handleCallState. handleCallState runs the
 * same debounced transition logic as PhoneCallManager and calls exactly one hook per real change.
 * The state is static because the platform may create a new receiver object for each broadcast,
 * and per-instance fields would lose the call in progress.
 */
package com.jalbebex.smartNursery.audioMonitoring.phoneCall;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.telephony.TelephonyManager;

import java.util.Date;

public class PhoneCallReceiver2 extends BroadcastReceiver {

    // Static so the call state is kept between receiver instances

    private static int lastState = TelephonyManager.CALL_STATE_IDLE;
    /**
     * Start of the current call. It is set on ringing and on a dialled off-hook, then reported by
     * the missed and ended hooks.
     */
    private static Date callStartTime;
    private static boolean callIncoming;
    /**
     * Written both by the outgoing-call broadcast and by ringing. A dialled call's number
     * therefore reaches the outgoing hooks, provided that broadcast arrives before the off-hook
     * state.
     */
    private static String callNumber;

    @Override
    public void onReceive(Context ctx, Intent intent) {

        // Outgoing-call broadcasts carry no state extra, so they only record the number and
        // trigger no transition.
        if(intent.getAction().equals("android.intent.action.NEW_OUTGOING_CALL")) {
            // Remember the outgoing number for the following state change
            callNumber = intent.getExtras().getString("android.intent.extra.PHONE_NUMBER");
        }
        else
        {
            // Phone-state broadcasts carry the state as one of the TelephonyManager EXTRA_STATE
            // strings, which are mapped below.
            String stateStr = intent.getExtras().getString(TelephonyManager.EXTRA_STATE);
            String number = intent.getExtras().getString(TelephonyManager.EXTRA_INCOMING_NUMBER);
            // If no string matches, the value stays 0, which is CALL_STATE_IDLE's value, so an
            // unknown state is handled as idle.
            int state = 0;

            if(stateStr.equals(TelephonyManager.EXTRA_STATE_IDLE)){
                state = TelephonyManager.CALL_STATE_IDLE;
            }
            else if(stateStr.equals(TelephonyManager.EXTRA_STATE_OFFHOOK)){
                state = TelephonyManager.CALL_STATE_OFFHOOK;
            }
            else if(stateStr.equals(TelephonyManager.EXTRA_STATE_RINGING)){
                state = TelephonyManager.CALL_STATE_RINGING;
            }

            // The incoming number extra is passed along but is only stored in the ringing branch.
            handleCallState(ctx, state, number);
        }
    }

    /**
     * The hooks are empty by default, so a subclass overrides only the transitions it cares about.
     */
    protected void onIncomingCallReceived(Context ctx, String number, Date start)
    {

    }

    protected void onOutgoingCallStarted(Context ctx, String number, Date start)
    {
    }

    protected void onIncomingCallEnded(Context ctx, String number, Date start, Date end)
    {
    }

    protected void onOutgoingCallEnded(Context ctx, String number, Date start, Date end)
    {

    }

    protected void onMissedCall(Context ctx, String number, Date start)
    {

    }

    //Deals with actual events
    public void handleCallState(Context context, int state, String number) {
        // A repeated broadcast of the same state, such as a second ringing intent, returns here
        // without calling any hook.
        if(lastState == state){
            //No change, debounce extras
            return;
        }
        switch (state) {
            case TelephonyManager.CALL_STATE_RINGING:
                callIncoming = true;
                callStartTime = new Date();
                // The ringing number replaces any number left over from an earlier outgoing
                // broadcast.
                callNumber = number;
                onIncomingCallReceived(context, number, callStartTime);
                break;
            case TelephonyManager.CALL_STATE_OFFHOOK:
                //Transition of ringing->offhook are pickups of incoming calls.  Nothing done on them
                if(lastState != TelephonyManager.CALL_STATE_RINGING) {
                    callIncoming = false;
                    callStartTime = new Date();
                    // Reports callNumber, which for a dialled call was set by the outgoing-call
                    // broadcast handled in onReceive.
                    onOutgoingCallStarted(context, callNumber,
                            callStartTime);
                }

                break;
            case TelephonyManager.CALL_STATE_IDLE:
                //Went to idle-  this is the end of a call.  What type depends on previous state(s)
                if(lastState == TelephonyManager.CALL_STATE_RINGING){
                    //Ring but no pickup-  a miss
                    onMissedCall(context, callNumber, callStartTime);
                }
                else if(callIncoming){
                    // Example: RINGING→OFFHOOK→IDLE reaches this branch because callIncoming
                    // stayed true through the pickup.
                    onIncomingCallEnded(context, callNumber, callStartTime, new Date());
                }
                else{
                    onOutgoingCallEnded(context, callNumber, callStartTime, new Date());
                }
                break;
        }
        // Updated after dispatch so the next broadcast is compared with this state.
        lastState = state;
    }
}
