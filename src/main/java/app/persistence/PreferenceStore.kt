package app.persistence

import app.callback.MultiCallbackHandler
import com.welmevel.sup.android.AppLogger
import com.welmevel.sup.android.MainActivity

/**
 * A plain holder of two values. Kind 2 is the CleverTap module (first the activity, second the
 * app configuration); kind 4 is a consumed purchase (first the product id, second the invoice id).
 * Its other roles stay in PreferenceStore.unbuilt.kt, out of the build.
 */
class PreferenceStore
{
    // Selects which of the merged roles this instance serves
    @JvmField
    val kind: Int
    @JvmField
    var first: Any? = null
    @JvmField
    var second: Any? = null

    // Stores the arguments as given, so their types must match the casts used by methods of that
    // kind.
    constructor(kind: Int, first: Any?, second: Any?) {
        this.kind = kind
        this.first = first
        this.second = second
    }

    constructor(activity: MainActivity, logger: AppLogger, callback: MultiCallbackHandler) {
        kind = 2
        this.first = activity
        this.second = callback
    }
}
