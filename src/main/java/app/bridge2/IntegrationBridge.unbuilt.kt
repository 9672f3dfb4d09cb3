/*
 * Gathers small implementations of many unrelated interfaces together with static helpers for
 * in-app types, error codes, text editing and JSON parsing. Most methods are stateless factories
 * or pass-throughs: they build result objects, open helpers, QR grids, providers and wrapped
 * component lists. The lazily built objects (the error classification and the tracker) are cached
 * in static fields of other classes and guarded by this instance's monitor. registerPreload uses
 * the PreloadRegistry class as its lock instead. handleDismiss cancels a notification and may
 * first push an event when the extras request dismiss-on-click.
 */
package app.bridge2

import analytics.AnalyticsLogger
import android.app.NotificationManager
import android.content.Context
import android.content.pm.PackageManager
import android.content.pm.Signature
import android.graphics.Path
import android.os.Bundle
import android.text.Editable
import android.text.Selection
import android.util.Log
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import barcode.BarcodeKind
import barcode.BarcodeWriter
import bitmatrix.BitGrid
import app.cache.EventLogger
import cache.OpenHelperConfiguration
import callback.NotificationActionHandler
import callback.PreloadListener
import clock.WallClock
import com.clevertap.android.sdk.CleverTapInstanceConfig
import com.facebook.internal.m_2
import com.facebook.r_2
import com.google.firebase.components.ComponentRegistrar
import components.ComponentSpec
import delay.InAppDelayProvider
import dispatch.ConnectionObserver
import duration.DurationUnitKind
import duration.DurationValue
import factories.DelegatingFactory
import framework.FrameworkOpenHelper
import helpercallback.OpenHelperCallback
import inapp.InAppKind
import input.BatchEditConnection
import mapping.CodeNormalizer
import modules.AppContextHolder
import modules.DidomiModule
import org.json.JSONException
import org.json.JSONObject
import preload.PreloadRegistry
import preload.PreloadTask
import push.CleverTapWrapper
import qrcode.QrWriter
import result.DataResult
import result.EmptyResult
import result.ErrorResult
import result.ResultFactory
import services.ServiceLocator
import sqlite.OpenHelper
import sqlite.OpenHelperFactory
import supply.Supplier
import worker.DefaultScheduler

/**
 * Helper methods used across multiple SDKs.
 */
