package com.tiktok.appevents

import billing.BillingServiceBase

/**
 * Runs one of several deferred calls: [kind] selects the call, [first] and [second] are its arguments.
 * 18 consumes the receipt [second] through the billing service [first], once its retry comes due. The
 * other calls stay in e_2.unbuilt.kt, out of the build.
 */
class e_2(
    @JvmField val kind: Int,
    @JvmField val first: Any?,
    @JvmField val second: Any?
) : Runnable {

    override fun run() {
        when (this.kind) {
            18 -> (first as BillingServiceBase).consumeReceipt(second as String?)
        }
    }
}
