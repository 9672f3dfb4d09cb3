package com.welmevel.sup.android

import android.content.IntentFilter
import androidx.localbroadcastmanager.content.LocalBroadcastManager

// The variant chosen by the constructor decides what the three slots hold.
class QueueData {

    companion object {
        const val DEFAULT_VARIANT = 0
    }

    @JvmField
    var variant: Int = 0

    @JvmField
    val first: Any?

    @JvmField
    var second: Any? = null

    @JvmField
    var flag: Boolean = false

    @JvmField
    var third: Any? = null

    constructor(marker: Byte, variant: Int) {
        this.variant = variant
        // The Facebook access-token tracker: first holds its receiver, second the broadcast
        // manager it is registered with, flag whether it is registered.
        com.facebook.internal.i_2.k()
        val receiver = com.facebook.internal.d_2(this, 5)
        first = receiver
        val instance: LocalBroadcastManager = LocalBroadcastManager.getInstance(com.facebook.FacebookSdk.getApplicationContext())
        second = instance
        if (!this.flag) {
            val filter = IntentFilter()
            filter.addAction("com.facebook.sdk.ACTION_CURRENT_ACCESS_TOKEN_CHANGED")
            instance.registerReceiver(receiver, filter)
            this.flag = true
        }
    }

    /**
     * The delegated constructor has already registered the receiver and set flag to true.
     */
    constructor(helper: GoogleSignInHelper) : this(0.toByte(), 0) {
        this.variant = 0
        this.third = helper
    }
}
