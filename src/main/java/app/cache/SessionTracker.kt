package app.cache

import android.app.Application
import android.content.Context
import android.os.SystemClock
import ads.payload.AppState
import ads.payload.ConnectorHost
import payload.MonitorRegistry
import ads.payload.VolatileHolder
import persistence.PrefsMigrator
import tasks.InitTask
import java.util.Calendar
import java.util.Hashtable
import java.util.UUID
import java.util.concurrent.CountDownLatch
import kotlin.math.abs

class SessionTracker(context: Context) {

    val prefs = SharedPrefsStore(context, "tjcPrefrences")

    var sessionId: String = ""

    var sessionStartTime: Long = 0

    var weekFrequency: Int? = null

    var monthFrequency: Int? = null

    var sessionCount: Int? = null

    var sessionTotalDuration: Long? = null

    var sessionLastTime: Long? = null

    var sessionLastDuration: Long? = null

    init {
        PrefsMigrator(
            to = prefs,
            from = context.getSharedPreferences("fiverocks", Context.MODE_PRIVATE),
            pairs = mapOf(
                "fql" to "pref_daily_frequency_last",
                "fq" to "pref_daily_frequency",
                "ss" to "pref_session_total_count",
                "std" to "pref_session_total_duration",
                "slt" to "pref_session_last_time",
                "sld" to "pref_session_last_duration",
            ),
            exclude = emptySet(),
        ).migrate()

        var frequency = prefs.getInt("pref_daily_frequency", 0)
        // The stored value is a bitmask of days with a session: bit 0 is the most recent recorded
        // day and bit n is n days before it. Counting set bits in the low 7 or low 30 bits gives
        // the days used in the last week or month. For example, 0b1011 gives 3 for both.
        weekFrequency = Integer.bitCount(frequency and ((1 shl 7) - 1))
        monthFrequency = Integer.bitCount(frequency and ((1 shl 30) - 1))

        (prefs.getInt("pref_session_total_count", 0)).also { total -> if (total > 0) sessionCount = total }
        prefs.getLong("pref_session_total_duration").also { duration ->
            if (duration > 0) {
                sessionTotalDuration = duration
            }
        }
        prefs.getLong("pref_session_last_time").also { time ->
            if (time > 0) {
                sessionLastTime = time
            }
        }
        prefs.getLong("pref_session_last_duration").also { duration -> if (duration > 0) sessionLastDuration = duration }
    }

    /**
     * The ID is the SHA-256 of the current time in seconds joined to a random UUID. If that fails,
     * "" is returned and still stored, so the next startSession call tries again.
     */
    fun generateSessionId(): String =
        Logger.info("generating sessionID...").let {
            try {
                // This local shadows the property; only the hashed result reaches the property,
                // through the also block.
                var sessionId = "${System.currentTimeMillis() / 1000}${UUID.randomUUID()}"
                Utils.sha256(sessionId)
            } catch (e: Exception) {
                Logger.error("unable to generate session id: $e")
                ""
            }
        }.also {
            sessionId = it
        }

    fun startSession() {
        if (this.sessionId.isEmpty()) {
            generateSessionId()
        }

        // sessionActive lives in the companion object, so it is shared by every instance. A second
        // call from any tracker skips the counting below.
        if (!sessionActive) {
            sessionActive = true

            Logger.info("New session started")

            // update daily frequency
            updateDailyValue()

            // The total is read back from prefs rather than from the field, then incremented and
            // written, so the stored count is the source of truth.
            sessionCount = (prefs.getInt("pref_session_total_count", 0) + 1).also { count ->
                prefs.put(count, "pref_session_total_count")
            }

            sessionStartTime = System.currentTimeMillis()

            // start the monitor once, unless it ran too recently or is already connected
            MonitorRegistry.current?.let { monitor ->
                if (!monitor.started) {
                    val throttle = monitor.throttle
                    // The monitor counts as throttled while less than interval milliseconds have
                    // passed since lastTime. A NullPointerException while reading these is treated
                    // as not throttled.
                    val throttled = try {
                        SystemClock.elapsedRealtime() - throttle.lastTime <= throttle.interval
                    } catch (e: NullPointerException) {
                        false
                    }
                    if (!throttled) {
                        val request = monitor.pendingRequest
                        if (!ConnectState.getInstance().isConnected()) {
                            // Under the request's lock, a holder is created only when none is
                            // attached. Concurrent callers therefore execute at most one, and the
                            // one that loses gets null and does nothing.
                            val holder = synchronized(request) {
                                if (request.holder == null) {
                                    VolatileHolder(request).also { request.holder = it }
                                } else {
                                    null
                                }
                            }
                            holder?.execute()
                        }
                    }
                }
                // This is set even when the monitor was throttled or already connected, so this
                // method never retries starting it.
                monitor.started = true
            }
        }
    }


