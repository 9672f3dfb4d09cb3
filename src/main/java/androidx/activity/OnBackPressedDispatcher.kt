package androidx.activity

import android.os.Build
import android.window.OnBackInvokedCallback
import android.window.OnBackInvokedDispatcher
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner

/**
 * A dispatcher for receiving the [OnBackPressed][OnBackPressedCallback.handleOnBackPressed] call.
 *
 * Uses [addCallback] to add [OnBackPressedCallback]s.
 */
public class OnBackPressedDispatcher(
    val fallbackOnBackPressed: Runnable
) {

    /**
     * List of currently registered [OnBackPressedCallback] instances, in the order
     * in which they were added. Callbacks are invoked in reverse order so that the
     * most recently added callback is receives first.
     */
    public val callbacks: ArrayDeque<OnBackPressedCallback> = ArrayDeque()

    public var backInvokedCallbackRegistered = false
    public var hasEnabledCallbacks = false
    public var backInvokedCallback: OnBackInvokedCallback? = null
    public var backInvokedDispatcher: OnBackInvokedDispatcher? = null

    public var currentCallback: OnBackPressedCallback? = null

    /**
     * Adds a callback that is removed again when the owner's lifecycle ends;
     * nothing is added once the owner is already destroyed.
     */
    public fun addCallback(
        owner: LifecycleOwner,
        onBackPressedCallback: OnBackPressedCallback
    ) {
        val lifecycle = owner.lifecycle
        // A destroyed owner would never remove the callback, so it is not added at all.
        if (lifecycle.currentState === Lifecycle.State.DESTROYED) {
            return
        }

        onBackPressedCallback.addCancellable(
            z_2(this, lifecycle, onBackPressedCallback)
        )
        // Recomputed before the hook below is set, so the new callback counts at once.
        updateEnabledCallbacks()
        // Lets the callback trigger a recompute. OnBackPressedCancellable.cancel invokes this and
        // then clears it.
        onBackPressedCallback.enabledChangedCallback = this::updateEnabledCallbacks
    }

    /**
     * Creates the OnBackInvokedCallback on API 33 and above.
     */
    init {
        if (Build.VERSION.SDK_INT >= 33) {
            backInvokedCallback =
                if (Build.VERSION.SDK_INT >= 34) {
                    y_2.a.a(
                        t_2(this, 0),
                        t_2(this,  1),
                        u_2(this,  0),
                        u_2(this,  1)
                    )
                } else {
                    w_2.a.a(u_2(this, 2))
                }
        }
    }

    /**
     * Trigger a call to the currently added callbacks in reverse order in which
     * they were added. Only if the last/newest callback is not enabled, the
     * second last callback will be called and so on.
     *
     * If none of the callbacks is enabled, the [fallbackOnBackPressed] implementation will be
     * called.
     */
    public fun onBackPressed() {
        // findLast searches from the newest end, so the most recently added enabled callback wins
        // and older ones never see this press.
        val callback = callbacks.findLast { backCallback ->
            backCallback.isEnabled
        }
        // Cleared before dispatch, so a later cancel() sends no handleOnBackCancelled for a press
        // that already completed.
        currentCallback = null
        if (callback != null) {
            callback.handleOnBackPressed()
            return
        }
        fallbackOnBackPressed.run()
    }

    /**
     * Registers or unregisters the OnBackInvokedCallback with the system dispatcher
     * when the requested state differs from the current one.
     */
    public fun setBackInvokedRegistration(callbackRegistrationNeeded: Boolean) {
        // Does nothing until both the system dispatcher and the callback exist, for example below
        // API 33.
        val dispatcher = backInvokedDispatcher ?: return
        val callback = backInvokedCallback ?: return
        val impl = w_2.a
        // The flag keeps this idempotent: asking again for the current state makes no system call.
        if (callbackRegistrationNeeded && !backInvokedCallbackRegistered) {
            impl.b(dispatcher, 0, callback)
            backInvokedCallbackRegistered = true
        } else if (!callbackRegistrationNeeded && backInvokedCallbackRegistered) {
            impl.c(dispatcher, callback)
            backInvokedCallbackRegistered = false
        }
    }

    /**
     * Recomputes whether any callback is enabled and, on API 33 and above,
     * updates the system registration when that changes.
     */
    public fun updateEnabledCallbacks() {
        val previousEnabledState = hasEnabledCallbacks
        hasEnabledCallbacks =
            callbacks.isNotEmpty() && callbacks.any { it.isEnabled }
        // Only a change in the overall state reaches the system, so toggling one of several
        // enabled callbacks does not re-register.
        if (previousEnabledState != hasEnabledCallbacks && Build.VERSION.SDK_INT >= 33) {
            setBackInvokedRegistration(hasEnabledCallbacks)
        }
    }
}
