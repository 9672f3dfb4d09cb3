/*
 * Wraps a single untyped data object with an integer kind, and implements many listener and
 * callback interfaces by casting data to whatever each method needs. The constructor chosen
 * therefore has to match the methods later called on the object, because a mismatched cast throws
 * ClassCastException. Several methods read push-notification parameters from a Bundle: getParam
 * resolves a key, and the typed getters parse its string. The companion holds the rule-matching
 * helpers, which compare a rule's values with an event property's values, plus a lazily created
 * shared instance.
 */
package bf

import android.content.Context
import android.content.pm.PackageManager
import android.content.res.Resources
import android.graphics.Color
import android.os.Bundle
import android.os.RemoteException
import android.text.TextUtils
import android.util.Log
import android.view.View
import android.widget.EditText
import androidx.coordinatorlayout.widget.CoordinatorLayout
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingResult
import com.android.installreferrer.api.InstallReferrerClient
import com.android.installreferrer.api.InstallReferrerStateListener
import com.android.installreferrer.api.ReferrerDetails
import com.clevertap.android.sdk.CleverTapInstanceConfig
import com.google.android.gms.common.internal.Preconditions
import com.google.android.gms.tasks.Continuation
import com.google.android.gms.tasks.OnCompleteListener
import com.google.android.gms.tasks.Task
import com.tapjoy.TJSetUserIDListener
import java.io.UnsupportedEncodingException
import java.net.URLEncoder
import java.util.Arrays
import java.util.Locale
import java.util.MissingFormatArgumentException
import java.util.Objects
import java.util.WeakHashMap
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicReference
import ka.q1_2
import billing.BillingClientConnection
import billing.ReconnectTask
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import s0.u1_2

