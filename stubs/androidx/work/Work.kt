/*
 * Stand-in for androidx.work, which no reachable registry serves: a small working replacement with
 * only the members qLog calls. Unique work is kept by name; each worker really runs on the main
 * looper after its initial delay (or each period), so Robolectric's clock drives it. Constraints
 * are recorded but not checked.
 */
package androidx.work

import android.content.Context
import android.os.Handler
import android.os.Looper
import java.util.concurrent.TimeUnit
import kotlin.coroutines.Continuation
import kotlin.coroutines.EmptyCoroutineContext
import kotlin.coroutines.startCoroutine

enum class NetworkType { CONNECTED }
enum class ExistingWorkPolicy { REPLACE }
enum class ExistingPeriodicWorkPolicy { UPDATE }

class Constraints(val networkType: NetworkType?) {
    class Builder {
        private var type: NetworkType? = null
        fun setRequiredNetworkType(type: NetworkType) = apply { this.type = type }
        fun build() = Constraints(type)
    }
}

class WorkerParameters

abstract class CoroutineWorker(context: Context, @Suppress("UNUSED_PARAMETER") params: WorkerParameters) {
    val applicationContext: Context = context.applicationContext

    abstract suspend fun doWork(): Result

    sealed class Result {
        object Success : Result()
        object Failure : Result()
        object Retry : Result()
        companion object {
            fun success(): Result = Success
            fun failure(): Result = Failure
            fun retry(): Result = Retry
        }
    }
}

open class WorkRequest(val worker: Class<out CoroutineWorker>, val delayMillis: Long, val periodMillis: Long)

class OneTimeWorkRequest(worker: Class<out CoroutineWorker>, delayMillis: Long) : WorkRequest(worker, delayMillis, 0L) {
    class Builder(private val worker: Class<out CoroutineWorker>) {
        private var delay = 0L
        fun setInitialDelay(duration: Long, unit: TimeUnit) = apply { delay = unit.toMillis(duration) }
        /**
         * Constraints are dropped here, so the work runs with or without a network; WorkManager
         * itself holds work until its constraints are met.
         */
        fun setConstraints(@Suppress("UNUSED_PARAMETER") constraints: Constraints) = this
        fun build() = OneTimeWorkRequest(worker, delay)
    }
}

class PeriodicWorkRequest(worker: Class<out CoroutineWorker>, periodMillis: Long) : WorkRequest(worker, periodMillis, periodMillis) {
    class Builder(private val worker: Class<out CoroutineWorker>, private val interval: Long, private val unit: TimeUnit) {
        fun setConstraints(@Suppress("UNUSED_PARAMETER") constraints: Constraints) = this
        fun build() = PeriodicWorkRequest(worker, unit.toMillis(interval))
    }
}

class WorkManager private constructor(private val context: Context) {
    private val handler = Handler(Looper.getMainLooper())
    private val pending = mutableMapOf<String, Runnable>()

    fun enqueueUniqueWork(name: String, policy: ExistingWorkPolicy, request: OneTimeWorkRequest) {
        cancelUniqueWork(name) // REPLACE: the new request takes the pending one's place.
        post(name, request, request.delayMillis)
    }

    fun enqueueUniquePeriodicWork(name: String, policy: ExistingPeriodicWorkPolicy, request: PeriodicWorkRequest) {
        // A request under a name that is already pending is ignored here, whereas WorkManager's
        // UPDATE applies the new request's settings to the existing work.
        if (name !in pending) post(name, request, request.delayMillis) // UPDATE keeps the schedule.
    }

    fun cancelUniqueWork(name: String) {
        pending.remove(name)?.let(handler::removeCallbacks)
    }

    private fun post(name: String, request: WorkRequest, delay: Long) {
        val run = Runnable {
            pending.remove(name)
            val worker = request.worker.getConstructor(Context::class.java, WorkerParameters::class.java)
                .newInstance(context, WorkerParameters())
            var result: CoroutineWorker.Result = CoroutineWorker.Result.failure()
            suspend { worker.doWork() }.startCoroutine(Continuation(EmptyCoroutineContext) { r ->
                result = r.getOrDefault(CoroutineWorker.Result.failure())
            })
            when {
                request.periodMillis > 0 -> post(name, request, request.periodMillis)
                // Retry waits a fixed 30 seconds every time in this stub; WorkManager by default
                // backs off exponentially, starting from 30 seconds.
                result == CoroutineWorker.Result.retry() -> post(name, request, RETRY_BACKOFF_MILLIS)
            }
        }
        pending[name] = run
        handler.postDelayed(run, delay)
    }

    companion object {
        private const val RETRY_BACKOFF_MILLIS = 30_000L
        private var instance: WorkManager? = null

        fun getInstance(context: Context): WorkManager {
            val app = context.applicationContext
            return instance?.takeIf { it.context === app } ?: WorkManager(app).also { instance = it }
        }
    }
}
