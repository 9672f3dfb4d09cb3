/*
 * Receives the web app's reply to getQueuedActions, a JSON array of objects with name and
 * jsonData. It submits one QueuedActionRunnable per entry to the queue's executor, in array order.
 */
package com.welmevel.sup.android.actionqueue;

import android.webkit.ValueCallback;

import java.util.concurrent.ExecutorService;

/**
 * Parse the queued actions request from the JavaScript side and execute the corresponding
 * {@link ActionHandler}s as runnables within the queue executor.
 */
public final class QueuedActionsCallback implements ValueCallback {

    private final SupNativeActionQueue queue;

    public QueuedActionsCallback(SupNativeActionQueue queue) {
        this.queue = queue;
    }

    @Override
    public void onReceiveValue(Object jsonQueuedActionsObj) {
        String jsonQueuedActions = (String) jsonQueuedActionsObj;
        final ExecutorService executor = queue.executor;
        // After the executor is shut down, submit would throw RejectedExecutionException, so
        // replies that arrive after that point are dropped.
        if (!executor.isTerminated() && !executor.isShutdown()) {
            SupNativeActionQueue.QueuedAction[] queuedActions;
            try {
                queuedActions = queue.gson.fromJson(
                        jsonQueuedActions,
                        SupNativeActionQueue.QueuedAction[].class
                );
                // Gson returns null for null or empty input, which means there is nothing to run.
                if (queuedActions == null) {
                    return;
                }
            } catch (RuntimeException e) {
                // A malformed reply is recorded, and none of its actions run.
                queue.mainActivity.recordException(e);
                return;
            }
            for (SupNativeActionQueue.QueuedAction queuedAction : queuedActions) {
                executor.submit(new QueuedActionRunnable(queue, queuedAction));
            }
        }
    }
}