open class IntegrationBridge : CodeNormalizer, AnalyticsLogger, ResultFactory, OpenHelperFactory, DidomiModule,
    Supplier, WallClock, InAppDelayProvider, BarcodeWriter, NotificationActionHandler {

    companion object {

        /**
         * Scans InAppKind.values() in declaration order and returns the first constant whose value
         * equals the string exactly, so the match is case-sensitive. An unknown string gives null.
         */
        @JvmStatic
        fun fromString(value: String): InAppKind? {
            for (v in InAppKind.values()) {
                if (v.value == value) {
                    return v
                }
            }

            return null
        }

        @JvmStatic
        fun createErrorClassification(): m_2 {
            // Codes 2, 4, 9, 17 and 341 go into the first group and 102, 190 and 412 into the
            // second, each mapped to a null subcode set. The two maps fill the second and third
            // constructor slots, and every other slot is null.
            val infoErrorList = hashMapOf(
                Pair(2, null),
                Pair(4, null),
                Pair(9, null),
                Pair(17, null),
                Pair(341, null)
            )

            val warnErrorList = hashMapOf(
                Pair(102, null),
                Pair(190, null),
                Pair(412, null)
            )

            return m_2(null, infoErrorList, warnErrorList, null, null, null)
        }

        @JvmStatic
        fun createLine(startX: Float, startY: Float, endX: Float, endY: Float): Path {
            val line = Path()
            line.moveTo(startX, startY)
            line.lineTo(endX, endY)
            return line
        }

        @JvmStatic
        fun deleteSpanAtCursor(connection: BatchEditConnection, editable: Editable?, beforeLength: Int, afterLength: Int, expandByChar: Boolean): Boolean {
            if (editable == null || beforeLength < 0 || afterLength < 0) {
                return false
            }

            val selStart = Selection.getSelectionStart(editable)
            val selEnd = Selection.getSelectionEnd(editable)
            if (selStart == -1 || selEnd == -1 || selStart != selEnd) {
                return false
            }

            var spanMin: Int
            var spanMax: Int

            // With expandByChar the lengths count code points, so a surrogate pair counts as one,
            // and a broken pair makes the whole call fail. Otherwise the lengths count chars.
            if (expandByChar) {
                // Walk back by code points; an unpaired surrogate makes the range invalid (-1)
                var start = selStart
                var remaining = beforeLength.coerceAtLeast(0)
                if (start < 0 || editable.length < start || remaining < 0) {
                    start = -1
                } else {
                    // A low surrogate seen while walking back sets this flag, and the next char
                    // must then be a high surrogate. Example: in "a" followed by a pair, with the
                    // cursor at 3 and beforeLength 1, index 2 sets the flag and index 1 completes
                    // the pair, giving start 1.
                    var needsPairCompletion = false
                    while (remaining != 0) {
                        --start
                        if (start < 0) {
                            // Running past the text start clamps to 0, so asking for more code
                            // points than exist is allowed. Stopping in the middle of a pair is
                            // invalid.
                            start = if (needsPairCompletion) -1 else 0
                            break
                        }

                        val c = editable[start]
                        if (needsPairCompletion) {
                            if (!Character.isHighSurrogate(c)) {
                                start = -1
                                break
                            }
                            --remaining
                            needsPairCompletion = false
                        } else if (!Character.isSurrogate(c)) {
                            --remaining
                        } else if (Character.isHighSurrogate(c)) {
                            start = -1
                            break
                        } else {
                            needsPairCompletion = true
                        }
                    }
                }

                spanMin = start

                // Walk forward by code points in the same way
                var end = selEnd
                remaining = afterLength.coerceAtLeast(0)
                val textLength = editable.length
                if (end < 0 || textLength < end || remaining < 0) {
                    end = -1
                } else {
                    // Set after stepping over a high surrogate, and the next char must then be a
                    // low surrogate.
                    var isSurrogate = false
                    while (remaining != 0) {
                        if (end >= textLength) {
                            // Reaching the end of the text clamps to its length unless the walk
                            // stopped inside a pair.
                            end = if (isSurrogate) -1 else textLength
                            break
                        }

                        val c = editable[end]
                        if (isSurrogate) {
                            if (!Character.isLowSurrogate(c)) {
                                end = -1
                                break
                            }
                            --remaining
                            ++end
                            isSurrogate = false
                        } else if (!Character.isSurrogate(c)) {
                            --remaining
                            ++end
                        } else if (Character.isLowSurrogate(c)) {
                            end = -1
                            break
                        } else {
                            ++end
                            isSurrogate = true
                        }
                    }
                }

                spanMax = end

                // If either walk hit an unpaired surrogate, nothing is deleted.
                if (spanMin == -1 || spanMax == -1) {
                    return false
                }
            } else {
                // Char mode clamps to the text bounds. For example, selStart 2 with beforeLength 5
                // gives 0.
                spanMin = (selStart - beforeLength).coerceAtLeast(0)
                spanMax = (selEnd + afterLength).coerceAtMost(editable.length)
            }

            // Only ConnectionObserver spans matter. A non-empty range with no such span deletes
            // nothing and falls through to false.
            val spans: Array<out ConnectionObserver>? = editable.getSpans(spanMin, spanMax, ConnectionObserver::class.java)
            if (spans != null && spans.size > 0) {
                for (span in spans) {
                    val spanStart = editable.getSpanStart(span)
                    val spanEnd = editable.getSpanEnd(span)
                    // The range widens to cover every overlapping span completely, so no span is
                    // cut in half. For example, range 5..6 with a span at 3..8 deletes 3..8.
                    spanMin = Math.min(spanStart, spanMin)
                    spanMax = Math.max(spanEnd, spanMax)
                }

                spanMin = spanMin.coerceAtLeast(0)
                spanMax = spanMax.coerceAtMost(editable.length)
                // The deletion sits inside a batch edit so the connection sees it as one change.
                connection.beginBatchEdit()
                editable.delete(spanMin, spanMax)
                connection.endBatchEdit()
                return true
            }

            return false
        }

        @JvmStatic
        fun parseSubcodes(obj: JSONObject): HashMap<Int, HashSet<Int>?>? {
            val items = obj.optJSONArray("items")
            if (items == null || items.length() == 0) {
                return null
            }

            val subcodes = HashMap<Int, HashSet<Int>?>()

            for (i in 0 until items.length()) {
                val item = items.optJSONObject(i)
                if (item != null) {
                    val code = item.optInt("code")
                    if (code != 0) {
                        var codeSubcodes: HashSet<Int>?
                        val subcodesList = item.optJSONArray("subcodes")
                        if (subcodesList != null && subcodesList.length() > 0) {
                            codeSubcodes = HashSet()

                            for (codeIndex in 0 until subcodesList.length()) {
                                val subcode = subcodesList.optInt(codeIndex)
                                if (subcode != 0) {
                                    codeSubcodes.add(subcode)
                                }
                            }
                        } else {
                            codeSubcodes = null
                        }

                        subcodes[code] = codeSubcodes
                    }
                }
            }

            return subcodes
        }
    }

    @Synchronized
    fun getErrorClassification(): m_2 {
        if (m_2.e == null) {
            m_2.e = createErrorClassification()
        }
        return m_2.e as m_2
    }

    @Throws(PackageManager.NameNotFoundException::class)
    fun getSignatures(pm: PackageManager, packageName: String): Array<Signature>? {
        return pm.getPackageInfo(packageName, PackageManager.GET_SIGNATURES).signatures
    }

    override fun createProvider(): Any {
        return AppContextHolder()
    }

    override fun normalizeCode(code: Int): Int {
        return code
    }

    /**
     * Each configuration field is cast to its nullable type and passed straight through, so a
     * missing value arrives at FrameworkOpenHelper as null.
     */
    override fun create(configuration: OpenHelperConfiguration): OpenHelper {
        return FrameworkOpenHelper(
            configuration.context as Context?,
            configuration.name as String?,
            configuration.callback as OpenHelperCallback?,
            configuration.useNoBackupDirectory,
            configuration.allowDataLossOnRecovery
        )
    }

    override fun createEmpty(id: String): Any {
        return EmptyResult(id)
    }

    override fun createWithData(id: String, data: JSONObject): Any {
        return DataResult(id, data)
    }

    override fun createWithError(id: String, message: String): Any {
        return ErrorResult(id, Exception(message))
    }

    override fun encode(contents: String?, format: BarcodeKind?, width: Int, height: Int, hints: Map<*, *>?): BitGrid {
        // The format argument is ignored, and the output is always a QR code.
        return QrWriter().encode(contents, BarcodeKind.QR_CODE, width, height, hints)
    }

    override fun delayAfterTrigger(inApp: JSONObject): Long {
        // Only delays from 1 to 1200 seconds inclusive are used and converted to milliseconds
        // through a seconds-based duration. A missing value, 0 or 1201 gives 0.
        val optInt = inApp.optInt("delayAfterTrigger", 0)
        if (1 <= optInt && optInt < 1201) {
            return DurationValue.toMillis(android.support.v4.media.session.a_2.H(optInt, DurationUnitKind.SECONDS))
        }
        return 0L
    }

    fun registerPreload(context: Context, request: com.bykv.vk.openvk.eli.eli.eli.Os.b_2?, listener: PreloadListener?) {
        // The PreloadRegistry class lock guards the shared tasks map. Each request.dV() key gets
        // one PreloadTask, and later requests with the same key only add their listener to the
        // existing task.
        synchronized(PreloadRegistry::class.java) {
            if (request != null) {
                val tasks = PreloadRegistry.tasks
                var task = tasks.get(request.dV()) as PreloadTask?
                if (task == null) {
                    task = PreloadTask(context, request)
                    tasks.put(request.dV(), task)
                    request.MGA()
                    request.dV()
                }
                task.addListener(listener)
                request.MGA()
                request.dV()
            }
        }
        // The scheduler is triggered outside the lock, even when the request was null.
        val scheduler = ServiceLocator.scheduler
        if (scheduler != null) {
            (scheduler as DefaultScheduler).trigger()
        }
    }


    override fun logCrashlyticsEvent(bundle: Bundle?) {
        // Nothing is sent anywhere. The message is only written when debug logging (level 3) is
        // enabled for that tag.
        if(Log.isLoggable("FirebaseCrashlytics", 3)) {
            Log.d("FirebaseCrashlytics", "Skipping logging Crashlytics event to Firebase, no Firebase Analytics", null as Throwable?)
        }
    }

    override fun currentTimeMillis(): Long {
        return System.currentTimeMillis()
    }

    @Synchronized
    fun getTracker(): com.facebook.h_2 {
        var _tracker = com.facebook.h_2.g;

        if (_tracker == null) {
            val broadcastManager = LocalBroadcastManager.getInstance(r_2.a());
            com.facebook.h_2.g = com.facebook.h_2(broadcastManager, com.facebook.a_2(1));
            _tracker = com.facebook.h_2.g
        }

        return _tracker!!;
    }

    /**
     * Keeps the registrar's order. Each named component is rebuilt with every field unchanged
     * except its factory, which becomes a DelegatingFactory wrapping the original component, and
     * unnamed components are added as they are.
     */
    fun wrapComponents(r: ComponentRegistrar): List<ComponentSpec> {
        val compList = ArrayList<ComponentSpec>()
        for (c in r.components as List<ComponentSpec>) {
            var c2 = c;
            val className = c2.name;
            if (className != null) {
                val newConstructor = DelegatingFactory(13, className, c2);
                c2 = ComponentSpec(className, c2.providedInterfaces, c2.dependencies, c2.instantiation, c2.type, newConstructor, c2.publishedEvents);
            }

            compList.add(c2);
        }

        return compList;
    }

    override fun handleDismiss(context: Context, extras: Bundle, notificationId: Int): Boolean {
        // Returns true and cancels the notification only when "pt_dismiss_on_click" equals "true",
        // ignoring case. Any other value leaves the notification alone and returns false.
        val actionId = extras.getString("actionId");
        val isDismiss = extras.getString("pt_dismiss_on_click");
        val config = extras.getParcelable<CleverTapInstanceConfig>("config");

        if (isDismiss != null && isDismiss.equals("true", ignoreCase = true)) {
            if (actionId != null && actionId.contains("remind")) {
                // A config in the extras selects that instance, and otherwise the default instance
                // is used. Either lookup may yield null, and then no event is pushed.
                var wrapper: CleverTapWrapper? = if (config != null) {
                    CleverTapWrapper.getInstance(context, config)
                } else {
                    CleverTapWrapper.getDefaultInstance(context)
                }

                val props = HashMap<String, String>()

                // Each key containing "pt_event_property_" with a non-empty value adds a property
                // named by the text after that prefix. For example, "pt_event_property_level" =
                // "5" becomes level=5.
                for (k in extras.keySet()) {
                    if (k.contains("pt_event_property")) {
                        val value = extras.getString(k)

                        if (value != null && !value.isEmpty()) {
                            if (k.contains("pt_event_property_")) {
                                val key = k.split("pt_event_property_").get(1);
                                props[key] = extras.getString(k)!!;
                            }
                        }
                    }
                }

                val eventName = com.facebook.appevents.j.m(extras);

                // The event goes out only when a non-empty name is found and an instance is
                // available.
                if (eventName != null && !eventName.isEmpty()) {
                    if (wrapper != null) {
                        wrapper.pushEvent(eventName, props);
                    }
                }
            }

            // The cancel runs whether or not an event was pushed, including when actionId does not
            // contain "remind".
            val mgr = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager;
            mgr.cancel(notificationId);
            return true;
        }

        return false;
    }
}
