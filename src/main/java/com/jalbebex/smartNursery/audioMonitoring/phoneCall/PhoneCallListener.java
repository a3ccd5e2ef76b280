/*
 * Callback contract for call transitions: ringing, end of an incoming call, start and end of an
 * outgoing call, and a ring with no pickup, each with a number and Date timestamps.
 */
package com.jalbebex.smartNursery.audioMonitoring.phoneCall;

import android.content.Context;

import java.util.Date;

public interface PhoneCallListener {
    void onIncomingCallReceived(Context ctx, String number, Date start);

    void onIncomingCallEnded(Context ctx, String number, Date start, Date end);

    void onOutgoingCallStarted(Context ctx, String number, Date start);

    void onOutgoingCallEnded(Context ctx, String number, Date start, Date end);

    void onMissedCall(Context ctx, String number, Date start);
}
