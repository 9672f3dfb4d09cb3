/*
 * Wraps a target object and a case number as a no-argument function. Its invoke casts the target
 * to the type that case expects, runs that case's action and returns the result, Unit or null. The
 * class keeps no state besides these two values, so each invoke repeats the work. A target of the
 * wrong type fails with ClassCastException, and any case number not listed runs the last branch.
 */
package androidx.activity

import android.app.job.JobInfo
import android.app.job.JobScheduler
import android.content.Context
import android.os.Build
import androidx.lifecycle.f1_2
import androidx.lifecycle.v0_2
import api.ApiClient
import cache.ContextHolder
import app.cache.SharedPrefsStore
import com.clevertap.android.sdk.CleverTapInstanceConfig
import core.CoreUtils
import core.DeviceInfo
import core.NetworkStore
import dao.ObjectTriple
import descriptors.BuiltDescriptor
import descriptors.ContextDescriptor
import descriptors.PolymorphicKind
import descriptors.SerialDescriptor
import descriptors.StructureKind
import ids.UuidSource
import app.inapp.InAppController
import inapp.NetworkLogger
import java.util.UUID
import javax.net.ssl.HttpsURLConnection
import jobs.JobSchedulerHelper
import jobs.NamespacedJobScheduler
import network.NetworkRepo
import reflection.TypeProjection
import savedstate.StateOwner
import savedstate.StateRecreator
import serializers.ObjectSerializer
import serializers.PolymorphicSerializer
import serialutils.DescriptorUtils
import templates.TemplateContextImpl
import triggers.TriggerEvent
import ui.ViewHolderReceiver
import utils.MapConverter
import workimpl.SchedulerRunner
import workimpl.WorkController
import workimpl.WorkRuntime
import workutils.StartupTasks

public class SwitchFunction0(val target: Any, val caseId: Int) : Function0<Any?> {

  override fun invoke(): Any? {
    return when (caseId) {
      // Case 0 returns null, not Unit.
      0 -> {
        (target as ComponentActivity).reportFullyDrawn()
        null
      }
      1 -> v0_2.f(target as f1_2)
      // A new store is built on every call, over the Context held by the target.
      2 -> SharedPrefsStore((target as ContextHolder).holder as Context, "tapjoyCacheData")
      3 -> {
        (target as InAppController).run {
          // The !! throws NullPointerException if the conversion yields null, before any
          // evaluation runs.
          val map = MapConverter.toHashMap(deviceInfo.appLaunchedFields())!!
          val manager = evaluationManager
          // Both evaluations receive the same single-event list, so immediate and delayed results
          // come from one synthetic launch event.
          val events = listOf(TriggerEvent("App Launched", map, null, null, 20))
          val immediateInApps = manager.evaluateImmediate(events)
          val delayedInApps = manager.evaluateDelayed(events)
          // Each result list is acted on only when non-empty, so an empty evaluation shows and
          // schedules nothing.
          if (!immediateInApps.isEmpty()) {
            showInApps(immediateInApps)
          }
          if (!delayedInApps.isEmpty()) {
            scheduleDelayedInApps(delayedInApps, true)
          }
          Unit
        }
      }
      4 -> {
        (target as StateOwner).run {
          // Each call adds another observer; nothing here checks for one already added.
          lifecycle.addObserver(StateRecreator(this))
        }
        Unit
      }
      5 -> {
        (target as TemplateContextImpl).run {
          setPresented()
          setDismissed()
        }
        Unit
      }
      6 -> {
        (target as UuidSource).javaClass
        UUID.randomUUID().toString()
      }
      7 -> kotlin.jvm.internal.j.a(target as Array<Any?>)

      8 -> {
        (target as PolymorphicSerializer).run {
          // Builds an open polymorphic descriptor with no element descriptors, then pairs it with
          // the target's baseClass.
          val descriptor = com.facebook.appevents.h_2.f(
            "kotlinx.serialization.Polymorphic", PolymorphicKind.OPEN,
            emptyArray<SerialDescriptor>(),
            com.ironsource.sdk.controller.a0_2(this, 10)
          )
          ContextDescriptor(descriptor, baseClass)
        }
      }
      9 -> {
        ((target as ArrayList<*>)[0] as TypeProjection).type()
      }
      10 -> {
        (target as BuiltDescriptor).let {
          DescriptorUtils.hashCodeOf(it, it.typeParameterDescriptors)
        }
      }
      11 -> {
        (target as ObjectSerializer).run {
          com.facebook.appevents.h_2.f(
            "kotlin.Unit", StructureKind.OBJECT,
            emptyArray<SerialDescriptor>(),
            com.ironsource.sdk.controller.a0_2(this, 13)
          )
        }
      }
      12 -> {
        (target as DeviceInfo).cachedInfo().model
      }
      13 -> CoreUtils.fromString(target as String)

      14 -> {
        (target as WorkController).let {
          StartupTasks.run(it)
        }
        Unit
      }
      15 -> {
        (target as WorkRuntime).run {
          val database = workDatabase
          if (Build.VERSION.SDK_INT >= 34) {
            // On API 34 and above the namespaced scheduler is cleared first, then every pending
            // job of the default scheduler is cancelled by id.
            NamespacedJobScheduler.get(context).cancelAll()
          }
          val jobScheduler = context.getSystemService("jobscheduler") as JobScheduler?
          val pendingJobs = JobSchedulerHelper.pendingJobs(context, jobScheduler)
          if (pendingJobs != null && !pendingJobs.isEmpty()) {
            for (job in pendingJobs) {
              JobSchedulerHelper.cancelJob(jobScheduler, (job as JobInfo).id)
            }
          }
          val workSpecStore = database.u()
          val storeDatabase = workSpecStore.database
          storeDatabase.b()
          val resetStatement = workSpecStore.resetStatement
          val statement = resetStatement.acquire()
          try {
            // The update runs between c() and p(). k() runs in a finally even if the update
            // throws, and the outer finally always hands the statement back to resetStatement.
            storeDatabase.c()
            try {
              statement.executeUpdateDelete()
              storeDatabase.p()
            } finally {
              storeDatabase.k()
            }
          } finally {
            resetStatement.release(statement)
          }
          // Rescheduling happens only after the reset finishes; an exception from the update
          // propagates and skips it.
          SchedulerRunner.schedule(configuration, database, schedulers)
          Unit
        }
      }
      16 -> {
        (target as ViewHolderReceiver).run {
          // prepare runs first, and the value of result is returned.
          presenter.prepare()
          presenter.result()
        }
      }
      17 -> {
        (target as ObjectTriple).run {
          val networkRepo = first as NetworkRepo
          val config = second as CleverTapInstanceConfig
          val deviceInfo = third as DeviceInfo
          val networkLogger = NetworkLogger(config.u, config.logger, config.accountId)
          val context = networkRepo.context
          val repoConfig = networkRepo.config
          // Absent domain keys yield null. Both domains are read under the repository's account
          // id, while the client receives config's account id.
          val domain = NetworkStore.getString(context, repoConfig.accountId, "comms_dmn", null)
          val spikyDomain = NetworkStore.getString(context, repoConfig.accountId, "comms_dmn_spiky", null)
          ApiClient(
            networkLogger, domain, spikyDomain, config.b, config.d, config.e, config.f,
            config.accountId, config.accountToken, deviceInfo.cachedInfo().sdkVersion.toString(),
            config.logger, config.accountId
          )
        }
      }
      else -> (target as kotlin.jvm.internal.h0_2).run {
        (a as HttpsURLConnection).disconnect()
      }
    }
  }
}
