package com.tiktok.appevents

import billing.BillingServiceBase

/**
 * Runs one of several deferred calls: [a_7] selects the call, [b_5] and [c] are its arguments.
 * 18 consumes the receipt [c] through the billing service [b_5], once its retry comes due. The
 * other calls stay in e_2.unbuilt.kt, out of the build.
 */
class e_2(
    @JvmField val a_7: Int,
    @JvmField val b_5: Any?,
    @JvmField val c: Any?
) : Runnable {

    override fun run() {
        when (this.a_7) {
            18 -> (b_5 as BillingServiceBase).consumeReceipt(c as String?)
        }
    }
}
