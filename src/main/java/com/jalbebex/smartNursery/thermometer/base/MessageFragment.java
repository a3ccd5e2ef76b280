/*
 * Ties a pausable handler to the fragment's lifecycle, pausing it in onPause, resuming it in
 * onResume and clearing it in onDestroy. Each message it processes goes to handleMessage, which
 * maps it to onFinishMessage or onObjectMessage for subclasses to override.
 */
package com.jalbebex.smartNursery.thermometer.base;

import android.os.Message;

import com.jalbebex.smartNursery.thermometer.util.PausableHandler;

public abstract class MessageFragment<MessageObject> extends BaseFragment {
    protected PausableHandler messageHandler = new PausableHandler() {
        @Override
        protected boolean shouldQueue(Message msg) {
            // True for every message, whatever its what or arg1.
            return true;
        }

        @Override
        protected void processMessage(Message msg) {
            MessageFragment.this.handleMessage(msg);
        }
    };


    @Override
    public void onResume() {
        super.onResume();
        messageHandler.resume();
    }

    /**
     * Makes the message handler the fragment's active task, which it pauses and resumes.
     */
    protected void registerMessageHandler() {
        controller.setActiveTask(messageHandler);
    }

    @Override
    public void onPause() {
        super.onPause();
        messageHandler.pause();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // A null token drops every pending callback and message, so none is delivered after
        // destroy.
        messageHandler.removeCallbacksAndMessages(null);
    }

    // 110 (as what or arg1) finishes; arg1 100 carries an object in msg.obj
    protected void handleMessage(Message msg) {
        // what is checked first, so what 110 finishes whatever arg1 holds; otherwise an arg1 other
        // than 110 or 100 is ignored.
        if (msg.what == 110) {
            onFinishMessage();
        } else {
            switch (msg.arg1) {
                case 110:
                    onFinishMessage();
                    break;

                case 100:
                    onObjectMessage((MessageObject) msg.obj);
                    break;
            }
        }
    }

    protected void onFinishMessage() {
    }

    protected void onObjectMessage(MessageObject object) {
    }
}
