package androidx.activity

import androidx.activity.OnBackPressedDispatcher
import androidx.activity.OnBackPressedCallback

/**
 * A class to track all related tokens and references required to cancel a [OnBackPressedCallback]
 */
public class OnBackPressedCancellable(
    val dispatcher: OnBackPressedDispatcher,
    val callback: OnBackPressedCallback
) : Cancellable {
    override fun cancel() {
        dispatcher.callbacks.remove(callback)
        // Cancelling the callback that is mid-gesture first reports the cancelled gesture, then
        // stops it being current.
        if (dispatcher.currentCallback == callback) {
            callback.handleOnBackCancelled()
            dispatcher.currentCallback = null
        }
        callback.removeCancellable(this)
        // Invoked before clearing, so the dispatcher still recomputes its enabled state once.
        callback.enabledChangedCallback?.invoke()
        callback.enabledChangedCallback = null
    }
}
