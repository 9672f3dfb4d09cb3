package com.tiktok.appevents

import android.os.StrictMode
import androidx.recyclerview.widget.RecyclerView
import androidx.work.impl.WorkDatabase
import billing.BillingServiceBase
import callbacks.SuccessDispatcher
import callbacks.SuccessListener
import com.ironsource.C5
import com.unity3d.ads.IUnityAdsInitializationListener
import com.unity3d.ads.IUnityAdsLoadListener
import com.unity3d.ads.InitializationListener
import com.unity3d.ads.UnityAds
import com.unity3d.ironsourceads.internal.services.InlineStoreActivity
import com.unity3d.services.ads.UnityAdsImplementation
import com.unity3d.services.ads.gmascar.managers.BiddingBaseManager
import com.unity3d.services.ads.gmascar.models.BiddingSignals
import com.unity3d.services.ads.operation.show.ShowOperationState
import com.unity3d.services.core.properties.SdkProperties
import com.vungle.ads.b0_2
import com.vungle.ads.internal.load.c_2
import com.vungle.ads.internal.load.d_2
import com.vungle.ads.internal.o_2
import components.DeferredProvider
import components.LazyValueSet
import concurrent.PriorityThreadFactory
import concurrent.ResultFuture
import consumer.ValueConsumer
import helpcenter.HelpCenterController
import io.didomi.sdk.cg_2
import io.didomi.sdk.d7
import io.didomi.sdk.events.Event
import io.didomi.sdk.hg_2
import io.didomi.sdk.ij
import io.didomi.sdk.jk
import io.didomi.sdk.s6_2
import logging.AppLog
import payload.AdPayload
import persistence.RoomStatement
import persistence.TaskExecutor
import provider.ValueProvider
import queries.WorkQueryUtils
import removal.RemovalReason
import tracking.AnalyticsTracker
import workimpl.Logger2
import workops.AdManager
import java.util.UUID
import java.util.concurrent.Callable

    /**
     * Selects the call by kind; any value outside 0 to 28 falls through to the last branch. A wrong
     * type in first or second throws ClassCastException at the cast.
     */
    override fun run() {
        when (this.kind) {
            0 -> TTAppEventLogger.j(
                first as TTAppEventLogger?,
                second as TTAppEventLogger.FlushReason?
            )

            1 -> InlineStoreActivity.b(
                first as MutableMap<String?, String?>?,
                second as C5?
            )

            2 -> UnityAdsImplementation.c(
                first as IUnityAdsLoadListener?,
                second as String?
            )

            3 -> BiddingBaseManager.a(
                first as BiddingBaseManager?,
                second as BiddingSignals?
            )

            4 -> BiddingBaseManager.b(
                first as BiddingBaseManager?,
                second as String?
            )

            5 -> ShowOperationState.b(
                first as ShowOperationState?,
                second as String?
            )

            6 -> ShowOperationState.d(
                first as ShowOperationState?,
                second as UnityAds.UnityAdsShowCompletionState?
            )

            7 -> SdkProperties.c(first as InitializationListener?, second as String?)
            8 -> SdkProperties.b(first as IUnityAdsInitializationListener?, second as String?)
            9 -> o_2.a(first as b0_2?, second as RemovalReason?)
            10 -> c_2.b.b(first as c_2?, second as AdPayload?)
            11 -> d_2.a.a(first as d_2?, second as Throwable?)
            12 -> com.vungle.ads.internal.platform.a_2.b(
                first as com.vungle.ads.internal.platform.a_2?,
                second as ValueConsumer?
            )
            13 -> com.vungle.ads.internal.ui.d_2.k(
                first as com.vungle.ads.internal.ui.d_2?,
                second as String?
            )
            // Same as case 22, but with the arguments swapped: first is the Runnable and second is the
            // executor.
            14 -> {
                val command = first as Runnable
                val executor = second as TaskExecutor
                // The finally block calls scheduleNext even when the command throws, so later
                // queued tasks still run. The exception still propagates.
                try {
                    command.run()
                } finally {
                    executor.scheduleNext()
                }
            }
            15 -> {
                val workManager = first as Logger2
                AdManager.cancelWork(workManager, (second as UUID).toString())
            }
            16 -> {
                val database = first as WorkDatabase
                val workManager = second as Logger2
                val workSpecQueries = database.u()
                // Unfinished work (not succeeded, failed or cancelled) carrying the offline ping tag
                val statement = RoomStatement.acquire(
                    1,
                    "SELECT id FROM workspec WHERE state NOT IN (2, 3, 5) AND id IN (SELECT work_spec_id FROM worktag WHERE tag=?)"
                )
                // This fills the single placeholder, matching the argument count of 1 passed to
                // acquire.
                statement.bindString(1, "offline_ping_sender_work")
                val queryDatabase = workSpecQueries.database
                queryDatabase.b()
                val cursor = WorkQueryUtils.query(queryDatabase, statement)
                // All ids are read before any work is cancelled, so the cursor is already closed
                // while cancelWork runs.
                val ids = try {
                    // The cursor's row count sizes the list, so it never has to grow.
                    val list = ArrayList<String?>(cursor.count)
                    while (cursor.moveToNext()) {
                        list.add(cursor.getString(0))
                    }
                    list
                } finally {
                    // The cursor is closed and the statement released even if reading a row fails.
                    cursor.close()
                    statement.release()
                }
                for (id in ids) {
                    AdManager.cancelWork(workManager, id)
                }
            }
            17 -> {
                val controller = first as HelpCenterController
                val command = second as String?
                if (controller.webView == null) {
                    AppLog.log(null, "HelpCenter", "error callHelpcenterApi, webview is null")
                } else {
                    AppLog.log(null, "HelpCenter", "Executing command: $command")
                    controller.webView.evaluateJavascript(command, null)
                }
            }
            19 -> ((first as SuccessDispatcher).listener as SuccessListener).onSuccess(second)
            20 -> {
                val deferred = first as DeferredProvider
                val newProvider = second as ValueProvider
                // A second provide throws here, before the lock is taken or any state changes.
                if (deferred.delegate !== DeferredProvider.EMPTY_PROVIDER) {
                    throw IllegalStateException("provide() can be called only once.")
                }
                // The pending handler is cleared and the delegate set in one locked step, so the
                // handler is taken at most once.
                val handler = synchronized(deferred) {
                    val pending = deferred.pendingHandler
                    deferred.pendingHandler = null
                    deferred.delegate = newProvider
                    pending
                }
                // The handler is called after the lock is released.
                handler.onProviderAvailable(newProvider)
            }
            21 -> {
                val valueSet = first as LazyValueSet
                val provider = second as ValueProvider
                synchronized(valueSet) {
                    // A null values list means the set is not yet resolved, so the provider is
                    // queued. Otherwise its value is fetched and added at once, still under the
                    // lock.
                    if (valueSet.values == null) {
                        valueSet.pendingProviders.add(provider)
                    } else {
                        valueSet.values.add(provider.get())
                    }
                }
            }
            22 -> {
                val executor = first as TaskExecutor
                val command = second as Runnable
                try {
                    command.run()
                } finally {
                    executor.scheduleNext()
                }
            }
            23 -> {
                val factory = first as PriorityThreadFactory
                val command = second as Runnable
                // The priority applies to the calling thread and lasts after the command returns.
                android.os.Process.setThreadPriority(factory.threadPriority)
                val policy = factory.threadPolicy
                // With no policy, the thread keeps its current StrictMode policy.
                if (policy != null) {
                    StrictMode.setThreadPolicy(policy)
                }
                command.run()
            }
            24 -> {
                val task = first as Callable<*>
                val future = (second as AnalyticsTracker).future as ResultFuture
                try {
                    future.setResult(task.call())
                } catch (e: Exception) {
                    future.setException(e)
                }
            }
            25 -> cg_2.w(
                first as RecyclerView?,
                second as cg_2?
            )

            26 -> d7.b(first as d7?, second as Event?)
            27 -> hg_2.d(first as s6_2?, second as String?)
            28 -> ij.w(
                first as RecyclerView?,
                second as ij?
            )

            else -> jk.x(first as RecyclerView?, second as jk?)
        }
    }
}
