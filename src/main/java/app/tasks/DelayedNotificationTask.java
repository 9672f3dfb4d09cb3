/*
 * Waits until a shared map reaches an expected size, then schedules an in-app notification after
 * an optional delay. While retries remain and the size differs, the task reschedules a copy of
 * itself one second later with one fewer retry. When no retries are left or the size matches, it
 * reads the host, flag, connector and session out of the AwaitResultListener holder and hands them
 * to InAppNotificationTask in mode 0.
 */
package app.tasks;

import ads.payload.ProductConfigManager;

import app.persistence.TaggedHolder;

import java.util.HashMap;
import java.util.Map;

import utils.StringUtils;

import messages.ConnectorBackend;

import session.HelpshiftSession;

import logging.Logger;

public final class DelayedNotificationTask implements Runnable {
    public final TaggedHolder store;
    public final int retryCount;
    public final int expectedSize;
    public final HashMap pending;
    public final AwaitResultListener state;

    public DelayedNotificationTask(TaggedHolder store, int retryCount, int expectedSize, HashMap pending, AwaitResultListener state) {
        this.store = store;
        this.retryCount = retryCount;
        this.expectedSize = expectedSize;
        this.pending = pending;
        this.state = state;
    }

    @Override public final void run() {
        // With retryCount 3 and the map short, there are up to three one-second reschedules, and
        // the run with 0 proceeds even if the map is still short.
        if (this.retryCount != 0 && this.expectedSize != pending.size()) {
            StringUtils.runDelayed(new DelayedNotificationTask(store, this.retryCount - 1, this.expectedSize, this.pending, state), 1000L);
            return;
        }
        long wait = 0;
        AwaitResultListener cfg = state;
        ProductConfigManager host = (ProductConfigManager) cfg.target;
        boolean waitForLatch = cfg.waitForLatch;
        ConnectorBackend connector = (ConnectorBackend) cfg.completionSource;
        HelpshiftSession session = (HelpshiftSession) cfg.result;
        Map map = this.pending;
        // Without the flag the delay stays zero and the notification task is queued with no wait.
        if (waitForLatch){
            wait = connector.delaySeconds;
        }
        Logger.debug(null, "notifMngr", com.android.billingclient.api.a_2.l(wait, "Adding a delay of ", " seconds before showing in-app notification"));
        StringUtils.runDelayed(
                new InAppNotificationTask(host, session, connector, map, 0),
                wait * 1000
        );
    }
}
