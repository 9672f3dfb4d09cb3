/*
 * Runs one of three nested steps chosen by caseIndex. Any index other than 0 or 1 repeats step 1
 * each time the tracker's owner reaches STARTED. Step 1 calls attach and waits for that window to
 * end, then runs step 0 and cancels its scope. Step 0 logs and calls tracker.awaitResume().
 */
package app.scheduler

import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.repeatOnLifecycle
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.awaitCancellation
import kotlinx.coroutines.cancel
import kotlinx.coroutines.withContext

class LifecycleScopeJob(
  private val tracker: LifecycleTracker,
  private val caseIndex: Int
) {

  suspend fun run(scope: CoroutineScope) {
    val job = scope.coroutineContext[Job]

    when (caseIndex) {
      0 -> {
        tracker.log("process lifeCycleOwner: withContext block, ${scope.coroutineContext}, ${job?.parent}}")
        tracker.awaitResume()
      }

      1 -> {
        tracker.log("process lifeCycleOwner: started, ${scope.coroutineContext}, ${job?.parent}}")
        try {
          tracker.attach()
          // Suspends until repeatOnLifecycle cancels this block when the lifecycle falls below
          // STARTED.
          awaitCancellation()
        } catch (e: CancellationException) {
          // Leaving the STARTED state cancels this block; clean up below
        }
        tracker.log("process lifeCycleOwner: Stopped, ${scope.coroutineContext}, ${job?.parent}}")
        // NonCancellable lets step 0 still suspend even though this coroutine is already
        // cancelled.
        withContext(NonCancellable) { LifecycleScopeJob(this@LifecycleScopeJob.tracker, 0).run(this) }
        scope.cancel()
      }

      else -> {
        tracker.log("lifeCycleOwner scope launch, ${scope.coroutineContext}, ${job?.parent}}")
        (tracker.lifecycleOwner as LifecycleOwner).repeatOnLifecycle(Lifecycle.State.STARTED) {
          LifecycleScopeJob(this@LifecycleScopeJob.tracker, 1).run(this)
        }
      }
    }
  }

}
