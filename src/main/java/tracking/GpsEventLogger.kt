/*
 * Forwards events whose names contain "gps" to a callback handler, only in sampled processes.
 */
package tracking

import android.content.Context
import android.os.Bundle
import app.callback.MultiCallbackHandler
import random.RandomSource

class GpsEventLogger(context: Context) {
    companion object {
        /**
         * Decided once per class load: a nextDouble of at most 0.0001 enables logging, about one
         * process in ten thousand.
         */
        val gpsLoggingEnabled: Boolean = RandomSource.defaultSource.javaRandom().nextDouble() <= 1.0E-4
    }

    val logger = MultiCallbackHandler(context)

    fun logEvent(bundle: Bundle, event: String) {
        if (gpsLoggingEnabled && event.contains("gps", false)) {
            logger.logEvent(bundle, event)
        }
    }
}
