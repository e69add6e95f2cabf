/*
 * Runs a Drive backup as background work, doing nothing when backup is off. The authorized upload
 * runs after a local backup, and an upload exception is saved as last_error before the result is
 * chosen.
 */
package co.veldatec.activitylogger

import android.content.Context

import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters

class DriveBackupWorker(context: Context, params: WorkerParameters) : CoroutineWorker(context, params) {
    override suspend fun doWork(): Result {
        val status = GoogleDriveBackup.status(applicationContext)
        if (!status.enabled) {
            return Result.success()
        }
        return try {
            // runCatching swallows local backup failures so the upload still runs.
            runCatching { GoogleDriveBackup.backupLocal(applicationContext) }
            GoogleDriveBackup.backupAuthorized(applicationContext)
            Result.success()
        } catch (e: Exception) {
            applicationContext.getSharedPreferences("qlog_google_drive_backup", Context.MODE_PRIVATE)
                .edit()
                .putString("last_error", e.message ?: "Google Drive backup failed.")
                .apply()
            // An authorization prompt can't succeed on retry, so the work fails for good.
            if (e.message?.contains("finish Google Drive authorization") == true) {
                Result.failure()
            } else {
                Result.retry()
            }
        }
    }
}
