/*
 * Pairs a target with a case number as a Runnable. Its run casts the target to the type that case
 * expects and performs one action, often by passing the target to a static method of its own
 * class. A wrong target type fails with ClassCastException, and unknown case numbers run the last
 * branch.
 */
package androidx.activity

import android.content.SharedPreferences
import android.util.Log
import androidx.lifecycle.k0_2
import androidx.lifecycle.n_2
import background.DeferredTask
import com.applovin.adview.AppLovinFullscreenActivity
import com.applovin.impl.communicator.CommunicatorMessageImpl
import com.applovin.impl.communicator.MessagingServiceImpl
import com.applovin.impl.mediation.ads.MaxFullscreenAdImpl
import com.applovin.mediation.nativeAds.MaxNativeAdView
import com.applovin.mediation.nativeAds.adPlacer.MaxAdPlacer
import com.appsflyer.AFLogger
import com.google.android.material.sidesheet.SideSheetBehavior
import app.shield.CrashShield
import java.util.ArrayDeque
import scheduling.TaskScheduler
import sheets.SettlingTracker
import support.ConnectSession
import ads.payload.TaggedHolder

public class SwitchRunnable(val target: Any, val caseId: Int) : Runnable {

  override fun run() {
    when (caseId) {
      0 -> (target as ComponentActivity).invalidateMenu()
      1 -> {
        (target as o_2).apply {
          b?.run()
          b = null
        }
      }
      2 -> q_2.a(target as q_2)
      3 -> {
        (target as k0_2).apply {
          // For example, with a and b both 0 and c false, one run emits ON_PAUSE and sets c, then
          // emits ON_STOP and sets d. With a at 0, b at 1 and c already true, only ON_STOP is
          // emitted.
          if (b == 0) {
            c = true
            f.e(n_2.ON_PAUSE)
          }
          if (a == 0 && c) {
            f.e(n_2.ON_STOP)
            d = true
          }
        }
      }
      4 -> DeferredTask.runDeferred(target as DeferredTask)
      5 -> {
        (target as SettlingTracker).apply {
          // posted is cleared first. While the helper's continueSettling returns true, settleTo is
          // called again with the same target; otherwise w is called, and only when h equals 2.
          posted = false
          val sheetBehavior = behavior as SideSheetBehavior<*>
          val dragHelper = sheetBehavior.i
          if (dragHelper != null && dragHelper.continueSettling()) {
            settleTo(targetState)
          } else if (sheetBehavior.h == 2) {
            sheetBehavior.w(targetState)
          }
        }
      }
      6 -> {
        (target as ConnectSession).run {
          connectListener?.let {
            // The listener is notified once and then dropped, so later runs do nothing.
            it.onConnectSuccess()
            connectListener = null
          }
        }
      }
      7 -> TaskScheduler.PendingTask.runTask(target as TaskScheduler.PendingTask)

      8 -> AppLovinFullscreenActivity.b(target as AppLovinFullscreenActivity)
      9 -> MessagingServiceImpl.d(target as CommunicatorMessageImpl)
      10 -> MaxFullscreenAdImpl.m(target as MaxFullscreenAdImpl)
      11 -> MaxFullscreenAdImpl.b_2.c(target as MaxFullscreenAdImpl.b_2)
      12 -> com.applovin.impl.sdk.b_2.a(target as com.applovin.impl.sdk.b_2)
      13 -> com.applovin.impl.sdk.f_2.a(target as com.applovin.impl.sdk.f_2)
      14 -> com.applovin.impl.sdk.l_2.c(target as com.applovin.impl.sdk.l_2)
      15 -> com.applovin.impl.sdk.network.b_2.d(target as com.applovin.impl.sdk.network.b_2)
      16 -> MaxNativeAdView.c(target as MaxNativeAdView)
      17 -> MaxAdPlacer.c(target as MaxAdPlacer)

      // Cases 18, 19, 20 and 23 are identical; 21 and 22 use the overload of n for their
      // argument's type.
      18 -> AFLogger.n(target as com.appsflyer.a_2)
      19 -> AFLogger.n(target as com.appsflyer.a_2)
      20 -> AFLogger.n(target as com.appsflyer.a_2)
      21 -> AFLogger.n(target as com.appsflyer.b_2)
      22 -> AFLogger.n(target as com.appsflyer.d_2)
      23 -> AFLogger.n(target as com.appsflyer.a_2)

      24 -> {
        (target as com.facebook.f_2).apply {
          a()
        }
      }
      25 -> {
        (target as com.facebook.appevents.o_2).apply {
          // The call is skipped when the class is shielded, and any Throwable it throws is
          // recorded instead of propagating.
          if (!CrashShield.isShielded(com.facebook.appevents.i_2::class.java)) {
            try {
              com.facebook.appevents.i_2.d(this)
            }catch (throwable: Throwable) {
              CrashShield.recordCrash(com.facebook.appevents.i_2::class.java,
                throwable
              )
            }
          }
        }
      }
      26 -> com.facebook.internal.o_2.g(target as com.facebook.internal.o_2)
      27 -> {
        (target as com.facebook.internal.r_2).run {
          a.c(com.facebook.internal.s_2.b(b))
        }
      }
      28 -> {
        (target as TaggedHolder).run {
          synchronized(queue) {
            val editor: android.content.SharedPreferences.Editor =
              (store as SharedPreferences).edit()
            val key: String = owner as String
            val stringBuilder = StringBuilder()
            // Each entry is followed by the separator, so entries "a" and "b" with ";" store
            // "a;b;". The lock on queue keeps the reads of queue and the commit together.
            for (str in (queue as ArrayDeque<String?>)) {
              stringBuilder.append(str)
              stringBuilder.append(strategy as String)
            }
            editor.putString(key, stringBuilder.toString()).commit()
          }
        }
      }
      else -> {
        (target as com.google.firebase.messaging.d0_2).run {
          // The warning is logged before b.trySetResult(null), whose return value is ignored.
          Log.w("FirebaseMessaging",
            "Service took too long to process intent: " + a.action + " finishing."
          )
          b.trySetResult(null)
        }
      }
    }
  }
}
