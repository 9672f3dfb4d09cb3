package app.bridge

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.os.Bundle
import android.view.View
import android.webkit.ValueCallback
import android.webkit.WebView
import android.widget.ImageView
import app.cache.AppDataManager
import app.cache.CacheCallback
import app.cache.Logger
import com.applovin.impl.a5_2
import com.applovin.impl.b5_2
import com.applovin.impl.c2_2
import com.applovin.impl.c4_2
import com.applovin.impl.d2_2
import com.applovin.impl.e1_2
import com.applovin.impl.h7
import com.applovin.impl.i8_2
import com.applovin.impl.l8
import com.applovin.impl.mediation.ads.MaxAdViewImpl
import com.applovin.impl.mediation.ads.MaxFullscreenAdImpl
import com.applovin.impl.n5_2
import com.applovin.impl.q2_2
import com.applovin.impl.q4_2
import com.applovin.impl.sdk.utils.ImageViewUtils
import com.applovin.impl.u0_2
import com.applovin.impl.v1_2
import com.applovin.impl.y0_2
import com.applovin.impl.z2_2
import com.applovin.mediation.MaxAd
import com.applovin.mediation.MaxAdReviewListener
import com.applovin.mediation.MaxError
import com.applovin.sdk.AppLovinPostbackListener
import com.appsflyer.internal.AFd1cSDK
import com.appsflyer.internal.AFe1wSDK
import com.appsflyer.internal.AFe1ySDK
import com.appsflyer.internal.AFg1tSDK
import com.appsflyer.internal.AFh1pSDK
import com.appsflyer.internal.AFi1aSDK
import com.appsflyer.internal.AFi1gSDK
import com.welmevel.sup.android.JsBridge
import com.clevertap.android.sdk.pushnotification.fcm.CTFirebaseMessagingReceiver
import com.facebook.FacebookRequestError
import com.facebook.internal.e0_2
import com.facebook.login.CustomTabLoginMethodHandler
import com.facebook.login.LoginClient
import com.facebook.login.NativeAppLoginMethodHandler
import com.facebook.t_2
import com.google.android.gms.tasks.TaskCompletionSource
import core.CleverTapWrapper
import core.QueueFlusher
import java.util.concurrent.Executor
import java.util.concurrent.ExecutorService
import network.NetworkManager
import org.json.JSONArray
import support.ResultCallback

/**
 * Defers one of many calls. The selector picks the branch, and first, second and third hold that
 * branch's arguments untyped. A selector that doesn't match the stored types fails with
 * ClassCastException when run() executes, not at construction.
 */
class DispatchRunnable : Runnable {
  /**
   * This always uses selector 23, whose branch passes second before third.
   */
  constructor(first: AFg1tSDK, second: AFh1pSDK, third: Context) {
    this.selector = 23
    this.first = first
    this.second = second
    this.third = third
  }

  /**
   * This always uses selector 1, asset group caching. The parameters arrive as second, first,
   * third.
   */
  constructor(
    second: JSONArray,
    first: AppDataManager,
    third: CacheCallback,
  ) {
    this.selector = 1
    this.first = first
    this.second = second
    this.third = third
  }

