/*
 * Remembers objects that crashed while the shield is enabled, holding them weakly so entries
 * vanish once the objects are otherwise unreachable; isShielded reports membership.
 */
package app.shield

import com.facebook.appevents.n_2
import com.facebook.g0_2
import consent.ConsentObserver
import java.util.Collections
import java.util.WeakHashMap

object CrashShield {
    @JvmField
    val shieldedObjects: MutableSet<Any> = Collections.newSetFromMap(WeakHashMap<Any, Boolean>())

    @JvmField
    var enabled = false

    @JvmStatic
    fun recordCrash(obj: Any, e: Throwable?) {
        // When disabled, nothing is recorded or reported.
        if (!enabled) {
            return
        }

        shieldedObjects.add(obj)

        if (g0_2.c()) {
            n_2.i(e)
            com.facebook.applinks.b_2.c(e, ConsentObserver.CrashShield).b()
        }
    }

    @JvmStatic
    fun isShielded(obj: Any): Boolean {
        return shieldedObjects.contains(obj)
    }
}
