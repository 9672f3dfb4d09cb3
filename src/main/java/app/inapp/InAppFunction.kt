/*
 * Provides two-argument callbacks chosen by kind. Kind 0 decides whether an in-app may be shown.
 * It reads the optional frequencyLimits array from the in-app JSON and wraps each object entry in
 * a FrequencyLimitAdapter. It then returns the negation of the manager's isLimitReached result for
 * that id. The other kinds fold over coroutine context elements, comparing each with the entry for
 * the same key in owner.l.
 */
package app.inapp

import dh.j1_2
import dh.k1_2
import ih.q_2
import hh.o_2
import json.FrequencyLimitAdapter
import kotlin.coroutines.CoroutineContext
import org.json.JSONArray
import org.json.JSONObject

class InAppFunction(val owner: Any?, val kind: Int) : Function2<Any?, Any?, Any?> {
    /**
     * In the fallback branch, an element that is not the same instance as owner.l's entry for its
     * key makes the result Int.MIN_VALUE. A matching element adds one to the accumulator.
     */
    override fun invoke(p1: Any?, p2: Any?): Any? = when (kind) {
        0 -> ((owner as InAppController)).let { owner ->
            (((p1) as JSONObject)).let { inAppJSON ->
                ((p2) as String).let { inAppId ->
                    val limitsJson = inAppJSON.optJSONArray("frequencyLimits") ?: JSONArray()
                    // Entries that are not objects are skipped. A missing array gives an empty
                    // list, so the manager is called with no limits.
                    val limits = buildList {
                        for (i in 0 until limitsJson.length()) {
                            (limitsJson[i] as? JSONObject)?.let { add(it) }
                        }
                    }.map { FrequencyLimitAdapter(it) }.toMutableList()
                    (owner.frequencyLimitManager.isLimitReached(limits, inAppId)).let { eligible ->
                        !eligible
                    }
                }
            }
        }

        else -> ((owner as o_2)).let { owner ->
            (p1 as Int).let { acc: Int ->
                (p2 as CoroutineContext.Element).let { p2 ->
                    if (p2.key === j1_2.a) (p2 as k1_2?).let { current ->
                        (owner.l[p2.key] as k1_2?).let { parent ->
                            // Climb through scope coroutines until the collector's job or a non-scope job is reached
                            var cp = current
                            // The walk stops at null, at the expected parent, or at the first job
                            // that is not a q_2.
                            while (cp != null && cp !== parent && cp is q_2) cp = cp.getParent()
                            if (cp !== parent) error("Flow invariant is violated:" +"\n\t\tEmission from another coroutine is detected." +"\n\t\tChild of $cp, expected child of $parent." +"\n\t\tFlowCollector is not thread-safe and" +" concurrent emissions are prohibited." +"\n\t\tTo mitigate this restriction please use" +" 'channelFlow' builder instead of 'flow'")
                            // Only the element under key j1_2.a reaches this point. A null parent
                            // leaves the accumulator unchanged; otherwise it counts one match.
                            if (parent !== null) acc.inc() else acc
                        }
                    }
                    else ((owner).l[p2.key]).let { element ->
                        if ((p2) !== (element)) Int.MIN_VALUE else
                            acc.inc()
                    }
                }
            }
        }
    }
}
