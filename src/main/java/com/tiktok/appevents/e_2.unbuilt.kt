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
     * Selects the call by a_7; any value outside 0 to 28 falls through to the last branch. A wrong
     * type in b_5 or c throws ClassCastException at the cast.
     */
    override fun run() {
        when (this.a_7) {
            0 -> TTAppEventLogger.j(
                b_5 as TTAppEventLogger?,
                c as TTAppEventLogger.FlushReason?
            )

            1 -> InlineStoreActivity.b(
                b_5 as MutableMap<String?, String?>?,
                c as C5?
            )

            2 -> UnityAdsImplementation.c(
                b_5 as IUnityAdsLoadListener?,
                c as String?
            )

            3 -> BiddingBaseManager.a(
                b_5 as BiddingBaseManager?,
                c as BiddingSignals?
            )

            4 -> BiddingBaseManager.b(
                b_5 as BiddingBaseManager?,
                c as String?
            )

            5 -> ShowOperationState.b(
                b_5 as ShowOperationState?,
                c as String?
            )

            6 -> ShowOperationState.d(
                b_5 as ShowOperationState?,
                c as UnityAds.UnityAdsShowCompletionState?
            )

            7 -> SdkProperties.c(b_5 as InitializationListener?, c as String?)
            8 -> SdkProperties.b(b_5 as IUnityAdsInitializationListener?, c as String?)
            9 -> o_2.a(b_5 as b0_2?, c as RemovalReason?)
            10 -> c_2.b.b(b_5 as c_2?, c as AdPayload?)
            11 -> d_2.a.a(b_5 as d_2?, c as Throwable?)
            12 -> com.vungle.ads.internal.platform.a_2.b(
                b_5 as com.vungle.ads.internal.platform.a_2?,
                c as ValueConsumer?
            )
            13 -> com.vungle.ads.internal.ui.d_2.k(
                b_5 as com.vungle.ads.internal.ui.d_2?,
                c as String?
            )
            // Same as case 22, but with the arguments swapped: b_5 is the Runnable and c is the
            // executor.
            14 -> {
                val command = b_5 as Runnable
                val executor = c as TaskExecutor
                // The finally block calls scheduleNext even when the command throws, so later
                // queued tasks still run. The exception still propagates.
                try {
                    command.run()
                } finally {
                    executor.scheduleNext()
                }
            }
            15 -> {
                val workManager = b_5 as Logger2
                AdManager.cancelWork(workManager, (c as UUID).toString())
            }
            16 -> {
                val database = b_5 as WorkDatabase
                val workManager = c as Logger2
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
                val controller = b_5 as HelpCenterController
                val command = c as String?
                if (controller.webView == null) {
                    AppLog.log(null, "HelpCenter", "error callHelpcenterApi, webview is null")
                } else {
                    AppLog.log(null, "HelpCenter", "Executing command: $command")
                    controller.webView.evaluateJavascript(command, null)
                }
            }
            19 -> ((b_5 as SuccessDispatcher).listener as SuccessListener).onSuccess(c)
            20 -> {
                val deferred = b_5 as DeferredProvider
                val newProvider = c as ValueProvider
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
                val valueSet = b_5 as LazyValueSet
                val provider = c as ValueProvider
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
                val executor = b_5 as TaskExecutor
                val command = c as Runnable
                try {
                    command.run()
                } finally {
                    executor.scheduleNext()
                }
            }
            23 -> {
                val factory = b_5 as PriorityThreadFactory
                val command = c as Runnable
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
                val task = b_5 as Callable<*>
                val future = (c as AnalyticsTracker).future as ResultFuture
                try {
                    future.setResult(task.call())
                } catch (e: Exception) {
                    future.setException(e)
                }
            }
            25 -> cg_2.w(
                b_5 as RecyclerView?,
                c as cg_2?
            )

            26 -> d7.b(b_5 as d7?, c as Event?)
            27 -> hg_2.d(b_5 as s6_2?, c as String?)
            28 -> ij.w(
                b_5 as RecyclerView?,
                c as ij?
            )

            else -> jk.x(b_5 as RecyclerView?, c as jk?)
        }
    }
}
