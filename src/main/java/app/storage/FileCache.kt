/*
 * Holds cache collaborators and settings, with timeoutMillis fixed at 300000 (five minutes) and a
 * public mutable pending list.
 */
package app.storage

import app.device.Dispatchers
import com.facebook.internal.e0_2
import kotlinx.coroutines.CoroutineScope
import kotlin.text.r_2
import kotlin.time.DurationUnit
import kotlin.time.toDuration

class FileCache(
    val fileResourceProvider: r_2,
    val logger: e0_2
) {
    private val ioDispatcher = Dispatchers()
    private val config = CacheConfig()
    private val timeoutMillis: Long = 5.toDuration(DurationUnit.MINUTES).inWholeMilliseconds
    val pending = arrayListOf<Any>()
    /**
     * Initializers run in declaration order, so the watcher receives this before scope is
     * assigned.
     */
    private val watcher = CacheWatcher(this)
    // IO work limited to 4 parallel tasks
    private val scope = CoroutineScope(kotlinx.coroutines.Dispatchers.IO.limitedParallelism(4))
}
