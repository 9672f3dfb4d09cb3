/*
 * Runs one queued action on the executor: it parses the action's jsonData string into a JSON
 * object, asks the queue for the matching handler and passes it the object.
 */
package com.welmevel.sup.android.actionqueue;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

/**
 * Delegates a (single) {@link SupNativeActionQueue.QueuedAction} to the
 * appropriate {@link ActionHandler}
 */
public final class QueuedActionRunnable implements Runnable {

    private final SupNativeActionQueue queue;
    private final SupNativeActionQueue.QueuedAction action;

    public QueuedActionRunnable(SupNativeActionQueue queue, SupNativeActionQueue.QueuedAction action) {
        this.queue = queue;
        this.action = action;
    }

    @Override
    public void run() {
        try {
            final JsonObject jsonData = JsonParser.parseString(action.jsonData).getAsJsonObject();
            queue.createHandler(action).handle(jsonData);
        } catch (RuntimeException e) {
            queue.mainActivity.recordException(e);
        }
    }
}
