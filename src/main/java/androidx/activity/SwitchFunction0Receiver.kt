/*
 * A function-reference object bound to a receiver, whose invoke picks its behaviour by caseId. It
 * can recompute a back dispatcher's enabled state, check the current thread, reset or read two
 * stored counters, toggle view visibility, or load a drawable.
 */
package androidx.activity

import android.os.Looper
import android.view.View
import core.NetworkStore
import kotlin.jvm.internal.p_2
import network.NetworkRepo
import threads.ThreadChecks
import ui.ViewHolderReceiver

public class SwitchFunction0Receiver(
  arity: Int, boundReceiver: Any?, owner: Class<*>, name: String, signature: String, flags: Int,
  val caseId: Int,
) : p_2(arity, boundReceiver, owner, name, signature, flags), Function0<Any?> {

  override fun invoke(): Any? {
    return when (caseId) {
      // Cases 0 and 1 are identical.
      0 -> {
        (receiver as OnBackPressedDispatcher).updateEnabledCallbacks()
        Unit
      }

      1 -> {
        (receiver as OnBackPressedDispatcher).updateEnabledCallbacks()
        Unit
      }

      2 -> {
        (receiver as ThreadChecks).run { Thread.currentThread().name.startsWith("Firebase Background Thread #")
        }
      }
      3 -> {
        (receiver as ThreadChecks).run {
          Thread.currentThread().name.startsWith("Firebase Blocking Thread #")
        }
      }
      4 -> {
        (receiver as ThreadChecks).run { !Looper.getMainLooper().isCurrentThread() }
      }
      // The resets store 0 and the reads default to 0, so a reset value and a never-written one
      // read alike.
      5 -> {
        (receiver as NetworkRepo).run {
          NetworkStore.putInt(context, config.accountId, "comms_first_ts", 0)
        }
        Unit
      }
      6 -> {
        (receiver as NetworkRepo).run {
          NetworkStore.putInt(context, config.accountId, "comms_last_ts", 0)
        }
        Unit
      }
      7 -> {
        (receiver as NetworkRepo).run {
          NetworkStore.getInt(context, config.accountId, "comms_first_ts", 0)
        }
      }

      8 -> {
        (receiver as NetworkRepo).run {
          NetworkStore.getInt(context, config.accountId, "comms_last_ts", 0)
        }
      }
      9 -> {
        (receiver as ViewHolderReceiver).run {
          // Safe calls make this a no-op when binding or progressView is null.
          binding?.progressView?.visibility = View.VISIBLE
        }
      }
      10 -> {
        (receiver as ViewHolderReceiver).run {
          binding?.apply {
            // contentView is always shown; imageView and progressView change only when non-null.
            contentView.visibility = View.VISIBLE
            imageView?.visibility = View.VISIBLE
            progressView?.visibility = View.GONE
          }
        }
        Unit
      }
      else -> {
        (receiver as ViewHolderReceiver).resources.getDrawable(2131230959, null)!!
      }
    }
  }
}
