/*
 * Subclass of the broadcast-based call tracker that overrides each of its five call hooks with an
 * empty body. Every call transition it detects is therefore received and ignored.
 */
package com.jalbebex.smartNursery.audioMonitoring.phoneCall;

import android.content.Context;

import java.util.Date;

public class CallReceiver extends PhoneCallReceiver2 {
    @Override
    protected void onIncomingCallReceived(Context ctx, String number, Date start) {

    }

    @Override
    protected void onOutgoingCallStarted(Context ctx, String number, Date start) {

    }

    @Override
    protected void onIncomingCallEnded(Context ctx, String number, Date start, Date end) {

    }

    @Override
    protected void onOutgoingCallEnded(Context ctx, String number, Date start, Date end) {

    }

    @Override
    protected void onMissedCall(Context ctx, String number, Date start) {

    }
}
