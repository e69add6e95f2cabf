/*
 * Drives the automations through Robolectric. One test clicks every Run now button on
 * AutomationsActivity and checks the logged details and side effects of each action type, first
 * with no flash camera and no device admin, then with both. The other test checks that the app's
 * interval runner fires enabled tasks on schedule and skips disabled ones.
 */
package co.veldatec.activitylogger

import android.app.NotificationManager
import android.app.admin.DevicePolicyManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraManager
import android.widget.Button
import java.util.concurrent.TimeUnit
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowCameraCharacteristics
import org.robolectric.shadows.ShadowLooper

@RunWith(RobolectricTestRunner::class)
class AutomationTest {
    private val context: Context = RuntimeEnvironment.getApplication()

    /**
     * Ids join the type name and parameter, so the two SHELL tasks in one run get distinct ids;
     * every task has a 15 s interval.
     */
    private fun task(type: ActionType, param: String = "", param2: String = "", enabled: Boolean = true) =
        ScheduledTask(type.name + param, type.name, type, param, param2, 15, enabled)

    // Clicks every card's Run now, in order, and returns the log details of those runs.
    private fun runNow(vararg tasks: ScheduledTask): List<String> {
        AutomationStore.save(context, tasks.toList())
        val activity = Robolectric.buildActivity(AutomationsActivity::class.java).setup().get()
        activity.window.decorView.all().filterIsInstance<Button>().filter { it.text == "Run now" }.forEach { it.performClick() }
        // Reads back only the newest entries, one per task, since the log keeps the runs made
        // earlier.
        return LogStore.entries(context).takeLast(tasks.size).map { it.details }
    }

    @Test
    fun runNowCarriesOutEachActionType() {
        // Manual runs end in (manual); the first SHELL case expects 300 characters of output after
        // exit 0, "hi" plus 149 newline-and-e pairs, though the command writes 99999 bytes to
        // stderr.
        assertEquals(
            listOf(
                "INTENT: launched android.intent.action.VIEW (manual)", "USSD: dialled *100# (manual)",
                "FLASHLIGHT: no flash (manual)", "LOCK_SCREEN: lock skipped (admin off) (manual)",
                "NOTIFY: notified (manual)", "LOG_MARKER: here (manual)",
                "SHELL: exit 0: hi" + "\ne".repeat(149) + " (manual)", "SHELL: empty command (manual)",
            ),
            runNow(
                task(ActionType.INTENT, Intent.ACTION_VIEW, "https://example.org"), task(ActionType.USSD, "*100#"),
                task(ActionType.FLASHLIGHT, "on"), task(ActionType.LOCK_SCREEN), task(ActionType.NOTIFY, "ping"),
                task(ActionType.LOG_MARKER, "here"), task(ActionType.SHELL, "echo hi; yes e | head -c 99999 >&2"), task(ActionType.SHELL),
            )
        )
        val app = shadowOf(RuntimeEnvironment.getApplication())
        // Started activities come back newest first, so the USSD dial, run second, is read before
        // the VIEW launch; its # arrives encoded as %23.
        app.nextStartedActivity.let { assertEquals(Intent.ACTION_CALL to "tel:*100%23", it.action to it.dataString) }
        assertEquals("https://example.org", app.nextStartedActivity.dataString)
        val notification = shadowOf(context.getSystemService(NotificationManager::class.java)).allNotifications.single()
        assertEquals("ping", notification.extras.getString("android.text"))

        val cameras = context.getSystemService(CameraManager::class.java)
        val flash = ShadowCameraCharacteristics.newCameraCharacteristics()
        shadowOf(flash).set(CameraCharacteristics.FLASH_INFO_AVAILABLE, true)
        // Registering camera 0 with a flash and making AdminReceiver an active admin turns the two
        // skipped outcomes above into a torch switch and a lock.
        shadowOf(cameras).addCamera("0", flash)
        shadowOf(context.getSystemService(DevicePolicyManager::class.java))
            .setActiveAdmin(ComponentName(context, AdminReceiver::class.java))
        assertEquals(
            listOf("FLASHLIGHT: torch on (manual)", "LOCK_SCREEN: locked (manual)"),
            runNow(task(ActionType.FLASHLIGHT, "on"), task(ActionType.LOCK_SCREEN)),
        )
        assertTrue(shadowOf(cameras).getTorchMode("0"))
    }

    // Instrumenting the app's classes puts their System.currentTimeMillis on Robolectric's clock.
    @Test
    @Config(instrumentedPackages = ["co.veldatec.activitylogger"])
    fun enabledTasksRunOnTheirIntervalOnceTheAppStarts() {
        AutomationStore.save(context, listOf(task(ActionType.LOG_MARKER, "tick"), task(ActionType.SHELL, "echo no", enabled = false)))
        // Idling 15 s reaches the tick the app posted at start; a task with lastRun 0 is due, so
        // the marker runs.
        ShadowLooper.idleMainLooper(15, TimeUnit.SECONDS)
        val first = AutomationStore.tasks(context).first().lastRun
        ShadowLooper.idleMainLooper(15, TimeUnit.SECONDS)
        // The second tick comes exactly 15 s later, and 15000 ms since the last run meets the >=
        // test, so the task runs again; the disabled SHELL task never shows in the log.
        assertEquals(first + 15_000, AutomationStore.tasks(context).first().lastRun)
        val log = LogStore.entries(context)
        assertEquals(listOf("LOG_MARKER: tick", "LOG_MARKER: tick"), log.map { it.details })
        // Log times equal the stamped lastRun values because the clock does not move while a tick
        // runs.
        assertEquals(listOf(first, first + 15_000), log.map { it.time })
    }
}
