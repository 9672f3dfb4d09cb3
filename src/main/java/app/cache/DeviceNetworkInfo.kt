/*
 * Reads carrier and connection details once, when the object is first touched, from the telephony
 * and connectivity services, and keeps them as plain strings. It needs the context from
 * AppContextHolder; when that is null, every field stays empty. Carrier reads and each connection
 * check sit in their own try blocks, so one failure leaves the other results in place. All fields
 * are public vars, so callers can overwrite them later.
 */
package app.cache

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.NetworkInfo
import android.telephony.TelephonyManager
import java.util.Locale

/**
 * Provides device network and carrier information
 */
object DeviceNetworkInfo {
    var operatorName = ""
    var simOperatorName = ""
    var networkCountryIso = ""
    var mobileCountryCode = ""
    var mobileNetworkCode = ""
    var connectionType = ""
    var connectionSubType = ""
    var simCountryIso = ""

    init {
        val context = AppContextHolder.getInstance().getContext()
        if (context != null) {
            val telephonyManager =
                context.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager?
            if (telephonyManager != null) {
                // Fields are assigned one by one, so any set before an exception keep their
                // values; the rest stay empty.
                try {
                    operatorName = telephonyManager.networkOperatorName

                    simOperatorName = telephonyManager.simOperatorName

                    networkCountryIso = telephonyManager.networkCountryIso

                    val networkOp = telephonyManager.networkOperator
                    // The operator string is country code plus network code: "310260" gives "310"
                    // and "260", "23415" gives "234" and "15"; other lengths leave both empty.
                    if (networkOp != null && (networkOp.length == 5 || networkOp.length == 6)) {
                        mobileCountryCode = networkOp.substring(0, 3)
                        mobileNetworkCode = networkOp.substring(3)
                    }

                    // Locale.US keeps the upper-casing independent of the device language; a null
                    // ISO becomes an empty string.
                    simCountryIso = telephonyManager.simCountryIso?.uppercase(Locale.US) ?: ""
                } catch (e: SecurityException) {
                    LogUtil.d("Error accessing network operator info")
                } catch (e: Exception) {
                    LogUtil.d("Error getting carrier info: " + e.message)
                }
            }

            // Determine connection type ("wifi"/"mobile") from the active network's capabilities
            connectionType = try {
                val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager?
                if (cm != null) {
                    val network = cm.activeNetwork
                    if (network != null) {
                        val caps = cm.getNetworkCapabilities(network)
                        val type = when {
                            // An active network without Wi-Fi transport, or with null
                            // capabilities, is reported as "mobile".
                            caps != null && caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) -> "wifi"
                            else -> "mobile"
                        }
                        // caps may be null here; Kotlin's nullable toString then logs "null".
                        LogUtil.d("connectivity: " + caps.toString())
                        LogUtil.d("connection_type: $type")
                        type
                    } else ""
                } else ""
            } catch (e: Exception) {
                LogUtil.d("getConnectionType error: $e")
                ""
            }

            // Determine connection subtype from the active network info
            connectionSubType = try {
                val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager?
                if (cm != null) {
                    @Suppress("DEPRECATION")
                    val active: NetworkInfo? = cm.activeNetworkInfo
                    // With no active network, or a null subtype name, the subtype is an empty
                    // string.
                    val subtype = active?.subtypeName ?: ""
                    LogUtil.d("connection_sub_type: $subtype")
                    subtype
                } else ""
            } catch (e: Exception) {
                LogUtil.d("getConnectionSubType error: $e")
                ""
            }
        }
    }
}
