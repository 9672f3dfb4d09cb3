/*
 * Routes many unrelated callbacks through one object: each constructor picks an integer type and
 * fills owner and payload, and every method casts those two fields back to what its variant
 * expects. The variants cover a per-key serializer cache, Tapjoy placement events forwarded to a
 * core placement, asset pack session updates read from a Bundle, JSON and row formatting in
 * toString, Task completion handling, CleverTap tracker dispatch and identity checks, campaign
 * limit checks, marker file creation, typeface results and stopping work. No state is shared
 * between instances. A method only works on a handler built by its own variant's constructor,
 * because on any other the casts throw ClassCastException.
 */
package app.persistence

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.util.Log

import androidx.work.impl.WorkDatabase_Impl

import com.clevertap.android.sdk.CleverTapInstanceConfig
import com.google.android.gms.internal.firebase_auth_api.zzaer
import com.google.android.gms.tasks.OnCompleteListener
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.TaskCompletionSource
import com.google.firebase.auth.internal.GenericIdpActivity
import com.tapjoy.TJPlacement
import com.tapjoy.TJPlacementRequestListener

import app.persistence.b_2
import app.persistence.f_2
import app.persistence.s_2

import gd.b0_2
import gd.d1

import java.io.File
import java.io.IOException
import java.util.ArrayList
import java.util.Arrays
import java.util.Calendar
import java.util.Collections
import java.util.Date
import java.util.HashMap
import java.util.LinkedHashMap
import java.util.Locale
import java.util.concurrent.TimeUnit

import ka.h0_2
import ka.i0
import ka.n0
import ka.o0_2
import ka.p0_2
import ka.q0_2
import ka.r0_2
import ka.r1_2
import ka.s0_2

import org.json.JSONArray
import org.json.JSONObject

import qb.t1_2

import sh.l0_2
import sh.t0_2
import sh.y0_2
import sh.z0_2

import t4.f0_2

/**
 * Callback object whose behaviour depends on [type]; [owner] and [payload] hold
 * the two values each variant works with.
 */
