/*
 * Runnable, driven by the queue's timer, that asks the web app for its pending actions.
 */
package com.welmevel.sup.android.actionqueue;

/**
 * Poll the JavaScript side for queued native actions
 */
public final class QueuedActionsPoller implements Runnable {

    private final SupNativeActionQueue queue;

    public QueuedActionsPoller(SupNativeActionQueue queue) {
        this.queue = queue;
    }

    @Override
    public void run() {
        // Before the web client is ready, a tick does nothing; the reply goes to a new
        // QueuedActionsCallback.
        if (queue.webBridge.clientReady) {
            queue.webBridge.callNativeAppInterface(
                    "getQueuedActions",
                    null,
                    new QueuedActionsCallback(queue)
            );
        }
    }
}