class n_2(
    var data: Any?,
    val kind: Int
) : v8.b_2, OnCompleteListener<Any?>, TJSetUserIDListener, com.facebook.FacebookCallback,
    InstallReferrerStateListener, c1.d_2, s0.x_2,
    BillingClientStateListener, Continuation<Any?, Any?>, id.b_2, la.g_2, ke.c_2, lb.a_2 {

    // The first parameter only selects this overload; data stays null.
    constructor(marker: Char, kind: Int) : this(null, kind)

    // The first parameter only selects this overload; data is created from the kind.
    constructor(marker: Byte, kind: Int) : this(initialData(kind), kind)

    /**
     * Kind 22 holds i6.d_2 built from the value; no method shown switches on that kind.
     */
    constructor(value: Int) : this(i6.d_2(value), 22)

    constructor(localDataStore: cf.y0_2) : this(localDataStore, 23)

    constructor(storeRegistry: r5.e_2, logTag: String) : this(storeRegistry, 15)

    constructor(client: InstallReferrerClient, callback: tc.b_2?) : this(client, 11)

    constructor(produceNewData: Function1<*, *>) : this(produceNewData, 13)

    /**
     * Copies the Bundle, so later changes to the caller's Bundle do not reach getParam or
     * getFilteredData; a null argument throws NullPointerException with the message "data".
     */
    constructor(bundle: Bundle?) : this(Bundle(bundle ?: throw NullPointerException("data")), 12)

    constructor(editText: EditText) : this(i6.c_2(editText), 24)

    /**
     * Chooses by kind: 25 chains a new kind-28 instance into la.f_2 and ka.v_2, 26 reads the app's
     * manifest metadata, and every other kind delegates to data as la.g_2.
     */
    override fun a(): Any? = when (kind) {
        25 -> {
            val userLogic = data as t2.j
            val resolver = n_2(userLogic, 28)
            val gate = la.f_2(resolver)
            ka.v_2(gate)
        }
        26 -> {
            val ctx = ((data as t2.j).b as q1_2).a
            try {
                // GET_META_DATA is needed for metaData to be filled; an unknown package yields null.
                val ai = ctx.packageManager.getApplicationInfo(ctx.packageName, PackageManager.GET_META_DATA)
                // A missing metaData bundle or a missing "local_testing_dir" entry both yield
                // null.
                ai.metaData?.getString("local_testing_dir")
            } catch (e: PackageManager.NameNotFoundException) {
                null
            }
        }
        else -> (data as la.g_2).a()
    }

    /**
     * Passes the chain to the wrapped handler, then turns two 401 bodies into typed auth
     * exceptions. Any other response, including other 401s, is returned unchanged.
     */
    override fun b(chain: d3.c_2): ke.d_2 {
        val res = (data as i.v_2).b(chain)
        // Matching on the body text ignores case, so "Missing User Auth Token" also maps to
        // AUTH_TOKEN_NOT_PROVIDED.
        if (res.a == 401 && !m7.i_2.p(res.b)) {
            when {
                "missing user auth token".equals(res.b, ignoreCase = true) ->
                    throw le.b_2.a(null, le.c_2.AUTH_TOKEN_NOT_PROVIDED, null)
                "invalid user auth token".equals(res.b, ignoreCase = true) ->
                    throw le.b_2.a(null, le.c_2.INVALID_AUTH_TOKEN, null)
            }
        }
        return res
    }

    /**
     * Appends one "key=value" pair to the string list in data, URL-encoding only the value; for
     * example ("q", "a b") adds "q=a+b". The key is inserted as given.
     */
    @Throws(UnsupportedEncodingException::class)
    override fun c(key: String, value: String): Unit {
        @Suppress("UNCHECKED_CAST")
        val list = data as ArrayList<String>
        val encoded = URLEncoder.encode(value, "UTF-8")
        // Locale.US keeps the formatting independent of the device locale.
        list.add(String.format(java.util.Locale.US, "%s=%s", key, encoded))
    }

    override fun d(params: Bundle): Unit {
        (data as bb.c_2).a("clx", "_ae", params)
    }

    /**
     * Returns a String for hash[start, start+length) from a one-entry-per-bucket cache: a hit with
     * the same characters reuses the stored instance, and any mismatch or empty bucket stores a
     * new String. Different texts that share a bucket overwrite each other.
     */
    fun internChars(hash: CharArray, start: Int, length: Int): String {
        @Suppress("UNCHECKED_CAST")
        val cache = data as Array<String?>
        var h = 0
        for (i in start until start + length) {
            // Polynomial hash over the chars; for "ab" this gives 97*31+98 = 3105.
            h = 31 * h + hash[i].code
        }
        h = h xor (h ushr 12) xor (h ushr 20)
        // Continuing "ab": 3105 is unchanged by the shifts of 12 and 20, then (3105>>>7)=24 xor
        // (3105>>>4)=194 xor 3105 gives 3323.
        val index = (h ushr 7) xor (h ushr 4) xor h
        // The mask only spreads over every slot when the array size is a power of two, as with the
        // 512 slots from kind 8; for "ab" the bucket is 3323 and 511, which is 251.
        val bucket = cache.size - 1 and index
        val existing = cache[bucket]
        // A length mismatch skips the char loop and falls through to replacing the entry.
        if (existing != null && existing.length == length) {
            for (i in 0 until length) {
                if (hash[start + i] != existing[i]) {
                    val fresh = String(hash, start, length)
                    cache[bucket] = fresh
                    return fresh
                }
            }
            return existing
        }
        val fresh = String(hash, start, length)
        cache[bucket] = fresh
        return fresh
    }

    /**
     * Applies new window insets to the CoordinatorLayout held in data; equal insets return early,
     * without any state change or layout request.
     */
    override fun f(view: View?, insets: u1_2?): u1_2? {
        val compat = insets!!.a
        val screenReaders = data as CoordinatorLayout
        if (!Objects.equals(screenReaders.n, insets)) {
            screenReaders.n = insets
            val hasTopInset = insets.d() > 0
            screenReaders.o = hasTopInset
            // The view draws only when there is a top inset or a background, so
            // setWillNotDraw(true) lets the framework skip onDraw otherwise.
            screenReaders.setWillNotDraw(!hasTopInset && screenReaders.background == null)
            if (!compat.m()) {
                var childIndex = 0
                val childCount = screenReaders.childCount
                while (childIndex < childCount) {
                    val child = screenReaders.getChildAt(childIndex)
                    // static read kept for its class initialization
                    s0.t0_2.a
                    if (child.fitsSystemWindows) {
                        val lp = child.layoutParams as e0.d_2
                        if (lp.a != null && compat.m()) {
                            break
                        }
                    }
                    childIndex++
                }
            }
            // Requests layout whenever the insets changed, so children are measured again against
            // the new insets.
            screenReaders.requestLayout()
        }
        return insets
    }

    /**
     * Kind 1 returns the package name of the provided Context; any other kind treats data as
     * id.c_2 and passes its b field to gd.l0_2.a.
     */
    override fun get(): Any? = when (kind) {
        1 -> {
            val packageName = ((data as fg.a_2).get() as Context).packageName
            packageName ?: throw NullPointerException("Cannot return null from a non-@Nullable @Provides method")
        }
        else -> {
            val installer = (data as id.c_2).b
            val storage = installer as xa.g_2
            gd.l0_2.a(storage)
        }
    }

    /**
     * True for "1" or any casing of "true"; a missing key gives null, and parseBoolean(null) is
     * false.
     */
    fun getBoolean(key: String): Boolean {
        val raw = getParam(key)
        return "1" == raw || java.lang.Boolean.parseBoolean(raw)
    }

    /**
     * A missing or empty value gives null without logging; only a non-numeric value is logged,
     * with the "gcm.n." prefix removed from the key.
     */
    fun getInteger(key: String): Int? {
        val raw = getParam(key)
        if (TextUtils.isEmpty(raw)) return null
        return try {
            raw!!.toInt()
        } catch (e: NumberFormatException) {
            Log.w("NotificationParams", "Couldn't parse value of " + stripPrefix(key) + "(" + raw + ") into an int")
            null
        }
    }

    /**
     * Returns null for an absent key as well as for malformed JSON, so callers cannot tell the two
     * apart.
     */
    fun getJsonArray(key: String): JSONArray? {
        val raw = getParam(key)
        if (TextUtils.isEmpty(raw)) return null
        return try {
            JSONArray(raw)
        } catch (e: JSONException) {
            Log.w("NotificationParams", "Malformed JSON for key " + stripPrefix(key) + ": " + raw + ", falling back to default")
            null
        }
    }
    /**
     * Forwards an FCM token result: on success the token string goes to b6.i_2.k, on failure null
     * does, so that receiver is called once for each completed task either way.
     */
    override fun onComplete(task: Task<Any?>): Unit {
        val writer = data as d3.s_2
        if (task.isSuccessful) {
            val token = task.result as String?
            (writer.b as CleverTapInstanceConfig).e("PushProvider", "FCMFCM token using googleservices.json - " + token)
            (writer.d as b6.i_2).k(token)
        } else {
            (writer.b as CleverTapInstanceConfig).f("FCMFCM token using googleservices.json failed", task.exception)
            (writer.d as b6.i_2).k(null)
        }
    }

    override fun onInstallReferrerServiceDisconnected() {}

    /**
     * Handles the install-referrer connection result: 0 (OK) reads the referrer, 2 (feature not
     * supported) only marks the referrer as updated, and other codes store nothing. The connection
     * is ended in each case except a RemoteException on reading the referrer, which returns first.
     */
    override fun onInstallReferrerSetupFinished(responseCode: Int): Unit {
        val client = data as InstallReferrerClient
        // When f8.a_2.b(this) holds, the callback does nothing at all, not even endConnection.
        if (f8.a_2.b(this)) return
        try {
            when (responseCode) {
                0 -> {
                    val details: ReferrerDetails = try {
                        client.installReferrer
                    } catch (e: RemoteException) {
                        return
                    }
                    val referrerUrl = details.installReferrer
                    // The referrer URL is saved only when it contains "fb" or "facebook",
                    // case-sensitive.
                    if (referrerUrl != null &&
                        (referrerUrl.contains("fb", false) ||
                            referrerUrl.contains("facebook", false))
                    ) {
                        // static read kept for its class initialization
                        com.facebook.appevents.k.c
                        com.facebook.r_2.a().getSharedPreferences("com.facebook.sdk.appEventPreferences", 0).edit().putString("install_referrer", referrerUrl).apply()
                    }
                    // The updated flag is set whether or not the referrer URL was saved.
                    com.facebook.r_2.a().getSharedPreferences("com.facebook.sdk.appEventPreferences", 0).edit().putBoolean("is_referrer_updated", true).apply()
                }
                2 -> {
                    com.facebook.r_2.a().getSharedPreferences("com.facebook.sdk.appEventPreferences", 0).edit().putBoolean("is_referrer_updated", true).apply()
                }
            }
            // Failures while closing the client are swallowed so they do not reach the outer
            // handler.
            try {
                client.endConnection()
            } catch (e: Exception) {
                // ignored
            }
        } catch (t: Throwable) {
            // Any other Throwable is handed to f8.a_2.a rather than propagated to the caller.
            f8.a_2.a(this, t)
        }
    }

    override fun onSetUserIDFailure(errorCode: Int, errorMessage: String?): Unit {
        (data as w7.f_2).onConnectWarning(errorCode, errorMessage)
    }

    override fun onSetUserIDSuccess(): Unit {
        (data as w7.f_2).onConnectSuccess()
    }

    /**
     * Needs exactly three JSON entries: a color string, then two ints read with optInt, which
     * gives 0 for a missing or non-numeric entry. An unparsable color throws
     * IllegalArgumentException and, like a wrong length, ends in a logged null.
     */
    fun getLightSettings(): IntArray? {
        val parsed = getJsonArray("gcm.n.light_settings") ?: return null
        return try {
            val result = IntArray(3)
            if (parsed.length() != 3) {
                throw JSONException("lightSettings don't have all three fields")
            }
            val color = Color.parseColor(parsed.optString(0))
            if (color == -16777216) {
                throw IllegalArgumentException("Transparent color is invalid")
            }
            result[0] = color
            result[1] = parsed.optInt(1)
            result[2] = parsed.optInt(2)
            result
        } catch (e: JSONException) {
            Log.w("NotificationParams", "LightSettings is invalid: " + parsed + ". Skipping setting LightSettings")
            null
        } catch (e: IllegalArgumentException) {
            Log.w("NotificationParams", "LightSettings is invalid: " + parsed + ". " + e.message + ". Skipping setting LightSettings")
            null
        }
    }

    /**
     * Each element becomes its string form; for example [1,"x"] gives ["1","x"], for use as format
     * arguments.
     */
    fun getLocalizationArgs(prefix: String): Array<out Any?>? {
        val parsed = getJsonArray(prefix + "_loc_args") ?: return null
        val count = parsed.length()
        val args = arrayOfNulls<String>(count)
        var i = 0
        while (i < count) {
            args[i] = parsed.optString(i)
            i++
        }
        return args
    }

    fun getLocalizationKey(prefix: String): String? =
        getParam(prefix + "_loc_key")

    fun getEventTime(): Long? {
        val raw = getParam("gcm.n.event_time")
        if (TextUtils.isEmpty(raw)) return null
        return try {
            java.lang.Long.parseLong(raw)
        } catch (e: NumberFormatException) {
            Log.w("NotificationParams", "Couldn't parse value of " + stripPrefix("gcm.n.event_time") + "(" + raw + ") into a long")
            null
        }
    }

    /**
     * A literal value under baseKey wins. Otherwise the "_loc_key" value names a string resource
     * in packageName, and that resource is formatted with the "_loc_args" values when they are
     * present. An unknown resource or a format argument it lacks returns null.
     */
    fun getLocalizedMessage(packageName: String, resources: Resources, baseKey: String): String? {
        val direct = getParam(baseKey)
        if (!TextUtils.isEmpty(direct)) return direct
        val key = getLocalizationKey(baseKey)
        if (TextUtils.isEmpty(key)) return null
        val resId = resources.getIdentifier(key, "string", packageName)
        if (resId == 0) {
            Log.w("NotificationParams", stripPrefix(baseKey + "_loc_key") + " resource not found: " + baseKey + " Default value will be used.")
            return null
        }
        // With no "_loc_args" array the resource text is returned unformatted.
        val args = getLocalizationArgs(baseKey) ?: return resources.getString(resId)
        return try {
            resources.getString(resId, *args)
        } catch (e: MissingFormatArgumentException) {
            Log.w("NotificationParams", "Missing format argument for " + stripPrefix(baseKey) + ": " + Arrays.toString(args) + " Default value will be used.", e)
            null
        }
    }

    /**
     * A failed task still yields a result: seed.u receives "NO_RECAPTCHA" instead of a token.
     * checkNotNull throws if the failed task has no exception.
     */
    override fun then(completed: Task<Any?>): Any? {
        val seed = data as l7.c_2
        if (!completed.isSuccessful) {
            Log.e("RecaptchaCallWrapper", "Failed to get Recaptcha token, error - " + Preconditions.checkNotNull(completed.exception).message + "\n\n Failing open with a fake token.")
            return seed.u("NO_RECAPTCHA")
        }
        return seed.u(completed.result as String?)
    }

    /**
     * Reads the "inApp" value through core.a and decrypts it with core.b, keeping only the
     * JSONObject elements. The result is cached in core.d, so later calls return it without
     * reading storage again.
     */
    @Suppress("UNCHECKED_CAST")
    fun getInAppMessages(): List<JSONObject> {
        // A null core returns an empty list and caches nothing.
        val core = (data as r5.e_2).a ?: return emptyList()
        val cached = core.d
        if (cached != null) return cached as List<JSONObject>
        val stored = core.a.o("inApp", "")
        val list =
            if (stored != null && !stored.isBlank()) {
                try {
                    val decrypted = (core.b as v4.f_2).a(stored)
                    val array = JSONArray(decrypted)
                    val accumulator = ArrayList<JSONObject>()
                    var i = 0
                    val limit = array.length()
                    while (i < limit) {
                        val element = array.get(i)
                        if (element is JSONObject) accumulator.add(element)
                        i++
                    }
                    accumulator
                } catch (e: Exception) {
                    // Any decryption or parse failure caches an empty list, so later calls do not
                    // retry until core.d is reset.
                    val empty = emptyList<JSONObject>()
                    core.d = empty
                    return empty
                }
            } else {
                emptyList()
            }
        core.d = list
        return list
    }

    /**
     * Looks up key in the Bundle; if it is absent and starts with "gcm.n.", the
     * "gcm.notification." form is used when present. For example, "gcm.n.event_time" falls back to
     * "gcm.notification.event_time". A key missing in both forms gives null.
     */
    fun getParam(key: String): String? {
        val bundle = data as Bundle
        var targetKey = key
        if (!bundle.containsKey(targetKey) && targetKey.startsWith("gcm.n.")) {
            val alternateKey = if (!targetKey.startsWith("gcm.n.")) targetKey else targetKey.replace("gcm.n.", "gcm.notification.")
            if (bundle.containsKey(alternateKey)) {
                targetKey = alternateKey
            }
        }
        return bundle.getString(targetKey)
    }

    /**
     * At least two entries are required; optLong turns a non-numeric entry into 0 instead of
     * failing.
     */
    fun getVibrateTimings(): LongArray? {
        val parsed = getJsonArray("gcm.n.vibrate_timings") ?: return null
        return try {
            if (parsed.length() <= 1) {
                throw JSONException("vibrateTimings have invalid length")
            }
            val timings = LongArray(parsed.length())
            var i = 0
            val limit = timings.size
            while (i < limit) {
                timings[i] = parsed.optLong(i)
                i++
            }
            timings
        } catch (e: JSONException) {
            Log.w("NotificationParams", "User defined vibrateTimings is invalid: " + parsed + ". Skipping setting vibrateTimings.")
            null
        } catch (e: NumberFormatException) {
            Log.w("NotificationParams", "User defined vibrateTimings is invalid: " + parsed + ". Skipping setting vibrateTimings.")
            null
        }
    }

    /**
     * Keeps only the "from" key and keys starting with "google.c.a.". Removing from the copy while
     * iterating the original's key set avoids changing the set being iterated.
     */
    fun getFilteredData(): Bundle {
        val central = data as Bundle
        val copy = Bundle(central)
        for (key in central.keySet()) {
            if (!key.startsWith("google.c.a.") && key != "from") {
                copy.remove(key)
            }
        }
        return copy
    }

    companion object {
        @JvmField
        var instance: n_2? = null

        @JvmField
        var defaultInstance: n_2? = null

        /**
         * Used by the Byte constructor: kinds 2, 3, 5 and 8 get the holders shown, and every other
         * kind gets a WeakHashMap.
         */
        private fun initialData(kind: Int): Any? = when (kind) {
            2 -> AtomicReference<Any?>()
            3 -> ConcurrentHashMap<Any?, Any?>()
            5 -> AtomicInteger()
            // 512 is a power of two, as the bucket mask in internChars needs.
            8 -> arrayOfNulls<String>(512)
            else -> WeakHashMap<Any?, Any?>()
        }

        @JvmStatic
        fun getInstance(): n_2 = instance ?: synchronized(n_2::class.java) {
            // The shared instance is built with kind 0, so its data is a WeakHashMap.
            instance ?: n_2(0.toByte(), 0).also { instance = it }
        }

        @JvmStatic
        fun matchesNumeric(rule: j5.n_2, eventProperty: j5.n_2, lessThan: Boolean): Boolean {
            val eventNumeric = eventProperty.f?.toDouble()
                ?: eventProperty.c?.toDoubleOrNull()
                ?: return false

            rule.b?.firstOrNull()?.let { first ->
                val ruleNumeric = when (first) {
                    is Number -> first.toDouble()
                    is String -> first.toDoubleOrNull()
                    else -> null
                }
                if (ruleNumeric != null) {
                    return if (lessThan) eventNumeric < ruleNumeric else eventNumeric > ruleNumeric
                }
            }

            val singleNumeric = rule.f?.toDouble()
                ?: rule.c?.toDoubleOrNull()
                ?: return false
            return if (lessThan) eventNumeric < singleNumeric else eventNumeric > singleNumeric
        }

        @JvmStatic
        fun matchesContains(rule: j5.n_2, eventProperty: j5.n_2): Boolean {
            val pattern = rule.d
            val expectedValue = rule.c
            val actualValue = eventProperty.c
            val actualValues = eventProperty.e
            val haystack = eventProperty.d

            if (actualValue != null && expectedValue != null) {
                return haystack!!.contains(pattern!!, false)
            }

            val expectedValues = rule.e
            if (rule.a() && eventProperty.c != null) {
                // True when any string in the rule list is a substring of the event's d value.
                return expectedValues!!.asSequence().filterNotNull().filterIsInstance<String>()
                    .any { haystack!!.contains(it, false) }
            }

            if (rule.a() && eventProperty.a()) {
                val targetValues = actualValues!!.filterIsInstance<String>().toSet()
                val candidateValues = expectedValues!!.filterIsInstance<String>()
                if (candidateValues.isEmpty()) return false
                // True when the two lists share at least one string; an empty rule list gives
                // false.
                return candidateValues.any { it in targetValues }
            }

            if (eventProperty.a() && expectedValue != null) {
                val earlier = actualValues!!.filterIsInstance<String>().toSet()
                return pattern in earlier
            }

            return false
        }

        @JvmStatic
        fun containsValue(expected: Any?, actualValues: ArrayList<*>): Boolean =
            when (expected) {
                is String -> {
                    val lower = expected.trim().lowercase(Locale.ROOT)
                    actualValues.any { it == lower } ||
                        actualValues.asSequence().filterIsInstance<Number>().any { value ->
                            val probe = expected.trim().lowercase(Locale.ROOT)
                            val numeric = probe.toDoubleOrNull()
                            numeric != null && value.toDouble() == numeric
                        }
                }
                is Number -> {
                    val numeric = expected.toDouble()
                    actualValues.asSequence().filterIsInstance<Number>().any { it.toDouble() == numeric } ||
                        actualValues.asSequence().filterIsInstance<String>().any { value ->
                            val strValue = value.trim().lowercase(Locale.ROOT)
                            val parsed = strValue.toDoubleOrNull()
                            parsed != null && parsed == numeric
                        }
                }
                is Boolean -> actualValues.any { it == expected.toString() }
                else -> false
            }

        @JvmStatic
        fun matchesOperator(operator: j5.m_2, rule: j5.n_2, eventProperty: j5.n_2): Boolean {
            if (eventProperty.a == null) {
                return operator == j5.m_2.NotSet
            }
            // Branches follow the declaration order of the operator constants.
            return when (operator.ordinal) {
                0 -> matchesNumeric(rule, eventProperty, false)
                1 -> matchesEquals(rule, eventProperty)
                2 -> matchesNumeric(rule, eventProperty, true)
                3 -> matchesContains(rule, eventProperty)
                // Inclusive range: the first two entries of rule.b are the lower and upper bounds.
                // For example, bounds [10, "20"] with event c "15" gives 10 <= 15 <= 20, which is
                // true. Fewer than two entries, a non-numeric bound, or a non-numeric event value
                // gives false.
                4 -> {
                    val ruleNumbers = rule.b ?: return false
                    if (ruleNumbers.size < 2) return false
                    val bounds = ruleNumbers.take(2).map { value ->
                        when (value) {
                            is Number -> value.toDouble()
                            is String -> value.toDoubleOrNull()
                            else -> null
                        }
                    }
                    if (bounds.any { it == null }) return false
                    val eventValue = eventProperty.f?.toDouble()
                        ?: eventProperty.c?.toDoubleOrNull()
                        ?: return false
                    val lower = bounds[0]!!
                    val upper = bounds[1]!!
                    eventValue >= lower && eventValue <= upper
                }
                5 -> !matchesEquals(rule, eventProperty)
                6 -> true
                7 -> false
                8 -> !matchesContains(rule, eventProperty)
                else -> throw NoWhenBranchMatchedException()
            }
        }

        @JvmStatic
        fun matchesEquals(rule: j5.n_2, eventProperty: j5.n_2): Boolean {
            val expectedValue = rule.d
            val expectedNumeric = rule.f
            val expectedValues = rule.e
            val actualValue = eventProperty.d
            val actualNumeric = eventProperty.f
            val actualValues = eventProperty.e

            if (rule.a() && eventProperty.a()) {
                return expectedValues!!.toHashSet() == actualValues!!.toHashSet()
            }
            if (eventProperty.a()) {
                return containsValue(rule.a, actualValues!!)
            }
            if (rule.a()) {
                return containsValue(eventProperty.a, expectedValues!!)
            }

            if (expectedNumeric != null) {
                val rhs = actualNumeric?.toDouble()
                    ?: actualValue?.toDoubleOrNull()
                    ?: return false
                // Numeric comparison, so a rule f of 5 equals an event c of "5.0".
                return expectedNumeric.toDouble() == rhs
            }

            if (actualNumeric != null) {
                val baseline = expectedValue?.toDoubleOrNull() ?: return false
                return actualNumeric.toDouble() == baseline
            }

            if (eventProperty.c != null) {
                return expectedValue == actualValue
            }

            return false
        }

        @JvmStatic
        fun hasNotificationFlag(bundle: Bundle): Boolean =
            "1" == bundle.getString("gcm.n.e") ||
                "1" == bundle.getString("gcm.n.e".replace("gcm.n.", "gcm.notification."))

        @JvmStatic
        fun stripPrefix(key: String): String =
            if (key.startsWith("gcm.n.")) key.substring(6) else key
    }

    /**
     * Applies the function stored by the Function1 constructor to the given value and returns its
     * result.
     */
    @Suppress("UNCHECKED_CAST")
    override fun a(value: c1.c_2): Any? =
        (data as Function1<c1.c_2, Any?>).invoke(value)
}
