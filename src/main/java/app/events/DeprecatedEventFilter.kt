/*
 * Builds a set of fully deprecated event names and a list of per-event deprecated-parameter
 * configs from a settings JSON string, and drops events with deprecated names from caller lists.
 * loadDeprecatedEvents fills the companion's shared collections. filterDeprecatedEvents reads only
 * deprecatedEventNames, and only while enabled is true, so loading must happen first for filtering
 * to have any effect. Both paths return early when CrashShield reports them as shielded, and they
 * pass throwables to CrashShield.recordCrash.
 */
package app.events

import app.shield.CrashShield
import com.facebook.appevents.e_2
import com.facebook.internal.l0_2
import com.facebook.internal.w_2
import com.facebook.internal.z_2
import com.facebook.r_2
import org.json.JSONArray
import org.json.JSONObject

/**
 * Filters deprecated events from event lists.
 *
 * Loads the deprecated events and their deprecated parameters
 * from the fetched settings configuration.
 */
internal class DeprecatedEventFilter {
    @Synchronized
    fun loadDeprecatedEvents() {
        if (CrashShield.isShielded(this)) {
            return
        }

        try {
            val settings: w_2? =
                z_2.k(r_2.b(), false)
            if (settings == null) {
                return
            }

            // A null or empty configuration string returns before the collections are cleared, so
            // previously loaded data stays in place.
            val eventDeprecationConfigs: String? = settings.l
            if (eventDeprecationConfigs.isNullOrEmpty()) {
                return
            }
            // Parsing happens before the clears, so a malformed string throws into the Exception
            // handler and leaves the old collections intact.
            val eventsArray = JSONObject(eventDeprecationConfigs)
            deprecatedEvents.clear()
            deprecatedEventNames.clear()
            val keys: MutableIterator<String> = eventsArray.keys()
            while (keys.hasNext()) {
                val key = keys.next()
                val eventArray: JSONObject? =
                    eventsArray.getJSONObject(key)
                if (eventArray == null) {
                    continue
                }
                // For example,
                // {"old":{"is_deprecated_event":true},"view":{"deprecated_param":["a"]}} puts
                // "old" into deprecatedEventNames and adds a config for "view" with params [a]; a
                // fully deprecated event gets no config entry.
                if (eventArray.optBoolean("is_deprecated_event")) {
                    deprecatedEventNames.add(key)
                    continue
                }

                val deprecateParamsArray: JSONArray? = eventArray.optJSONArray(
                    "deprecated_param"
                )
                var deprecateParams = ArrayList<String>()

                // The config starts with an empty list and is given the converted array only when
                // deprecated_param is present.
                val deprecatedEventConfig = DeprecatedEventConfig(key, deprecateParams)
                if (deprecateParamsArray != null) {
                    deprecateParams = l0_2.g(deprecateParamsArray)
                    deprecatedEventConfig.deprecateParams = deprecateParams
                }

                deprecatedEvents.add(deprecatedEventConfig)
            }
        } catch (e: Exception) {
            // swallow
        } catch (th: Throwable) {
            CrashShield.recordCrash(this, th)
        }
    }

    companion object {
        val instance: DeprecatedEventFilter = DeprecatedEventFilter()

        val deprecatedEvents: ArrayList<DeprecatedEventConfig> =
            ArrayList<DeprecatedEventConfig>()
        val deprecatedEventNames: HashSet<String> = HashSet<String>()

        var enabled: Boolean = false

        @JvmStatic
        fun filterDeprecatedEvents(events: ArrayList<e_2>) {
            if (CrashShield.isShielded(
                    DeprecatedEventFilter::class.java
                )
            ) {
                return
            }

            try {
                if (!enabled) {
                    return
                }

                // Removal goes through the iterator, so the list is changed in place without
                // breaking the iteration.
                val iterator = events.iterator()
                while (iterator.hasNext()) {
                    val event = iterator.next()
                    if (deprecatedEventNames.contains(event.e)) {
                        iterator.remove()
                    }
                }
            } catch (th: Throwable) {
                CrashShield.recordCrash(
                    DeprecatedEventFilter::class.java, th
                )
            }
        }
    }
}
