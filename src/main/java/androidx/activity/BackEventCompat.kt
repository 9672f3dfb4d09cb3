/*
 * Reads four values from a platform back event once, at construction, through the helper held in
 * a_2.a. It exposes them as read-only properties that toString prints in order.
 */
package androidx.activity

import android.window.BackEvent

/**
 * Compatibility version of [BackEvent].
 */
public class BackEventCompat public constructor(backEvent: BackEvent) {

    public val touchX: Float

    public val touchY: Float

    public val progress: Float

    public val swipeEdge: Int

    init {
        val impl = a_2.a
        touchX = impl.d(backEvent)
        touchY = impl.e(backEvent)
        progress = impl.b(backEvent)
        swipeEdge = impl.c(backEvent)
    }

    override fun toString(): String {
        return "BackEventCompat{" +
            "touchX=" + touchX +
            ", touchY=" + touchY +
            ", progress=" + progress +
            ", swipeEdge=" + swipeEdge +
            '}'
    }
}
