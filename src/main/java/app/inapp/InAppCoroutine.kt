/*
 * Runs one suspending body chosen by kind, casting owner to the type that branch needs. Kind 0
 * awaits the controller's pending timers and then its action timers, passing a message with the
 * owner's tag after each. Kind 3 turns a list into an array for e_2. The other kinds hand off to
 * the owner.
 */
package app.inapp

import androidx.work.impl.workers.ConstraintTrackingWorker
import com.facebook.internal.e0_2
import dh.e_2
import dh.f0_2
import dh.l0_2
import gh.h_2
import gh.x0_2
import hh.n_2
import xb.b_2

class InAppCoroutine(val owner: Any?, val kind: Int) {
    suspend operator fun invoke(scope: f0_2): Any? {
        // If the owner does not match the type its kind expects, the cast throws a
        // ClassCastException.
        return when (kind) {
            // The pending timers are awaited before the action timers, so the two messages always
            // come in that order.
            0 -> ((owner as InAppController)).let { owner ->
                owner.pendingTimers.awaitTimer()
                e0_2.n(owner.tag, "[InAppController]: Cancelled all delayed in-apps")
                owner.actionTimers.awaitTimer()
                e0_2.n(owner.tag, "[InAppController]: Cancelled all in-action in-apps")
                Unit
            }

            1 -> ((owner as ConstraintTrackingWorker)).let { owner ->
                owner.b()
            }

            2 -> ((owner as h_2)).collect(n_2.a)
            3 -> ((owner as List<l0_2>)).let {
                // An empty list returns an empty list right away, so e_2 is never built.
                if (it.isEmpty()) {
                    emptyList<Any?>()
                } else {
                    it.toTypedArray<l0_2?>().let {
                        e_2(it).a()
                    }
                }
            }

            else -> ((owner as b_2)).let { owner ->
                (x0_2.o(owner.d.data) as g1.b_2?).let { bundle ->
                    bundle?.a() ?: emptyMap<Any?, Any?>()
                }
            }
        }
    }
}
