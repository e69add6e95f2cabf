/*
 * Exercises the Google Drive backup against a local DriveServer started per test and a Google
 * account added before each test. The tests cover connecting, automatic backup after writes,
 * restore into an emptied log, a local copy, turning the backup off, recovery from a stale token,
 * and a worker that finds the backup off or the server down. Time-based work runs by idling
 * Robolectric's main looper, and after each test the server is stopped and the token-lifetime
 * property cleared.
 */
package co.veldatec.activitylogger

import android.accounts.Account
import android.accounts.AccountManager
import android.content.Context
import android.os.Looper
import androidx.work.ExistingWorkPolicy
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkManager
import drive.DriveServer
import java.io.ByteArrayOutputStream
import java.io.File
import java.util.concurrent.TimeUnit
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class DriveTest {
    private val context: Context = RuntimeEnvironment.getApplication()
    private var drive = DriveServer().start()
    /**
     * The same path is expected in the Back up to this device result, preferring external app
     * storage and falling back to internal files.
     */
    private val localFile get() = File(context.getExternalFilesDir(null) ?: context.filesDir, "qlog-backup.jsonl")

    @Before
    fun addAccount() = shadowOf(AccountManager.get(context)).addAccount(Account("me@example.org", "com.google"))

    @After
    fun stopDrive() {
        drive.stop()
        System.clearProperty("qlog.token.lifetime.ms")
    }

    // Presses a Drive button on the launcher and waits for the toast that its thread reports back.
    private fun MainActivity.press(button: String): String {
        val shown = ShadowToast.shownToastCount()
        window.decorView.click(button)
        while (ShadowToast.shownToastCount() == shown) {
            Thread.sleep(5)
            shadowOf(Looper.getMainLooper()).idle()
        }
        return ShadowToast.getTextOfLatestToast().toString()
    }

    private fun connect() = GoogleDriveBackup.connect(context, GoogleDriveBackup.authorize(context, selectAccount = true))

    private fun append(label: String) = LogStore.append(context, LogType.AUTOMATION_RUN, label, "LOG_MARKER: $label")

    @Test
    fun connectBacksUpEachWriteAndRestoresOnAFreshDevice() {
        append("first")
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        assertEquals("Backed up ${LogStore.export(context, ByteArrayOutputStream())} bytes.", main.press("Connect"))
        assertTrue(main.window.decorView.texts().any { it.startsWith("Account: me@example.org · on · last backup: ") && !it.endsWith("never") })
        append("second")
        // Fifteen minutes of idle lets the backup scheduled by the second append run, which the
        // restore below proves by bringing back both entries.
        ShadowLooper.idleMainLooper(15, TimeUnit.MINUTES)

        // With the log's preferences cleared, the log is empty before Restore.
        context.getSharedPreferences("qlog_log", Context.MODE_PRIVATE).edit().clear().commit()
        assertEquals("Restored 2 entries.", main.press("Restore"))
        assertEquals(listOf("first", "second"), LogStore.entries(context).map { it.label })
        assertEquals("Saved $localFile", main.press("Back up to this device"))
        assertEquals(2, localFile.readLines().size)

        // Turned off, no work is left to run even if the flag were set again behind its back.
        assertEquals("Backup off.", main.press("Turn off"))
        val last = GoogleDriveBackup.status(context).lastBackup
        context.getSharedPreferences("qlog_google_drive_backup", Context.MODE_PRIVATE).edit().putBoolean("enabled", true).commit()
        // lastBackup staying the same after 13 hours of idle shows that no backup ran in that
        // span.
        ShadowLooper.idleMainLooper(13, TimeUnit.HOURS)
        assertEquals(last, GoogleDriveBackup.status(context).lastBackup)
    }

    @Test
    fun aStaleTokenIsClearedAndTheBackupRetriedOnce() {
        connect()
        val connected = GoogleDriveBackup.status(context).lastBackup
        // The property set here limits token lifetime to 1000 ms; after the 1100 ms sleep, the
        // token from connect is past that limit when the next backup runs.
        System.setProperty("qlog.token.lifetime.ms", "1000")
        Thread.sleep(1100)
        append("later")
        ShadowLooper.idleMainLooper(15, TimeUnit.MINUTES)
        val status = GoogleDriveBackup.status(context)
        assertEquals("", status.error)
        assertTrue(status.lastBackup > connected)
    }

    @Test
    fun theWorkerDoesNothingWhenOffAndSavesAFailedUploadThenRetries() {
        // Enqueued directly before any connect, the worker writes no local copy.
        WorkManager.getInstance(context).enqueueUniqueWork("off", ExistingWorkPolicy.REPLACE, OneTimeWorkRequest.Builder(DriveBackupWorker::class.java).build())
        ShadowLooper.idleMainLooper()
        assertFalse(localFile.exists())

        connect()
        drive.stop()
        append("offline")
        // With the server stopped, the scheduled backup fails and leaves its error in status; once
        // a new server starts, 30 s of idle is enough for the retry to clear it.
        ShadowLooper.idleMainLooper(15, TimeUnit.MINUTES)
        assertTrue(GoogleDriveBackup.status(context).error.isNotBlank())
        drive = DriveServer().start()
        ShadowLooper.idleMainLooper(30, TimeUnit.SECONDS)
        assertEquals("", GoogleDriveBackup.status(context).error)
    }
}
