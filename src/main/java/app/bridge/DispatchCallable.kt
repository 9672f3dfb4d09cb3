/*
 * Packs a target object and a selector so one Callable can run one of seven jobs, with call()
 * casting the target to what its branch needs. The jobs are queuing daily events, capturing a view
 * as a Base64 low-quality JPEG, running a LoadTask's background load, executing a stored
 * BackgroundTask, ending an install-referrer connection, lazily building a ProfileController, and
 * writing product config settings to a file. The view constructor keeps only a WeakReference, so a
 * capture yields an empty string once the view is gone. The screenshot string, the load result and
 * the file-write boolean are the only non-null results.
 */
package app.bridge

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Binder
import android.os.Process
import android.util.Base64
import android.util.Log
import android.view.View
import ads.payload.DeviceInfo2
import ads.payload.SettingsLoader
import app.persistence.PreferenceStore
import app.persistence.StateHolder
import com.android.installreferrer.api.InstallReferrerClient
import com.clevertap.android.sdk.CleverTapInstanceConfig
import com.facebook.internal.e0_2
import com.google.firebase.messaging.r_2
import core.BackgroundTask
import core.DeviceIdentity
import java.io.ByteArrayOutputStream
import java.lang.ref.WeakReference
import java.util.concurrent.Callable
import loader.LoadTask
import local.LocalStore
import logging.LogUtils
import org.json.JSONObject
import profile.ProfileController
import provider.Providers
import storage.FileStore

class DispatchCallable : Callable<Any?> {
  constructor(view: View) {
    // A weak reference lets the view be collected while this callable waits to run.
    this.target = WeakReference(view)
    this.selector = 1
  }

  constructor(target: Any?, selector: Int) {
    this.target = target
    this.selector = selector
  }

  override fun call(): Any? {
    when (selector) {
      0 -> {
        val first: Analytics = target as Analytics
        val second: CleverTapInstanceConfig = first.config as CleverTapInstanceConfig
        // Any failure while queuing is caught and passed to e0_2.o, so this branch still returns
        // null.
        try {
          e0_2.n(second.a, "Queuing daily events")
          first.queueEvents(null, false, RemovalReason.DEFAULT)
        } catch (th: Throwable) {
          e0_2.o(second.a, "Daily profile sync failed", th)
        }
        return null
      }
      1 ->
        {
          val view = (target as WeakReference<*>).get() as View?
          if (view == null || view.width == 0 || view.height == 0) {
            return ""
          }
          // RGB_565 uses 2 bytes per pixel, so a 1080x1920 view needs about 4 MB; JPEG quality 10
          // keeps the output small, and flag 2 is Base64.NO_WRAP, so the string has no line
          // breaks.
          val createBitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.RGB_565)
          val canvas = Canvas(createBitmap)
          view.draw(canvas)
          val byteArrayOutputStream = ByteArrayOutputStream()
          createBitmap.compress(Bitmap.CompressFormat.JPEG, 10, byteArrayOutputStream)
          return Base64.encodeToString(byteArrayOutputStream.toByteArray(), 2)
        }
      2 -> {
        val first = target as LoadTask
        // started is set before loading; on a throw cancelled is set and the error rethrown, and
        // finally always posts obj, which stays null when the load failed.
        first.started.set(true)
        var obj: Any? = null
        try {
          // Lowers this worker thread's priority so the load competes less with the UI thread.
          Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND)
          obj = first.loader.onLoadInBackground()
          Binder.flushPendingCommands()
          return obj
        } catch (th: Throwable) {
          first.cancelled.set(true)
          throw th
        } finally {
          first.postResult(obj)
        }
      }
      3 -> {
        BackgroundTask.execute((target as PreferenceStore).second as BackgroundTask)
        return null
      }
      4 -> {
        (target as InstallReferrerClient).endConnection()
        return null
      }
      5 -> {
        val deviceInfo: DeviceInfo2 = target as DeviceInfo2
        // Locking the state holder's payload makes the null check and creation one step, so
        // concurrent calls build at most one controller.
        synchronized((deviceInfo.store as StateHolder).payload) {
          if (deviceInfo.controller == null) {
            if ((deviceInfo.deviceIdentity as DeviceIdentity).getDeviceId() != null) {
              deviceInfo.controller =
                  ProfileController(
                      deviceInfo.config as CleverTapInstanceConfig,
                      (deviceInfo.deviceIdentity as DeviceIdentity).getDeviceId(),
                      (deviceInfo.settingsLoader as SettingsLoader).load(deviceInfo.context as Context),
                      deviceInfo.store as StateHolder,
                      deviceInfo.sessionStore as LocalStore,
                      Providers.DEFAULT,
                  )
            } else if ((deviceInfo.config as CleverTapInstanceConfig).c().a >= 0) {
              Log.i("CleverTap", "CRITICAL : No device ID found!")
            }
          }
        }
        return null
      }
      else -> {
        val productConfig: r_2 = target as r_2
        val config: CleverTapInstanceConfig = productConfig.b as CleverTapInstanceConfig
        try {
          // Copies the settings map so removing fetch_min_interval_seconds leaves productConfig.d
          // untouched; the file key joins config.a and a_7 after Product_Config_.
          val hashMap = HashMap(productConfig.d as Map<*, *>)
          hashMap.remove("fetch_min_interval_seconds")
          (productConfig.c as FileStore)
            .writeJson(
              "Product_Config_${config.a}_${productConfig.a_7 as String?}",
              "config_settings.json",
              JSONObject(hashMap),
            )
        } catch (e: Exception) {
          e0_2.o(LogUtils.tag(config), "UpdateConfigToFile failed", e)
          // Any exception while building or writing the JSON returns false; success returns true.
          return false
        }
        return true
      }
    }
  }

  /**
   * Holds a WeakReference to the view for selector 1, otherwise the object that the selected
   * branch casts.
   */
  @JvmField val target: Any?

  @JvmField val selector: Int
}