    private fun updateDailyValue() {
        // compute day value
        val calendar = Calendar.getInstance()
        val day = calendar.get(Calendar.DAY_OF_MONTH)
        val month = calendar.get(Calendar.MONTH) + 1
        val year = calendar.get(Calendar.YEAR)
        // The date is packed as year*10000 + month*100 + day. Month 3, day 7 adds 307, and the
        // three parts are unpacked again with / and % further down.
        val today = (year * 10000) + (month * 100) + day

        // The mask is updated only when the stored day differs from today, so repeated sessions on
        // the same day leave it unchanged.
        prefs.getInt("pref_daily_frequency_last", 0).also { lastFrequency ->
            if (lastFrequency != today) {
                val flag: Int

                // With no stored day, the history starts fresh as a single bit for today.
                if (lastFrequency == 0) {
                    // first time
                    weekFrequency = 1
                    monthFrequency = 1
                    flag = 1
                } else {
                    // not first time
                    val frequency = prefs.getInt("pref_daily_frequency", 0)

                    val lastYear = lastFrequency / 10000
                    val lastMonth = lastFrequency / 100 % 100
                    val lastDay = lastFrequency % 100

                    val lastCalendar = Calendar.getInstance()
                    // set(year, month, day) keeps the current time of day, so both calendars share
                    // the same clock time and the day walk below lands exactly on end.
                    lastCalendar.set(lastYear, lastMonth - 1, lastDay)

                    val sign = Integer.signum(calendar.get(Calendar.YEAR) - lastCalendar.get(Calendar.YEAR))
                    val dayDiff = if (sign == 0) {
                        // Within one year, the difference in day-of-year is the day count; it is
                        // negative if the stored day is later than today.
                        calendar.get(Calendar.DAY_OF_YEAR) - lastCalendar.get(Calendar.DAY_OF_YEAR)
                    } else {
                        // count days one by one from the earlier date up to the later one
                        val walker: Calendar
                        val end: Long
                        if (sign == 1) {
                            walker = calendar.clone() as Calendar
                            walker.set(
                                lastCalendar.get(Calendar.YEAR),
                                lastCalendar.get(Calendar.MONTH),
                                lastCalendar.get(Calendar.DAY_OF_MONTH),
                            )
                            end = calendar.timeInMillis
                        } else {
                            walker = lastCalendar.clone() as Calendar
                            walker.set(
                                calendar.get(Calendar.YEAR),
                                calendar.get(Calendar.MONTH),
                                calendar.get(Calendar.DAY_OF_MONTH),
                            )
                            end = lastCalendar.timeInMillis
                        }
                        var days = 0
                        while (walker.timeInMillis < end) {
                            walker.add(Calendar.DAY_OF_MONTH, 1)
                            days++
                        }
                        if (sign > 0) days else -days
                    }

                    // Shifting left by dayDiff ages the old bits, and OR 1 marks today. For
                    // example, 0b101 with dayDiff 2 becomes 0b10101, which gives a week count of
                    // 3. A gap of 30 days or more clears the history, and a negative gap shifts
                    // right.
                    flag = (
                        if (abs(dayDiff) >= 30) {
                            0
                        } else if (dayDiff >= 0) {
                            frequency shl dayDiff
                        } else {
                            frequency shr (-dayDiff)
                        }
                        ) or 1
                    weekFrequency = Integer.bitCount(flag and ((1 shl 7) - 1))
                    monthFrequency = Integer.bitCount(flag and ((1 shl 30) - 1))
                }

                prefs.put(today, "pref_daily_frequency_last")
                prefs.put(flag, "pref_daily_frequency")
            }
        }
    }

    companion object {
        @Volatile
        var sessionActive: Boolean = false

        @JvmStatic
        fun enableAutoTracking(applicationContext: Context, options: Hashtable<*, *>) {
            // Only the string "true" in any letter case disables tracking; a missing key or any
            // other value lets it proceed.
            if ("true".equals(options["TJC_OPTION_DISABLE_AUTOMATIC_SESSION_TRACKING"]?.toString(), ignoreCase = true)) {
                Logger.info("Automatic session tracking is disabled.")
                return
            }

            val context = applicationContext.applicationContext

            // The Application is taken from AppState if already set. Otherwise the context is cast
            // when it is one. If not, an InitTask is dispatched with a latch and this thread
            // blocks until the latch is released, then AppState.application is read. On an
            // exception, whatever AppState holds is used.
            val application: Application? = AppState.run {
                if (application == null) {
                    try {
                        if (context is Application) {
                            Logger.debug("updateApplication: by casting")
                            (context as Application).also { application = it }
                        } else {
                            Logger.debug("updateApplication: by using reflection")
                            CountDownLatch(1).apply {
                                Utils.dispatch(InitTask(this@run, this, false, 3))
                                await()
                            }

                            application
                        }
                    } catch (e: Exception) {
                        Logger.warn(e.message)

                        application
                    }
                } else {
                    application
                }
            }

            // Without an Application, no lifecycle callbacks can be registered, so the method
            // returns without logging.
            if (application == null) return

            // Locking on AppState makes sure only one connector is created and registered, even
            // when calls run concurrently; later calls only log.
            synchronized(AppState) {
                if (AppState.connector == null) {
                    AppState.connector = ConnectorHost(AppState)
                    AppState.connector!!.let { application.registerActivityLifecycleCallbacks(it) }
                    AppState.client.start()
                    Logger.debug("Automatic session tracking is enabled.")
                } else {
                    Logger.debug("Automatic session tracking is already enabled.")
                }
            }
        }
    }

}
