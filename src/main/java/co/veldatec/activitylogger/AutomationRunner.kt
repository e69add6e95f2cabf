/*
 * Carries out one automation task on demand and turns its outcome into a short text line for the
 * caller to show or log. run picks a helper by the task's action type, and each helper reads param
 * (and, for intents, param2) and returns its own status text. An exception thrown inside a helper
 * is caught in run and reported as an "error:" line. The only state kept between calls is the
 * remembered torch setting used for toggling.
 */
package co.veldatec.activitylogger

import android.annotation.SuppressLint
import android.app.admin.DevicePolicyManager
import android.content.Context
import android.content.Intent
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraManager
import android.net.Uri
import kotlin.concurrent.thread

object AutomationRunner {

    /**
     * Executes a task and returns a short human-readable result. Every action is
     * best-effort: anything missing a grant degrades gracefully with a clear note.
     */
    fun run(context: Context, task: ScheduledTask): String = runCatching {
        when (task.type) {
            ActionType.INTENT -> runIntent(context, task)
            ActionType.USSD -> runUssd(context, task.param)
            ActionType.FLASHLIGHT -> runFlashlight(context, task.param)
            ActionType.LOCK_SCREEN -> runLock(context)
            ActionType.NOTIFY -> {
                // The task id's hash is passed, so every run of one task passes the same number.
                Notifications.alert(context, task.id.hashCode(), task.label,
                    task.param.ifBlank { "qLog automation" })
                "notified"
            }
            // Returns the marker text with no side effect here; the activity's manual run writes
            // this result into the log.
            ActionType.LOG_MARKER -> task.param.ifBlank { "marker" }
            ActionType.SHELL -> runShell(task.param)
        }
    }.getOrElse { "error: ${it.message}" }

    private fun runIntent(context: Context, task: ScheduledTask): String {
        // A blank param falls back to ACTION_VIEW, though the returned text still shows the blank
        // param.
        val action = task.param.ifBlank { Intent.ACTION_VIEW }
        val intent = Intent(action)
        // For example, "tel:123" becomes the data URI, while a value with no "://" and no tel: or
        // mailto: prefix is set as the target package.
        if (task.param2.isNotBlank()) {
            // Heuristic: anything URI-like becomes the data URI, otherwise it is treated as a target package.
            if (task.param2.contains("://") || task.param2.startsWith("tel:") || task.param2.startsWith("mailto:")) {
                intent.data = Uri.parse(task.param2)
            } else {
                intent.setPackage(task.param2)
            }
        }
        // Needed when context is not an Activity; without it startActivity throws there, and run
        // reports that as an error line.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        context.startActivity(intent)
        return "launched ${task.param}"
    }

    @SuppressLint("MissingPermission")
    private fun runUssd(context: Context, code: String): String {
        // Send # safely; Uri.encode turns '#' into %23.
        val encoded = Uri.encode(code).replace("#", "%23")
        // ACTION_CALL places the call directly; the permission lint is suppressed, so a missing
        // grant surfaces as a SecurityException that run turns into an error line.
        val intent = Intent(Intent.ACTION_CALL, Uri.parse("tel:$encoded"))
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        context.startActivity(intent)
        return "dialled $code"
    }

    /**
     * Only runFlashlight sets this, so it can disagree with the real torch if something else
     * switches it; toggling trusts it.
     */
    private var torchOn = false
    private fun runFlashlight(context: Context, mode: String): String {
        val cm = context.getSystemService(Context.CAMERA_SERVICE) as CameraManager
        // Uses the first camera that reports a flash unit; with none, "no flash" is returned
        // before any mode change.
        val id = cm.cameraIdList.firstOrNull { camId ->
            cm.getCameraCharacteristics(camId)
                .get(CameraCharacteristics.FLASH_INFO_AVAILABLE) == true
        } ?: return "no flash"
        // Case-insensitive, so "ON" and "on" both match; any other text toggles, so with torchOn
        // false an empty mode turns the torch on.
        val want = when (mode.lowercase()) {
            "on" -> true
            "off" -> false
            else -> !torchOn // toggle
        }
        cm.setTorchMode(id, want)
        torchOn = want
        return if (want) "torch on" else "torch off"
    }

    private fun runLock(context: Context): String {
        // lockNow needs an active device admin, so without one the lock is skipped instead of
        // attempted.
        if (!Permissions.isAdminActive(context)) {
            return "lock skipped (admin off)"
        }
        (context.getSystemService(Context.DEVICE_POLICY_SERVICE) as DevicePolicyManager)
            .lockNow()
        return "locked"
    }

    private fun runShell(command: String): String {
        if (command.isBlank()) return "empty command"
        // Best-effort: app UID cannot touch other apps; many commands return nothing
        // or "not permitted". We capture stdout/stderr and the exit code.
        val process = Runtime.getRuntime().exec(arrayOf("sh", "-c", command))
        var err = ""
        val errReader = thread { err = process.errorStream.bufferedReader().use { it.readText() } }
        val out = process.inputStream.bufferedReader().use { it.readText() }
        errReader.join()
        val code = process.waitFor()
        // stdout comes before stderr, and the joined text is cut to 300 characters to keep the
        // status line short.
        val combined = (out + err).trim().take(300)
        return "exit $code${if (combined.isNotEmpty()) ": $combined" else ""}"
    }
}
