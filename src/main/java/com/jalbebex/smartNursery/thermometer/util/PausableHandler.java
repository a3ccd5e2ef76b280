package com.jalbebex.smartNursery.thermometer.util;

import android.os.Handler;
import android.os.Message;

import java.util.Vector;

/**
 * While paused, messages accepted by shouldQueue are copied and held, and all others are dropped.
 * resume() sends the held messages again in arrival order.
 */
public abstract class PausableHandler extends Handler {

    private boolean paused;

    final Vector<Message> pendingMessages = new Vector<>();

    /**
     * Continue processing messages, and empty the message queue.
     */
    public final void resume() {
        paused = false;

        // Process incoming messages that accumulated while we were paused
        while (pendingMessages.size() > 0) {
            Message message = pendingMessages.elementAt(0);
            pendingMessages.removeElementAt(0);
            // The messages are posted back to the looper instead of being processed here. If
            // pause() is called before they arrive, they are queued again.
            sendMessage(message);
        }
    }

    /**
     * Pause processing messages. New messages will be added to a queue, but will not be processed.
     */
    public final void pause() {
        paused = true;
    }

    /**
     * Process a message, or, if paused, add it to the pendingMessages queue.
     * @param message the message
     */
    @Override
    public final void handleMessage(Message message) {
        if (paused) {
            if (shouldQueue(message)) {
                // A copy is kept because the Looper recycles the original Message once
                // handleMessage returns.
                Message copy = new Message();
                copy.copyFrom(message);
                pendingMessages.add(copy);
            }
            return;
        }
        processMessage(message);
    }

    /**
     * Checks whether a Message should be queued when the handler is paused, or ignored.
     * @param message the message
     * @return true when it should be queued
     */
    protected abstract boolean shouldQueue(Message message);

    /**
     * Process a Message
     * @param message the message to process
     */
    protected abstract void processMessage(Message message);
}
