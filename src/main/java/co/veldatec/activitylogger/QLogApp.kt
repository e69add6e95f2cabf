/*
 * Starts the interval runner with the process: every MIN_INTERVAL_SECONDS on the main looper it
 * runs each enabled automation whose interval has passed since its last run, stamps it and logs it.
 */
package co.veldatec.activitylogger

import android.app.Application
import android.os.Handler
import android.os.Looper

class QLogApp : Application() {
    private val handler = Handler(Looper.getMainLooper())

    override fun onCreate() {
        super.onCreate()
        handler.postDelayed(::tick, AutomationStore.MIN_INTERVAL_SECONDS * 1000)
    }

    private fun tick() {
        val now = System.currentTimeMillis()
        AutomationStore.tasks(this)
            .filter { it.enabled && now - it.lastRun >= it.intervalSeconds * 1000 }
            .forEach { task ->
                val result = AutomationRunner.run(this, task)
                AutomationStore.markRun(this, task.id, now)
                LogStore.append(this, LogType.AUTOMATION_RUN, label = task.label, details = "${task.type.name}: $result")
            }
        handler.postDelayed(::tick, AutomationStore.MIN_INTERVAL_SECONDS * 1000)
    }
}