class TaskHandler(@JvmField val type: Int, @JvmField var owner: Any?, @JvmField var payload: Any?) :
    TJPlacementRequestListener, OnCompleteListener<Any>, id.b_2, r0_2, z0_2,
    u5.b_2 {

    /**
     * Only types 10 and 16 get starting values: 10 gets an empty HashMap as owner, and 16 gets two
     * separate plain objects. Every other type leaves both fields null.
     */
    constructor(type: Int) : this(type, null, null) {
        when (type) {
            10 -> {
                owner = HashMap<Any?, Any?>()
                payload = null
            }
            16 -> {
                owner = Any()
                payload = Any()
            }
        }
    }

    //region SerializerCache
    constructor(compute: Function2<zg.c_2, List<zg.p_2>, oh.c_2?>) : this(15, compute, sh.r_2())

    /**
     * Two-level cache: payload maps t1_2.j(key) to a reference whose entry is created on first
     * use, and inside that entry the list of wrapped types selects the cached result. The compute
     * function in owner runs at most once per distinct type list for each entry.
     */
    @Suppress("UNCHECKED_CAST")
    override fun b(key: zg.c_2, types: ArrayList<zg.p_2>): Any? {
        // The lookup key is t1_2.j(key), not key itself, so keys that give the same t1_2.j value
        // share one entry.
        val reference = (payload as sh.r_2).get(t1_2.j(key)) as t0_2
        // If the reference is still empty, a new sh.q_2 is installed, and the entry used is
        // whatever that call returns.
        val entry = (reference.a.get() ?: reference.a(sh.q_2())) as y0_2
        // Each type is wrapped in l0_2 and the resulting list becomes the key inside the entry, so
        // the raw types list is not the map key.
        val wrappedTypes = types.map { l0_2(it) }
        val cached = entry.a.getOrPut(wrappedTypes) {
            // A Throwable from the compute function is caught and the result of t1_2.e is stored
            // in its place, so a failing computation is cached like a success and is not run again
            // for the same types.
            val value: Any? = try {
                (owner as Function2<zg.c_2, List<zg.p_2>, oh.c_2?>).invoke(key, types)
            } catch (e: Throwable) {
                t1_2.e(e)
            }
            gg.r_2(value)
        }
        // The stored value is always a gg.r_2, and the caller gets its field a, which holds either
        // the computed result or the caught-error value.
        return (cached as gg.r_2).a
    }
    //endregion

    //region WorkDatabase
    constructor(database: WorkDatabase_Impl) : this(0, database, b_2(database, 3))
    //endregion

    //region TJPlacement
    constructor(corePlacement: bf.f_2, placement: TJPlacement) : this(1, placement, corePlacement)

    /**
     * A successful request passes the TJPlacement held in owner to the core placement.
     */
    override fun onPlacementRequestSuccess() {
        val p = payload as bf.f_2
        p.c(owner as TJPlacement)
    }

    override fun onContentReady() {
        val l = payload as bf.f_2
        l.b()
    }

    override fun onContentRequestFailure(error: bf.j) {
        (payload as bf.f_2).d(owner as TJPlacement, error)
    }

    /**
     * The placement data is stored and m is set before c runs, so code reached from c sees the new
     * data and the flag.
     */
    override fun onContentRequestSuccess(placementData: bf.o_2) {
        val corePlacement = payload as bf.f_2
        corePlacement.c = placementData
        corePlacement.m = true
        corePlacement.c(corePlacement.a("REQUEST"))
    }

    /**
     * Does nothing if no placement data was stored earlier by onContentRequestSuccess.
     */
    override fun onCachingCompleted() {
        val corePlacement = payload as bf.f_2
        corePlacement.c?.let { placementData ->
            val adUnit = corePlacement.j
            var preRendered = false
            // Pre-renders only when all four hold: the ad unit's g flag is off, the data's h flag
            // is on, the shared counter bf.p_2.c is below the limit bf.p_2.e, and bf.l0_2.f().g()
            // is false. Otherwise the ad unit's listener is told at once that content is ready.
            if (!adUnit.g && placementData.h && bf.p_2.c < bf.p_2.e && !bf.l0_2.f().g()) {
                bf.p0_2.d("Pre-rendering ad unit for placement: " + placementData.e)
                bf.p_2.c += 1
                // Keeps the counter from going past the limit. With c = 2 and e = 3, c becomes 3
                // and stays 3.
                if (bf.p_2.c > bf.p_2.e) bf.p_2.c = bf.p_2.e
                adUnit.g = false
                bf.q0_2.c(ae.c_2(adUnit, corePlacement.b, placementData, true))
                preRendered = true
            } else {
                adUnit.a?.onContentReady()
            }
            // Records on the placement data whether pre-rendering was started.
            placementData.m = preRendered
        }
    }
    //endregion

    //region SessionObserver
    override fun a(): Any {
        // Applies one session update Bundle to the store and returns true. It returns false only
        // when session_id is missing or 0, because getInt gives 0 for an absent key.
        val store = owner as s0_2
        val bundle = payload as Bundle
        val sessionId = bundle.getInt("session_id")
        if (sessionId == 0) return false
        // A known session id is an update to existing state; an unknown one creates a new session
        // from the bundle.
        if (store.c.containsKey(sessionId)) {
            val sessionState = store.a(sessionId).c
            val packName = sessionState.a
            val state = bundle.getInt(f_2.a("status", packName))
            val status = sessionState.d
            // When i0.f reports that the stored status and the incoming one make this update
            // stale, the store repeats the action for the stored status: 4 calls b, 5 calls a and
            // 6 calls e with the pack name, and any other stored status does nothing.
            if (i0.f(status, state)) {
                s0_2.f.a("Found stale update for session %s with status %d.", sessionId, status)
                when {
                    sessionState.d == 4 -> (store.e.a() as r1_2).b(sessionId, packName)
                    sessionState.d == 5 -> (store.e.a() as r1_2).a(sessionId)
                    sessionState.d == 6 -> (store.e.a() as r1_2).e(Arrays.asList(packName))
                }
            } else {
                // The new status is saved before it is checked, so statuses 4, 5 and 6 are stored
                // as well.
                sessionState.d = state
                if (state != 5 && state != 6 && state != 4) {
                    for (slice in sessionState.f) {
                        slice as q0_2
                        val chunkIntents = bundle.getParcelableArrayList<Intent>(
                            f_2.d(
                                "chunk_intents",
                                packName,
                                slice.a
                            )
                        )
                        if (chunkIntents != null) {
                            for (k in 0 until chunkIntents.size) {
                                // A chunk is marked only when its intent exists and carries a data
                                // URI, and marks are never cleared here. Index k is used directly
                                // on slice.d, so slice.d needs at least as many entries as the
                                // intent list.
                                if (chunkIntents.get(k) != null && (chunkIntents.get(k) as Intent).getData() != null) {
                                    (slice.d.get(k) as n0).a = true
                                }
                            }
                        }
                    }
                } else {
                    // For status 4, 5 or 6 the store gets a q_2 built from the session id and 4,
                    // and then store.b is called with the pack name.
                    store.b(com.facebook.appevents.q_2(sessionId, 4, store))
                    store.b.a(packName)
                }
            }
        } else {
            val packNames = bundle.getStringArrayList("pack_names")
            // A new session must name at least one pack, otherwise h0_2 is thrown. Only the first
            // pack name is used.
            if (packNames.isNullOrEmpty()) {
                throw h0_2("Session without pack received.")
            }

            val packName = packNames.get(0)
            val packVersion = bundle.getLong(f_2.a("pack_version", packName))
            // A missing version tag becomes an empty string, not null.
            val packVersionTag = bundle.getString(f_2.a("pack_version_tag", packName), "")
            val packStatus = bundle.getInt(f_2.a("status", packName))
            val packTotalBytes = bundle.getLong(f_2.a("total_bytes_to_download", packName))
            val sliceIds = bundle.getStringArrayList(f_2.a("slice_ids", packName))
            val sliceStates = ArrayList<q0_2>()
            // With no slice_ids key the pack gets an empty slice list.
            for (sliceId in sliceIds ?: Collections.emptyList<String>()) {
                val chunkIntents = bundle.getParcelableArrayList<Intent>(
                    f_2.d("chunk_intents", packName, sliceId)
                ) ?: Collections.emptyList<Intent>()
                val checkpoints = ArrayList<n0>()
                for (chunkIntent in chunkIntents) {
                    val chunk = n0()
                    // One checkpoint is made per chunk intent. Here a non-null intent is enough to
                    // mark it, while the update path above also needs a data URI.
                    chunk.a = chunkIntent != null
                    checkpoints.add(chunk)
                }
                val hash = bundle.getString(
                    f_2.d(
                        "uncompressed_hash_sha256",
                        packName,
                        sliceId
                    )
                )
                val size =
                    bundle.getLong(
                        f_2.d(
                            "uncompressed_size",
                            packName,
                            sliceId
                        )
                    )
                val patchFormat =
                    bundle.getInt(
                        f_2.d(
                            "patch_format",
                            packName,
                            sliceId
                        ), 0
                    )
                val sliceState: q0_2
                // A nonzero patch format wins, and compression format is then stored as 0.
                // Compression format is read only when patch format is 0, so at least one of the
                // two is always 0.
                if (patchFormat != 0) {
                    sliceState = q0_2(
                        sliceId,
                        hash,
                        size,
                        checkpoints,
                        0,
                        patchFormat
                    )
                } else {
                    val compressionFormat =
                        bundle.getInt(
                            f_2.d(
                                "compression_format",
                                packName,
                                sliceId
                            ), 0
                        )
                    sliceState = q0_2(
                        sliceId,
                        hash,
                        size,
                        checkpoints,
                        compressionFormat,
                        0
                    )
                }
                sliceStates.add(sliceState)
            }
            val packState = o0_2(
                packName,
                packVersion,
                packStatus,
                packTotalBytes,
                sliceStates,
                packVersionTag
            )

            val session = p0_2(
                sessionId,
                bundle.getInt("app_version_code"),
                packState
            )
            // Once stored under its id, later bundles for this session take the update path above.
            store.c.put(sessionId, session)
        }
        return true
    }
    //endregion

    //region Formatting
    constructor(queue: JSONArray, header: JSONObject?) : this(19, header, queue)

    /**
     * Only the row goes into payload, and owner stays null.
     */
    constructor(row: y.e_2) : this(20, null, row)

    /**
     * Type 20 prints the first nine entries of owner.h and then owner itself, or just "[ ] null"
     * when owner is null. Type 19 puts the header in front as the first array element by dropping
     * the array text's leading bracket: header {"a":1} with queue [2,3] gives [{"a":1},2,3], and
     * with an empty queue gives [{"a":1}].
     */
    override fun toString(): String {
        return when (type) {
            20 -> kotlin.run {
                var s = "[ "
                if (owner != null)
                    (0 until 9).forEach { s += (owner as y.g_2).h[it].toString() + " " }
                return "$s] ${(owner as y.g_2?)}"
            }
            19 -> kotlin.run {
                return if (owner == null) (payload as JSONArray).toString()
                else "[${(owner as JSONObject)},${(payload as JSONArray).toString().substring(1)}"
            }
            else -> super.toString()
        }
    }
    //endregion

    //region Zipline
    constructor(delegate: h3.b_2, zipline: h3.f_2) : this(6, delegate, zipline)

    /**
     * Only the result and a copy of serviceNames are kept; encodedResult is not stored.
     */
    constructor(result: Any?, encodedResult: String, serviceNames: List<String>) :
            this(5, result, serviceNames.toList())

    // The delegate ignores these events; only the values are checked.
    fun handleCall(call: h3.a_2, result: TaskHandler) {
        // Both casts still throw ClassCastException on a handler not built by the type 6
        // constructor.
        val delegate = owner as h3.b_2
        val zipline = payload as h3.f_2
    }

    fun handleCallNoResult(call: h3.a_2) {
        val delegate = owner as h3.b_2
        val zipline = payload as h3.f_2
    }
    //endregion

    //region Task
    override fun onComplete(task: Task<Any>) {
        // Type 3 opens a sign-in link and any other type removes a completion source from a shared
        // collection.
        when (type) {
            3 -> { // GenericIdpActivity.onComplete
                val idpActivity = owner as GenericIdpActivity
                val extra = payload as String
                val intent = Intent("android.intent.action.VIEW")
                // Custom tabs or a browser are tried only if some activity can handle a plain VIEW
                // intent. If none can, zzaer.zzb is called with the stored extra string.
                if (idpActivity.packageManager.resolveActivity(intent, 0) != null) {
                    val services = idpActivity.packageManager.queryIntentServices(
                        Intent("android.support.customtabs.action.CustomTabsService"), 0
                    )
                    // A custom tab is chosen whenever at least one service answers the custom tabs
                    // action. The browser is used only when none does.
                    if (services != null && !services.isEmpty()) {
                        s.m_2().a().also {
                            Log.i("GenericIdpActivity", "Opening IDP Sign In link in a custom chrome tab.")
                            it.a(idpActivity, task.result as Uri)
                        }
                    } else {
                        val browserIntent: Intent =
                            Intent("android.intent.action.VIEW", task.result as Uri).apply {
                                this.putExtra("com.android.browser.application_id", extra)
                            }
                        Log.i("GenericIdpActivity", "Opening IDP Sign In link in a browser window.")
                        // NO_HISTORY keeps the browser activity out of the back stack, and
                        // NEW_TASK starts it in its own task.
                        browserIntent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY)
                        browserIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                        idpActivity.startActivity(browserIntent)
                    }
                } else {
                    Log.e("GenericIdpActivity", "Device cannot resolve intent for: android.intent.action.VIEW")
                    zzaer.zzb(idpActivity, extra)
                }
            }
            else -> {
                val dismissTaskReference = owner as ra.c_2
                val completer = payload as TaskCompletionSource<*>
                // Removal happens while holding the lock on f, so it is serialized with any other
                // code that locks f around e.
                synchronized(dismissTaskReference.f) {
                    dismissTaskReference.e.remove(completer)
                }
            }
        }
    }
    //endregion

    //region CleverTap
    constructor(context: Context, responses: List<*>) : this(2, context, responses)

    @Suppress("UNCHECKED_CAST")
    fun sendToTrackers(
        isActivated: Boolean, json: JSONObject?, bodyString: String, filterResponses: Boolean) {
        // isActivated is set on each tracker before it is called.
        val list1 = payload as List<e6.b_2>
        val context = owner as Context
        // With filtering on, trackers of types h_2, e_2 and f_2 are skipped, g_2 trackers get c
        // with the JSON and true, and the rest get a with the body. With filtering off, every
        // tracker gets a.
        when (filterResponses) {
            true -> {
                val trackers = ArrayList<e6.b_2>()
                for (tracker in list1) {
                    if (tracker !is e6.h_2 && tracker !is e6.e_2 && tracker !is e6.f_2) {
                        trackers.add(tracker)
                    }
                }
                for (tracker in trackers) {
                    tracker.a = isActivated
                    if (tracker is e6.g_2) {
                        tracker.c(context, json, true)
                    } else {
                        tracker.a(context, json, bodyString)
                    }
                }
            }
            else -> {
                for (tracker in list1) {
                    tracker.a = isActivated
                    tracker.a(context, json, bodyString)
                }
            }
        }
    }

    /**
     * Type 4 builds a b0_2 from the context in owner.b and the d1 from payload's provider. Every
     * other type builds a jd.j from the two providers' values.
     */
    override fun get(): Any {
        return when (type) {
            4 -> {
                b0_2((owner as id.c_2).b as Context, (payload as fg.a_2).get() as d1)
            }
            else -> {
                jd.j((owner as fg.a_2).get() as jd.n_2, (payload as id.d_2).get() as jd.n_2)
            }
        }
    }

    constructor(manager: e5.e_2, triggerManager: s_2) : this(7, manager, triggerManager)

    constructor(context: Context, config: CleverTapInstanceConfig) : this(13, context, config)

    /**
     * The identity set is created before the constructor body runs, so the log line can include
     * it.
     */
    constructor(config: CleverTapInstanceConfig) : this(17, u5.c_2(t4.r_2.b), config) {
        config.e("ON_USER_LOGIN", "LegacyIdentityRepo Setting the default IdentitySet[" + (owner as u5.c_2) + "]")
    }

    override fun c(): u5.c_2 = owner as u5.c_2

    /**
     * The check result is logged and then returned unchanged.
     */
    override fun a(key: String): Boolean {
        val isIdentity = f0_2.a((owner as u5.c_2).a, key)
        (payload as CleverTapInstanceConfig).e("ON_USER_LOGIN", "isIdentity [Key: $key , Value: $isIdentity]")
        return isIdentity
    }
    //endregion

    //region Limits
    fun checkLimit(limit: j5.h_2, campaignId: String): Boolean {
        // Returns false as soon as the campaign is already at or over the limit described by the
        // limit's kind (its ordinal), count and duration, and true otherwise.
        val triggerManager = payload as s_2
        val manager = owner as e5.e_2
        val locale = manager.e as Locale
        val clock = manager.d as i6.b_2
        val name = limit.a
        val duration = limit.c
        val maxCount = limit.b

        // Kinds 0 and 1 compare stored list sizes; 2 to 6 count events since a start time through
        // manager.p; 7 and 8 use the trigger count. Any other ordinal throws gg.n_2.
        when (name.ordinal) {
            0 -> {
                val list: List<*> =
                    (manager.c as r5.e_2).b?.b(campaignId) ?: listOf<Any>()

                if (list.size >= maxCount) return false
            }
            1 -> {
                val list =
                    (manager.f as LinkedHashMap<*, *>)
                        .get(campaignId) as List<*>?

                if ((list?.size ?: 0) >= maxCount) return false
            }
            2 -> {
                // Here duration is subtracted from clock.a() as it is, while kinds 3 and 4 first
                // convert minutes or hours to seconds. For kind 3, a duration of 30 gives
                // clock.a() - 1800.
                if (manager.p(clock.a() - duration, campaignId) >= maxCount) return false
            }
            3 -> {
                val minutes = TimeUnit.MINUTES

                if (manager.p(clock.a() - minutes.toSeconds(duration.toLong()), campaignId) >= maxCount)
                    return false
            }
            4 -> {
                val hours = TimeUnit.HOURS

                if (manager.p(clock.a() - hours.toSeconds(duration.toLong()), campaignId) >= maxCount)
                    return false
            }
            5 -> {
                val instance = Calendar.getInstance(locale)
                instance.time = Date()
                instance[Calendar.HOUR_OF_DAY] = 0
                instance[Calendar.MINUTE] = 0
                instance[Calendar.SECOND] = 0
                instance[Calendar.MILLISECOND] = 0
                // The window starts at local midnight, duration days back. Duration 0 covers today
                // only, and 1 covers yesterday and today.
                instance.add(Calendar.DAY_OF_YEAR, -duration)

                if (manager.p(TimeUnit.MILLISECONDS.toSeconds(instance.timeInMillis), campaignId) >= maxCount)
                    return false
            }
            6 -> {
                val instance = Calendar.getInstance(locale)
                instance.time = Date()
                instance[Calendar.HOUR_OF_DAY] = 0
                instance[Calendar.MINUTE] = 0
                instance[Calendar.SECOND] = 0
                instance[Calendar.MILLISECOND] = 0
                val num = instance.firstDayOfWeek

                // Move back to the first day of the current week.
                val add = -((instance[Calendar.DAY_OF_WEEK] - num + 7) % 7)

                // With Monday (2) as the first day and today Wednesday (4), add is -((4 - 2 + 7) %
                // 7) = -2. On a Sunday (1) it is -((1 - 2 + 7) % 7) = -6, which lands on the
                // previous Monday.
                instance.add(Calendar.DAY_OF_YEAR, add)

                // Durations 0 and 1 both mean the current week. Duration 2 starts one week before
                // this week's first day.
                if (duration > 1) instance.add(Calendar.WEEK_OF_YEAR, -(duration - 1))

                if (manager.p(
                        TimeUnit.MILLISECONDS.toSeconds(instance.timeInMillis),
                        campaignId
                    ) >= maxCount
                ) return false
            }
            7 -> {
                // Passes only when the trigger count is a multiple of maxCount: with maxCount 3,
                // the counts 0, 3 and 6 pass. A maxCount of 0 throws ArithmeticException.
                if (triggerManager.q(campaignId) % maxCount != 0) return false
            }
            8 -> {
                // Passes only on the exact count, so with maxCount 5 only the fifth trigger
                // passes.
                if (triggerManager.q(campaignId) != maxCount) return false
            }
            else -> throw gg.n_2(0)
        }

        return true
    }

    fun checkAllLimits(
        campaignId: String,
        whenLimits: ArrayList<j5.h_2>
    ): Boolean {
        // An empty list passes. Otherwise checking stops at the first limit that fails.
        if (whenLimits.isNotEmpty()) {
            for (limit in whenLimits) {
                if (!checkLimit(limit, campaignId)) {
                    return false
                }
            }
        }
        return true
    }
    //endregion

    //region Marker
    fun createMarker() {
        // The marker is an empty file named by key inside fileStore.c.
        val key = owner as String

        try {
            val fileStore = payload as tb.c_2

            // createNewFile returns false when the file already exists, and that result is
            // ignored, so an existing marker is not an error.
            File(fileStore.c as File, key).createNewFile()
        } catch (exception: IOException) {
            // IOException is only logged and never reaches the caller, but a failed cast is not
            // caught.
            Log.e("FirebaseCrashlytics", "Error creating marker: $key", exception)
        }
    }
    //endregion

    fun onTypefaceRetrieved(result: p0.f_2) {
        val callback = owner as t2.j
        // A nonzero b posts g_2 with that value to the executor instead of the typeface. Both
        // branches run the callback through the executor in payload, not on the calling thread.
        if (result.b != 0) {
            (payload as g6.h_2).execute(com.google.android.material.datepicker.g_2(result.b, 2, callback))
        } else {
            val typeface = result.a
            (payload as g6.h_2).execute(wa.b_2(23, callback, typeface))
        }
    }

    constructor(processor: v2.d_2, workTaskExecutor: f3.a_2) : this(18, processor, workTaskExecutor)

    /**
     * The stop is passed to the executor's a as an e3.j built with false and the given reason, not
     * run directly here.
     */
    fun stopWork(workSpecId: v2.i_2, reason: Int) {
        (payload as f3.a_2).a(e3.j(owner as v2.d_2, workSpecId, false, reason))
    }
}
