/*
 * Holds the current user's ID, level, max level, segment and tags, loaded from shared preferences
 * and written back to them, and registers the user ID with a remote service. The init block runs
 * on first access: it resets the levels, migrates legacy keys, reads each stored value, and then
 * writes the values back in normalized form. setUserId changes the ID only locally.
 * setUserIdWithCallback validates the ID, sends it with HttpRequester, reads the XML reply and
 * reports a numeric result through CallbackDispatcher.
 */
package app.cache

import ads.payload.HttpRequester
import android.util.Base64
import app.lazyinit.LazyFactory
import app.persistence.NotificationModule
import kotlin.text.Charsets
import org.json.JSONArray
import org.json.JSONException
import org.w3c.dom.Document
import org.w3c.dom.Element
import java.io.ByteArrayInputStream
import java.io.IOException
import javax.xml.parsers.DocumentBuilderFactory

object UserManager {
    val requestClient = LazyFactory.create({ HttpRequester() })
    /**
     * Being a set, it collapses duplicate tags. It is stored under "pref_user_tags" as Base64 of a
     * JSON array.
     */
    val userTags = HashSet<String?>()
    var maxLevel = -1 // default value
    var userSegment: UserSegment? = null
    @JvmField
    var userId: String? = null
    var userLevel = -1 // default value
    var sessionLevel = -1 // default value
    var prefs: SharedPrefsStore? = null

    init {
        // Resetting these before loading means the "only if unset" checks below always pass on
        // this first run, since the ID is null and the set is empty here too.
        maxLevel = -1 // default value
        userLevel = -1 // default value
        sessionLevel = -1 // default value
        val context = LoggerFactory.getInstance().getContext()
        if (context != null) {
            prefs = SharedPrefsStore(context, "tjcPrefrences")

            val legacyPrefs = context.getSharedPreferences("fiverocks", 0)
            // Legacy keys ui, ul and utags are mapped to the current preference names before
            // anything is read.
            val m = mapOf<String, String>(
                "ui" to "pref_user_id",
                "ul" to "pref_user_level",
                "utags" to "pref_user_tags"
            )
            NotificationModule(prefs!!, legacyPrefs, m, mapOf()).migrate()


            if (maxLevel < 0 && prefs!!.contains("pref_max_level")) {
                maxLevel = prefs!!.getInt("pref_max_level", -1)
            }
            if (userSegment == null && prefs!!.contains("pref_user_segment")) {
                val level: Int = prefs!!.getInt("pref_user_segment", UserSegment.UNKNOWN.value)
                // Stored ints 0, 1 and 2 map to NON_PAYER, PAYER and VIP. Any other number becomes
                // UNKNOWN.
                userSegment = when (level) {
                    0 -> UserSegment.NON_PAYER
                    1 -> UserSegment.PAYER
                    2 -> UserSegment.VIP
                    else -> UserSegment.UNKNOWN
                }
            }
            if (userId.isNullOrEmpty() && prefs!!.contains("pref_user_id")) {
                userId = prefs!!.getString("pref_user_id", null)
            }
            if (prefs!!.contains("pref_user_level")) {
                userLevel = prefs!!.getInt("pref_user_level", -1)
            }
            if (userTags.isEmpty() && prefs!!.contains("pref_user_tags")) {
                val tags: String? = prefs!!.getString("pref_user_tags", null)
                // Tags are kept as Base64 of UTF-8 JSON; for example ["a"] is stored as WyJhIl0=.
                // Bad Base64 removes the key at once. On a JSON error the set stays empty, so the
                // write-back below removes the key as well.
                if (tags != null && !tags.isEmpty()) {
                    try {
                        val bytes = Base64.decode(tags, Base64.NO_WRAP)
                        val tagsString = String(bytes, Charsets.UTF_8)
                        val jsonArray  = JSONArray(tagsString)

                        val list = mutableListOf<String>()
                        for (i in 0 until jsonArray.length()) {
                            val string = jsonArray.getString(i)
                            list.add(string)
                        }
                        userTags.clear()
                        userTags.addAll(list.toSet())
                    } catch (ex: IllegalArgumentException) {
                        prefs!!.remove("pref_user_tags")
                    } catch (ex: IOException) {
                        prefs!!.remove("pref_user_tags")
                    } catch (ex: JSONException) {
                    }
                }
            }

            // Write-back phase. SharedPrefsStore.put takes the value first and the key second. A
            // level below -1 is not written, so -1 itself, meaning unset, is stored.
            val count = maxLevel
            if (count >= -1) prefs?.put(count, "pref_max_level")
            val segment = userSegment
            if (segment != null) {
                // An UNKNOWN segment deletes its key instead of storing its value.
                if (segment == UserSegment.UNKNOWN) {
                    prefs?.remove("pref_user_segment")
                } else {
                    prefs?.put(segment.value, "pref_user_segment")
                }
            }
            val level = userLevel
            if (level >= -1) prefs?.put(level, "pref_user_level")
            val id = userId
            if (!id.isNullOrEmpty()) prefs?.put(userId, "pref_user_id")
            val s = prefs
            // Tags are re-encoded from the set, so duplicates are gone and the order may differ
            // from what was read. An empty set removes the key.
            if (userTags.isNotEmpty()) {
                val array = JSONArray()
                try {
                    for (tag in userTags.toList()) {
                        array.put(tag)
                    }
                } catch (ex: JSONException) {}
                val string = array.toString()
                val tags = Base64.encodeToString(string.toByteArray(Charsets.UTF_8), Base64.NO_WRAP)
                s?.put(tags, "pref_user_tags")
            } else {
                s?.remove("pref_user_tags")
                userTags.clear()
            }
        }
    }

