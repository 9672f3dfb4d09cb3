/*
 * Carries a selector and up to five untyped arguments so one Runnable class can defer any of three
 * jobs, with run() casting the fields back to the types its branch expects. Selector 0 builds a
 * new AdManager from the stored manager, context, event JSON, value and options and hands it to a
 * background task labeled queueEventWithDelay. Selector 1 passes the fields to f0_2.a. Any other
 * selector, which the typed constructor fixes at 2, re-renders a still-showing notification whose
 * id equals value through the basic push template. Fields are set once at construction, so each
 * instance runs one job with one argument set.
 */
package app.bridge

import android.app.NotificationManager
import android.content.Context
import android.hardware.Sensor
import android.hardware.SensorEventListener
import android.os.Bundle
import app.cache.TemplateSelector
import com.applovin.impl.f0_2
import com.applovin.impl.sdk.o_2
import com.clevertap.android.sdk.CleverTapInstanceConfig
import com.facebook.internal.e0_2
import core.CleverTapWrapper
import core.RenderPushTask
import executor.ExecutorFactory
import notification.NotificationData
import notification.TemplateInput
import notification.TemplateRenderer
import org.json.JSONObject

class BackgroundRunnable : Runnable {
  /**
   * The caller's selector decides how run() casts each field, so the argument types must match
   * that branch or run() throws ClassCastException.
   */
  constructor(
    data: Any?,
    context: Any?,
    extras: Any?,
    value: Int,
    config: Any?,
    selector: Int,
  ) {
    this.selector = selector
    this.data = data
    this.context = context
    this.extras = extras
    this.value = value
    this.config = config
  }

  /**
   * Typed constructor for the notification job; fixing selector to 2 sends run() into the else
   * branch.
   */
  constructor(
    context: Context,
    value: Int,
    data: NotificationData,
    extras: Bundle,
    config: CleverTapInstanceConfig,
  ) {
    this.selector = 2
    this.context = context
    this.value = value
    this.data = data
    this.extras = extras
    this.config = config
  }

  override fun run() {
    when (selector) {
      0 -> {
        val manager = data as AdManager
        val eventContext = context as Context
        val event = extras as JSONObject
        val options = config as EventOptions
        // The executor comes from the config held by the manager's analytics object, so the event
        // is queued on that instance's background task.
        val task =
            ExecutorFactory.forConfig((manager.analytics as Analytics).config as CleverTapInstanceConfig)
                .backgroundTask()
        task.execute("queueEventWithDelay", AdManager(manager, eventContext, event, value, options))
      }
      1 ->
        f0_2.a(
            data as f0_2,
            context as SensorEventListener,
            extras as Sensor,
            value,
            config as o_2,
        )
      else -> {
        val appContext = context as Context
        val notificationData = data as NotificationData
        val bundleExtras = extras as Bundle
        val instanceConfig = config as CleverTapInstanceConfig
        // activeNotifications lists only notifications still showing, so an id that was dismissed
        // matches nothing.
        val activeNotifications =
            (appContext.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager).activeNotifications
        // Re-render the notification with this id using the basic template.
        for (notification in activeNotifications) {
          // Notifications with other ids are skipped, so nothing happens when no shown
          // notification has this id.
          if (notification.id != value) {
            continue
          }
          val text = notificationData.text
          val expandedMedia = notificationData.expandedMedia
          val selection =
              TemplateSelector.select(
                  TemplateInput(notificationData.base, notificationData.collapsedMedia, notificationData.actions))
          // Nothing is rendered when no template fits the base, collapsed media and actions, or
          // when the chosen one is not supported.
          if (selection != null && selection.isSupported()) {
            val applicationContext = appContext.applicationContext
            // Edits a clone so the caller's extras stay unchanged; the removals and nulls below
            // drop wzrk_rnv, wzrk_pid, pt_json, pt_ck, wzrk_ck and notificationId, so the
            // re-render carries only the basic template fields set here.
            val bundle = bundleExtras.clone() as Bundle
            bundle.remove("wzrk_rnv")
            bundle.putString("wzrk_pid", null)
            bundle.putString("pt_id", "pt_basic")
            bundle.putString("pt_title", text.title)
            val image = expandedMedia.image
            val gif = expandedMedia.gif
            bundle.putString("pt_big_img", image.url)
            bundle.putString("pt_big_img_alt_text", expandedMedia.image.altText)
            bundle.putString("pt_msg", text.message)
            bundle.putString("pt_msg_summary", text.summary)
            bundle.putString("pt_gif", gif.url)
            bundle.putString("pt_gif_frames", gif.frames.toString())
            bundle.putString("pt_scale_type", expandedMedia.scaleType.toString())
            bundle.remove("pt_json")
            bundle.putString("pt_ck", null)
            bundle.putString("wzrk_ck", null)
            bundle.remove("notificationId")
            val renderer = TemplateRenderer(applicationContext, bundle, instanceConfig)
            val wrapper = CleverTapWrapper.getInstance(applicationContext, bundle.getString("wzrk_acct_id", ""))
            // When getInstance returns null, the render task is never submitted.
            if (wrapper != null) {
              val state = wrapper.coreState
              val stateConfig = state.config
              // A failure while submitting is caught and handed to e0_2.f, so run() itself does
              // not throw.
              try {
                state.executors
                    .defaultTask()
                    .submit(
                        "CleverTapAPI#renderPushNotification",
                        RenderPushTask(wrapper, renderer, bundle, applicationContext),
                    )
              } catch (e3: Throwable) {
                e0_2.f(stateConfig.a, "Failed to process renderPushNotification()", e3)
              }
            }
          }
          // Reached for the first matching id whether or not a template was supported, so any
          // later notification with the same id is ignored.
          break
        }
      }
    }
  }

  /**
   * Notification id to match in the else branch; branches 0 and 1 pass it through unchanged.
   */
  @JvmField val value: Int

  @JvmField val data: Any?

  @JvmField val selector: Int

  @JvmField val extras: Any?

  @JvmField val config: Any?

  @JvmField val context: Any?
}