  override fun run() {
    // The selector picks which deferred call runs with the stored arguments.
    when (selector) {
      0 ->
        ((first as Analytics).networkManager as NetworkManager).sendQueue(
            third as Context,
            EventCategory.VARIABLES,
            second as JSONArray,
            null,
            false,
        )
      1 -> {
        // These locals shadow the fields. Here first is the JSONArray from the field second, and
        // second is the AppDataManager from the field first.
        val first: JSONArray = second as JSONArray
        val second: AppDataManager = this.first as AppDataManager
        val first2: CacheCallback = third as CacheCallback
        try {
          Logger.debug("Starting to cache asset group size of ${first.length()}")
          // A bad entry is logged and skipped, and the rest are still enqueued. An empty array
          // enqueues nothing and still reports success.
          for (i in 0 until first.length()) {
            try {
              val obj = first.getJSONObject(i)
              second.enqueueDownload(
                urlStr = obj.getString("url"),
                offerId = obj.optString("offerId", null),
                ttlInSeconds = obj.optLong("ttl", 60L * 60 * 24),
                callback = null,
              )
            } catch (e: Exception) {
              Logger.error("Failed to parse asset at index $i in group - ${e.message}")
            }
          }
          // Success means the loop finished. Downloads are enqueued with no callback, so it does
          // not mean they completed.
          first2.onComplete(success = true)
        } catch (e: Exception) {
          // Only failures outside the per-entry catch reach this block, and they report false.
          Logger.error("Invalid JSON array string for group caching. - ${e.message}")
          first2.onComplete(success = false)
        }
      }
      2 -> {
        val receiver = first as CTFirebaseMessagingReceiver
        val context = third as Context
        val bundle = second as Bundle
        try {
          val wrapper = CleverTapWrapper.getInstance(context, bundle.getString("wzrk_acct_id", ""))
          if (wrapper != null) {
            QueueFlusher.flushQueueSync(context, "CTRM#flushQueueSync", "PI_R", wrapper)
          }
        } catch (e: Exception) {
          e0_2.c("CTRM", "Failed executing CTRM flushQueueSync thread.", e)
        } finally {
          // This is in finally so the receiver is told the flush is done even when the wrapper is
          // null or the flush throws.
          receiver.a("flush from receiver is done!")
        }
      }
      3 ->
        com.applovin.impl.adview.a_2.o(
            first as com.applovin.impl.adview.a_2,
            third as String,
            second as String,
        )
      4 -> c4_2.g(first as c4_2, third as View, second as List<Nothing>)
      5 -> c4_2.a(first as c4_2, third as String, second as Runnable)
      6 -> d2_2.b(first as d2_2, third as c2_2, second as List<Nothing>)
      7 ->
        e1_2.b(
            first as e1_2,
            third as com.applovin.impl.sdk.ad.b_2,
            second as ResultCallback,
        )
      8 ->
        e1_2.a(
            first as e1_2,
            third as List<Nothing>,
            second as ResultCallback,
        )
      9 ->
        h7.b(
            first as com.applovin.impl.sdk.k,
            third as String,
            second as com.applovin.impl.sdk.ad.b_2,
        )
      10 ->
        i8_2.d(
            first as i8_2,
            third as com.applovin.impl.sdk.network.e_2,
            second as AppLovinPostbackListener,
        )
      11 -> l8.d(first as WebView, third as String, second as q4_2)
      12 ->
        MaxAdViewImpl.l(
            first as MaxAdViewImpl,
            third as com.applovin.impl.mediation.ads.a_2.a_3,
            second as com.applovin.impl.i_2,
        )
      13 ->
        MaxFullscreenAdImpl.b_2.a(
            first as MaxFullscreenAdImpl.b_2,
            third as z2_2,
            second as MaxAd,
        )
      14 ->
        MaxFullscreenAdImpl.b_2.b(
            first as MaxFullscreenAdImpl.b_2,
            third as String,
            second as MaxError,
        )
      15 ->
        n5_2.e(
            first as n5_2,
            third as b5_2,
            second as a5_2.a_2,
        )
      16 ->
        q2_2.Q(
            first as MaxAdReviewListener,
            third as String,
            second as MaxAd,
        )
      17 ->
        q4_2.a(
            first as q4_2,
            third as Executor,
            second as q4_2.b_2,
        )
      18 ->
        com.applovin.impl.sdk.network.b_2.e(
            first as com.applovin.impl.sdk.network.b_2,
            third as com.applovin.impl.sdk.network.d_2,
            second as AppLovinPostbackListener,
        )
      19 ->
        ImageViewUtils.g(
            first as com.applovin.impl.sdk.k,
            third as Bitmap,
            second as ImageView,
        )
      20 ->
        v1_2.l(
            first as v1_2,
            third as com.applovin.impl.b_2,
            second as q4_2,
        )
      21 ->
        y0_2.b(
            first as y0_2,
            third as u0_2,
            second as Activity,
        )
      22 ->
        AFe1wSDK.b(
            first as AFe1ySDK,
            third as AFd1cSDK,
            second as AFe1wSDK,
        )
      // The argument order is first, second, third, which differs from the neighbouring branches.
      23 ->
        AFg1tSDK.a(
            first as AFg1tSDK,
            second as AFh1pSDK,
            third as Context,
        )
      24 ->
        AFi1aSDK.a(
            first as AFi1aSDK,
            third as ExecutorService,
            second as Runnable,
        )
      25 ->
        AFi1aSDK.b(
            first as AFi1aSDK,
            third as AFi1gSDK,
            second as Runnable,
        )
      26 -> {
      27 -> {
        val handler = first as CustomTabLoginMethodHandler
        val request = third as LoginClient.Request
        val bundle = second as Bundle
        try {
          handler.i(request, bundle)
          // On success n gets the bundle. If i or n throws m_2, n is called again with a null
          // bundle and the exception.
          handler.n(request, bundle, null)
        } catch (e: com.facebook.FacebookException) {
          handler.n(request, null, e)
        }
      }
      28 -> {
        val handler = first as NativeAppLoginMethodHandler
        val request = third as LoginClient.Request
        val bundle = second as Bundle
        try {
          handler.i(request, bundle)
          handler.o(request, bundle)
        } catch (e: t_2) {
          val error: FacebookRequestError = e.a
          handler.n(request, error.d, error.a(), error.b.toString())
        } catch (e: com.facebook.FacebookException) {
          handler.n(request, null, e.message, null)
        }
      }
      else ->
        {
          // This handles every selector not listed above, including negative values and values
          // above 28.
          val first3 = first as com.google.firebase.messaging.h_2
          val intent = third as Intent
          val taskCompletionSource: TaskCompletionSource<Any?> = second as TaskCompletionSource<Any?>
          try {
            first3.handleIntent(intent)
          } finally {
            // The task always completes, even when handleIntent throws. The exception still
            // propagates after the result is set.
            taskCompletionSource.setResult(null)
          }
        }
    }
  }

}
