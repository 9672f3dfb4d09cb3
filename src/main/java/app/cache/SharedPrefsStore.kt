/*
 * Wraps one named private SharedPreferences file with typed reads and a single put that picks the
 * storage type from the runtime class of the value. JSON objects and arrays are saved as strings
 * with a type prefix, doubles as long bits, and null deletes the key. Readers must know how a key
 * was written, because getValueType reports the stored class, so a saved double comes back as
 * Long.
 */
package app.cache

import android.content.Context
import android.content.SharedPreferences

import org.json.JSONArray
import org.json.JSONObject

/**
 * Lightweight SharedPreferences bean.
 *
 *
 * Stores data in a supplied store using a Facade layer for Android SharedPreferences.
 */
class SharedPrefsStore(context: Context, storeName: String?) {
    //-------------------------
    // Internals
    //-------------------------
    val mPrefs: SharedPreferences?
    operator fun contains(key: String?): Boolean {
        return mPrefs?.contains(key) ?: false
    }

    fun getInt(key: String?, defValue: Int): Int {
        // Returns -1 instead of defValue only when the preferences object is null; otherwise a
        // missing key gives defValue.
        return mPrefs?.getInt(key, defValue) ?: -0x1
    }

    fun getLong(key: String?): Long {
        // A missing key reads as 0, and a Double saved by put must be turned back with
        // java.lang.Double.longBitsToDouble.
        return mPrefs?.getLong(key, 0L) ?: -0x1L
    }

    fun getString(key: String?, defValue: String?): String? {
        return mPrefs?.getString(key, defValue) ?: null
    }

    fun getValueType(key: String?): Class<*>? {
        return mPrefs?.all?.get(key)?.javaClass ?: null
    }

    fun remove(key: String?) {
        mPrefs?.edit()?.remove(key)?.apply()
    }

    fun put(value: Any?, key: String?) {
        // Both null and JSONObject.NULL delete the key, and values of any type not matched below
        // are dropped without a write.
        if (value != null && value != JSONObject.NULL) {
            if (value is String) {
                mPrefs?.edit()?.putString(key, value as String?)?.apply()
            } else if (value is Int) {
                mPrefs?.edit()?.putInt(key, value)?.apply()
            } else if (value is JSONObject) {
                mPrefs?.edit()?.putString(key, "tjJSON@" + (value as JSONObject?).toString())?.apply()
            } else if (value is JSONArray) {
                mPrefs?.edit()?.putString(key, "tjJSONArray@" + (value as JSONArray?).toString())?.apply()
            } else if (value is Long) {
                mPrefs?.edit()?.putLong(key, value)?.apply()
            } else if (value is Double) {
                // Doubles are kept as their raw long bits.
                mPrefs?.edit()?.putLong(key, java.lang.Double.doubleToRawLongBits((value as Double?)!!))?.apply()
            } else if (value is Float) {
                mPrefs?.edit()?.putFloat(key, (value as Float?)!!)?.apply()
            } else if (value is Boolean) {
                mPrefs?.edit()?.putBoolean(key, (value as Boolean?)!!)?.apply()
            }
        } else {
            mPrefs?.edit()?.remove(key)?.apply()
        }
    }

    init {
        mPrefs = context.getSharedPreferences(storeName, Context.MODE_PRIVATE)
    }
}
