package app.inapp

import kotlin.jvm.internal.FunctionAdapter
import kotlin.jvm.internal.FunctionReferenceImpl

/**
 * Adapter around the controller's notificationReady reference; equality and hash follow the bound function reference.
 */
class NotificationReadyAdapter(
    val controller: InAppController
) : FunctionAdapter {
    /**
     * A new reference is built on each call, so equality rests on the bound controller.
     */
    override fun getFunctionDelegate() = FunctionReferenceImpl(1, controller, InAppController::class.java, "notificationReady",
        "notificationReady(Lcom/clevertap/android/sdk/inapp/CTInAppNotification;)V", 0)

    /**
     * Two adapters over the same controller compare equal.
     */
    override fun equals(other: Any?): Boolean =
        other is NotificationReadyAdapter && getFunctionDelegate() == other.getFunctionDelegate()

    override fun hashCode(): Int = getFunctionDelegate().hashCode()
}
