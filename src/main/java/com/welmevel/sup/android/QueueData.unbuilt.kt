package com.welmevel.sup.android

import android.content.Context
import android.content.IntentFilter
import android.content.SharedPreferences
import android.content.pm.ApplicationInfo
import android.content.pm.PackageManager
import android.os.BaseBundle
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.google.firebase.messaging.FirebaseMessaging
import java.util.ArrayList
import java.util.concurrent.atomic.AtomicMarkableReference
import java.util.concurrent.atomic.AtomicReference
import org.json.JSONArray

// The variant chosen by the constructor decides what the three slots hold.
        // Every variant other than 4 builds the access-token receiver and registers it. flag
        // records that registration.
        when (variant) {
            4 -> {
                first = JSONArray()
                second = ArrayList<Any?>()
                third = ArrayList<Any?>()
            }
            else -> {
            }
        }
    }

    /**
     * isInternal chooses 8192 instead of 1024 for pb.e_2. The mark starts as false.
     */
    constructor(metadata: tb.c_2, isInternal: Boolean) {
        this.variant = 3
        this.third = metadata
        this.second = AtomicReference<Any?>(null)
        this.flag = isInternal
        val keys = pb.e_2(if (isInternal) 8192 else 1024)
        first = AtomicMarkableReference(keys, false)
    }

    /**
     * Three parallel arrays of equal size: counts, the last reported observed state, and the
     * change codes for each slot.
     */
    constructor(size: Int) {
        this.variant = 2
        first = LongArray(size)
        second = BooleanArray(size)
        third = IntArray(size)
    }

    constructor(messaging: FirebaseMessaging, subscriber: ec.c_2) {
        this.variant = 1
        this.third = messaging
        first = subscriber
    }

    // Returns per slot 1 when it became observed, 2 when it stopped, 0 when unchanged.
    fun computeChanges(): IntArray? {
        synchronized(this) {
            if (flag) {
                val counts = first as LongArray
                var index = 0
                for (count in counts) {
                    val nextIndex = index + 1
                    var change = 1
                    val observed: Boolean
                    // Zero and negative counts both count as not observed.
                    if (count > 0L) {
                        observed = true
                    } else {
                        observed = false
                    }
                    val states = second as BooleanArray
                    if (observed != states[index]) {
                        val changes = third as IntArray
                        if (!observed) {
                            change = 2
                        }
                        changes[index] = change
                    } else {
                        (third as IntArray)[index] = 0
                    }
                    states[index] = observed
                    index = nextIndex
                }
                flag = false
                // A copy is returned because the array in third is reused on the next call.
                return (third as IntArray).clone()
            }
        }
        return null
    }

    @Synchronized
    fun loadAutoInitState() {
        if (flag) {
            return
        }
        second = readAutoInitEnabled()
        if (second == null) {
            val handler = com.facebook.appevents.l_2(16)
            val subscriber = first as hb.k
            subscriber.a(subscriber.c, handler)
        }
        flag = true
    }

    @Synchronized
    fun isAutoInitEnabled(): Boolean {
        loadAutoInitState()
        val enabled = second as Boolean?
        return enabled ?: (third as FirebaseMessaging).a.j()
    }

    fun readAutoInitEnabled(): Boolean? {
        val app = (third as FirebaseMessaging).a
        app.a()
        val context: Context = app.a
        val sharedPreferences: SharedPreferences = context.getSharedPreferences("com.google.firebase.messaging", 0)
        // A stored preference takes precedence over manifest meta-data.
        if (sharedPreferences.contains("auto_init")) {
            return sharedPreferences.getBoolean("auto_init", false)
        }
        try {
            val packageManager: PackageManager? = context.packageManager
            if (packageManager != null) {
                // Without GET_META_DATA, metaData would be null.
                val applicationInfo: ApplicationInfo? = packageManager.getApplicationInfo(context.packageName, PackageManager.GET_META_DATA)
                if (applicationInfo != null) {
                    val metaData: BaseBundle? = applicationInfo.metaData
                    if (metaData != null && metaData.containsKey("firebase_messaging_auto_init_enabled")) {
                        return applicationInfo.metaData.getBoolean("firebase_messaging_auto_init_enabled")
                    }
                }
            }
        } catch (e: PackageManager.NameNotFoundException) {
            // No manifest setting; the caller falls back to the default.
        }
        return null
    }

    override fun toString(): String {
        when (variant) {
            4 -> {
                return "QueueData: numItems=" + (first as JSONArray).length() + ", eventIds=" + (second as ArrayList<*>).size +
                    ", profileEventIds=" + (third as ArrayList<*>).size
            }
            else -> {
                return super.toString()
            }
        }
    }
}