    /**
     * A null ID clears both the field and the stored key. Otherwise the ID is trimmed. If nothing
     * is left, userId becomes the empty string and the stored value stays as it was.
     */
    fun setUserId(tjcUserId: String?) {
        val prefs = this.prefs
        if (tjcUserId == null) {
            userId = null
            if (prefs != null) {
                prefs.remove("pref_user_id")
                return
            }
            return
        }
        userId = tjcUserId.trim()
        if (userId.isNullOrEmpty()) return

        if (prefs != null) prefs.put(userId, "pref_user_id")
    }

    /**
     * Reports through UserIdRunnable with a code: 0 when the ID is longer than 200 characters, 1
     * when it equals the current ID, 4 when it is empty, 2 when the server confirms it and 3 when
     * the server does not. Codes 0, 3 and 4 also clear the ID. An ID of exactly 200 characters
     * passes the length check.
     */
    fun setUserIdWithCallback(tjcUserId: String, listener: NotificationParams?) {
        if (tjcUserId.length > 200) {
            setUserId(null)
            Logger.error("userID cannot exceed 200 characters")
            CallbackDispatcher.post(UserIdRunnable(listener, 0))
            return
        }
        if (tjcUserId.isNotEmpty() && tjcUserId == userId) {
            CallbackDispatcher.post(UserIdRunnable(listener, 1))
            return
        }
        if (tjcUserId.isEmpty()) {
            setUserId(null)
            Logger.error("Failed to set userID")
            CallbackDispatcher.post(UserIdRunnable(listener, 4))
            return
        }
        // The ID is stored locally before the request, and a failed reply below clears it again.
        setUserId(tjcUserId)
        Logger.debug("URL parameters: " + LoggerFactory.getUrlParams())
        Logger.info("Setting userID to $tjcUserId")
        val serviceUrl = LoggerFactory.getInstance().getConfigValue("TJC_OPTION_SERVICE_URL")
        var successful = false
        // The query is built from LoggerFactory's URL parameters and follows the trailing question
        // mark.
        val endpoint = serviceUrl + "set_publisher_user_id?"
        // Creates the shared requester on first use
        requestClient.value
        val response = HttpRequester.performRequest(endpoint, HttpRequester.buildQuery(LoggerFactory.getUrlParams()), null, null, null)

        val body = response.body
        if (body != null) {
            val document: Document? = try {
                val factory = DocumentBuilderFactory.newInstance()
                // Entity expansion is turned off before parsing. A body that fails to parse is
                // logged and counts as failure rather than throwing.
                factory.isExpandEntityReferences = false
                val stream = ByteArrayInputStream(body.toByteArray(Charsets.UTF_8))
                factory.newDocumentBuilder().parse(stream)
            } catch (e: Exception) {
                Logger.debug("buildDocument exception: $e")
                null
            }
            if (document != null) {
                // Only the first Success element counts. Its child node values are joined, trimmed
                // of spaces and control characters, and must equal "true". For example, <Success>
                // true </Success> succeeds, while <Success>True</Success> does not.
                val success = document.getElementsByTagName("Success").item(0) as Element?
                var `val`: String? = null
                if (success != null) {
                    val childNodes = success.childNodes
                    var text = ""
                    for (i in 0 until childNodes.length) {
                        val child = childNodes.item(i)
                        if (child != null) {
                            text = StringBuilder(text).append(child.nodeValue).toString()
                        }
                    }
                    if (text != "") {
                        `val` = text.trim { it <= ' ' }
                    }
                }
                if (`val` != null && `val` == "true") {
                    successful = true
                }
            }
        }
        // If the request failed and the configured service URL changed while it ran, the call
        // repeats against the new URL. The ID is cleared first, so the repeat is not taken for an
        // unchanged ID.
        if (!successful && !serviceUrl.contains(LoggerFactory.getInstance().getConfigValue("TJC_OPTION_SERVICE_URL"))) {
            setUserId(null)
            setUserIdWithCallback(tjcUserId, listener)
            return
        }
        if (successful) {
            Logger.info("Set userID is successful")
            CallbackDispatcher.post(UserIdRunnable(listener, 2))
        } else {
            setUserId(null)
            Logger.error("Failed to set userID")
            CallbackDispatcher.post(UserIdRunnable(listener, 3))
        }
    }
}
