/*
 * Backs up the activity log to a single file in the Google Drive app data folder and restores from
 * it. It gets an access token through Google Identity authorization and talks to the Drive v3 REST
 * API over plain HttpURLConnection. The enabled flag, chosen account, last success time and last
 * error live in one SharedPreferences file, which status reads and connect, enableWork and backup
 * write. connect stores the account, turns on WorkManager jobs that run DriveBackupWorker, and
 * runs a first backup. A backup finds or creates the Drive file and streams a LogStore export over
 * its content, while restore downloads that file and merges it through LogStore; backupLocal
 * writes the same export to a local file instead.
 */
package co.veldatec.activitylogger

import android.accounts.Account
import android.content.Context
import androidx.work.Constraints
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequest
import androidx.work.PeriodicWorkRequest
import androidx.work.WorkManager
import com.google.android.gms.auth.api.identity.AuthorizationRequest
import com.google.android.gms.auth.api.identity.AuthorizationResult
import com.google.android.gms.auth.api.identity.ClearTokenRequest
import com.google.android.gms.auth.api.identity.Identity
import com.google.android.gms.common.api.Scope
import com.google.android.gms.tasks.Tasks
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.io.UnsupportedEncodingException
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import java.util.concurrent.TimeUnit
import org.json.JSONArray
import org.json.JSONObject

object GoogleDriveBackup {
    private const val PREFS = "qlog_google_drive_backup"
    private const val ENABLED = "enabled"
    private const val ACCOUNT = "account"
    private const val LAST = "last_success"
    private const val ERROR = "last_error"
    /**
     * Unique work names. SOON is replaced on every schedule call, while PERIODIC keeps its
     * existing schedule and is only updated.
     */
    private const val SOON = "qlog_drive_backup_soon"
    private const val PERIODIC = "qlog_drive_backup_periodic"
    /**
     * Used both as the Drive file name that findBackup searches for and as the local file name in
     * backupLocal.
     */
    private const val FILE_NAME = "qlog-backup.jsonl"
    /**
     * This scope only reaches the app's private appDataFolder, which is why every Drive query and
     * create targets that space.
     */
    private const val DRIVE_APPDATA = "https://www.googleapis.com/auth/drive.appdata"
    // The qlog.drive.base system property points both at another Drive server; Google's by default.
    private val DRIVE_API get() = System.getProperty("qlog.drive.base", "https://www.googleapis.com") + "/drive/v3/files"
    private val UPLOAD_API get() = System.getProperty("qlog.drive.base", "https://www.googleapis.com") + "/upload/drive/v3/files"

    /**
     * account and error are empty strings when unset, and lastBackup is 0 until a backup has
     * succeeded.
     */
    data class Status(val enabled: Boolean, val account: String, val lastBackup: Long, val error: String)

    fun status(context: Context): Status {
        val preferences = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        return Status(
            preferences.getBoolean(ENABLED, false),
            preferences.getString(ACCOUNT, "").orEmpty(),
            preferences.getLong(LAST, 0),
            preferences.getString(ERROR, "").orEmpty(),
        )
    }

    /**
     * When selectAccount is true, a prompt is set instead of an account hint. The email hint is
     * only applied when selectAccount is false and email is non-blank. The "email" scope is
     * requested so that connect can read the account's address from the result.
     */
    fun authorizationRequest(selectAccount: Boolean, email: String? = null): AuthorizationRequest {
        val builder = AuthorizationRequest.builder()
            .setRequestedScopes(listOf(Scope(DRIVE_APPDATA), Scope("email")))
        if (selectAccount) builder.setPrompt(2)
        else if (!email.isNullOrBlank()) builder.setAccount(Account(email, "com.google"))
        return builder.build()
    }

    /**
     * Blocks for up to 60 seconds, and Tasks.await throws if called on the main thread or on
     * timeout. A result that needs user interaction is treated as an error, because a background
     * caller cannot show the resolution UI.
     */
    fun authorize(context: Context, selectAccount: Boolean = false, email: String? = null): AuthorizationResult {
        val result = Tasks.await(
            Identity.getAuthorizationClient(context)
                .authorize(authorizationRequest(selectAccount, email)),
            60, TimeUnit.SECONDS,
        )
        if (result.hasResolution()) {
            throw IllegalStateException("Open qLog to finish Google Drive authorization.")
        }
        if (result.accessToken.isNullOrBlank()) {
            throw IllegalStateException("Google did not grant qLog Drive access.")
        }
        return result
    }

    /**
     * The account is saved before enableWork runs because enableWork refuses to enable without a
     * stored account. Any existing error is cleared so status no longer reports it.
     */
    fun connect(context: Context, result: AuthorizationResult): Int {
        val account = result.toGoogleSignInAccount()?.email?.takeIf(String::isNotBlank)
            ?: throw IllegalStateException("Could not identify the selected Google account. Please try again.")
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
            .putString(ACCOUNT, account)
            .putBoolean(ENABLED, true)
            .putString(ERROR, "")
            .apply()
        enableWork(context, true)
        return backup(context, result.accessToken)
    }

    /**
     * Uses the newest backup file that findBackup returns and yields whatever LogStore.importMerge
     * reports. It does not touch the stored account or the enabled flag.
     */
    fun restore(context: Context, result: AuthorizationResult): Int {
        val token = result.accessToken?.takeIf(String::isNotBlank)
            ?: throw IllegalStateException("Google did not grant qLog Drive access.")
        val fileId = findBackup(token)
            ?: throw IllegalStateException("No qLog backup was found in that Google account.")
        return downloadAndMerge(context, token, fileId)
    }

    fun enableWork(context: Context, enabled: Boolean) {
        val preferences = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        // This check runs before anything is written, so a failed enable leaves the preferences
        // and scheduled work unchanged.
        if (enabled && preferences.getString(ACCOUNT, null).isNullOrBlank()) {
            throw IllegalStateException("Choose a Google account first.")
        }
        preferences.edit().putBoolean(ENABLED, enabled).apply()
        val work = WorkManager.getInstance(context)
        // Disabling cancels both the pending one-off run and the periodic run.
        if (!enabled) {
            work.cancelUniqueWork(SOON)
            work.cancelUniqueWork(PERIODIC)
            return
        }
        work.enqueueUniquePeriodicWork(
            PERIODIC,
            ExistingPeriodicWorkPolicy.UPDATE,
            PeriodicWorkRequest.Builder(DriveBackupWorker::class.java, 12, TimeUnit.HOURS)
                .setConstraints(constraints()).build(),
        )
        // Besides the 12-hour periodic run, enabling also queues a one-off run through schedule.
        schedule(context)
    }

    /**
     * Does nothing when backups are disabled or no account is stored. Because of REPLACE, repeated
     * calls keep pushing the one-off run to 15 minutes after the latest call, so a burst of calls
     * leads to a single backup.
     */
    fun schedule(context: Context) {
        val current = status(context)
        if (!current.enabled || current.account.isBlank()) return
        WorkManager.getInstance(context).enqueueUniqueWork(
            SOON,
            ExistingWorkPolicy.REPLACE,
            OneTimeWorkRequest.Builder(DriveBackupWorker::class.java)
                .setInitialDelay(15, TimeUnit.MINUTES)
                .setConstraints(constraints())
                .build(),
        )
    }

    /**
     * Authorizes silently for the stored account. Only an HTTP 401 from Drive triggers one retry
     * with a fresh token. Any other exception, or a failure on the retry, propagates to the
     * caller.
     */
    fun backupAuthorized(context: Context): Int {
        val account = status(context).account.ifBlank { null }
            ?: throw IllegalStateException("Choose a Google account in qLog to enable backups.")
        val authorization = authorize(context, email = account)
        return try {
            backup(context, authorization.accessToken)
        } catch (exception: DriveHttpException) {
            if (exception.code != 401) throw exception
            // Token was rejected: drop the cached token and authorize again.
            authorization.accessToken?.let { stale ->
                runCatching {
                    Tasks.await(
                        Identity.getAuthorizationClient(context)
                            .clearToken(ClearTokenRequest.builder().setToken(stale).build()),
                        30, TimeUnit.SECONDS,
                    )
                }
            }
            val refreshed = authorize(context, email = account)
            backup(context, refreshed.accessToken)
        }
    }

    /**
     * Synchronized on the object, so two callers cannot both miss findBackup and create duplicate
     * files or upload at the same time. It returns the value of LogStore.export, records either
     * the success time or the error message, and always rethrows on failure.
     */
    @Synchronized
    private fun backup(context: Context, token: String?): Int {
        val authorizedToken = token?.takeIf(String::isNotBlank)
            ?: throw IllegalStateException("Google did not grant qLog Drive access.")
        return try {
            // A missing file is first created with metadata only, and its new id then receives the
            // content upload.
            val fileId = findBackup(authorizedToken) ?: createBackup(authorizedToken)
            val bytes = uploadSnapshot(context, authorizedToken, fileId)
            context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
                .putLong(LAST, System.currentTimeMillis())
                .putString(ERROR, "")
                .apply()
            bytes
        } catch (exception: Exception) {
            context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
                .putString(ERROR, exception.message ?: "Google Drive backup failed.")
                .apply()
            throw exception
        }
    }

    /**
     * Results are ordered by modifiedTime descending, so if duplicates exist the newest one wins.
     * The method returns null when no file matches or the first id is blank.
     */
    private fun findBackup(token: String): String? {
        val query = "name = '$FILE_NAME' and trashed = false"
        // The query is URL-encoded, for example as name+%3D+%27qlog-backup.jsonl%27..., while the
        // fields and orderBy parameters are written pre-encoded.
        val url = "$DRIVE_API?spaces=appDataFolder&q=${URLEncoder.encode(query, "UTF-8")}" +
            "&fields=files(id,name,modifiedTime)&orderBy=modifiedTime%20desc&pageSize=10"
        val files = JSONObject(String(request(url, token), Charsets.UTF_8)).optJSONArray("files") ?: JSONArray()
        return files.takeIf { it.length() > 0 }?.getJSONObject(0)?.optString("id")?.takeIf(String::isNotBlank)
    }

    /**
     * Creates an empty file in appDataFolder and returns its id. It throws if the response carries
     * no id.
     */
    private fun createBackup(token: String): String {
        val body = JSONObject()
            .put("name", FILE_NAME).put("mimeType", "application/json")
            .put("parents", JSONArray().put("appDataFolder")).toString().toByteArray(Charsets.UTF_8)
        val response = request("$DRIVE_API?fields=id", token, "POST", body, "application/json")
        return JSONObject(String(response, Charsets.UTF_8)).optString("id").takeIf(String::isNotBlank)
            ?: throw IllegalStateException("Google Drive did not create the qLog backup file.")
    }

    /**
     * PATCH with uploadType=media replaces the content of the existing file id. Chunked streaming
     * in 64 KiB pieces lets LogStore.export write straight to the socket without buffering the
     * whole export or knowing its length first.
     */
    private fun uploadSnapshot(context: Context, token: String, fileId: String): Int {
        val url = "$UPLOAD_API/${encodePath(fileId)}?uploadType=media"
        val connection = URL(url).openConnection() as HttpURLConnection
        try {
            connection.requestMethod = "PATCH"
            connection.connectTimeout = 20_000
            connection.readTimeout = 120_000
            connection.doOutput = true
            connection.setChunkedStreamingMode(64 * 1024)
            connection.setRequestProperty("Authorization", "Bearer $token")
            connection.setRequestProperty("Content-Type", "application/json")
            val bytes = connection.outputStream.use { LogStore.export(context, it) }
            // Reading the response code only happens after the output stream has been closed by
            // use, which completes the request body.
            val code = connection.responseCode
            if (code !in 200..299) {
                val error = connection.errorStream?.use { it.readBytes() } ?: ByteArray(0)
                throw DriveHttpException(code, errorMessage(error, code))
            }
            // Closing the response stream lets the connection be released or reused before
            // disconnect.
            connection.inputStream?.close()
            return bytes
        } finally {
            connection.disconnect()
        }
    }

    /**
     * The whole backup is read into memory before it is merged.
     */
    private fun downloadAndMerge(context: Context, token: String, fileId: String): Int {
        val url = "$DRIVE_API/${encodePath(fileId)}?alt=media"
        val connection = URL(url).openConnection() as HttpURLConnection
        try {
            connection.connectTimeout = 20_000
            connection.readTimeout = 120_000
            connection.setRequestProperty("Authorization", "Bearer $token")
            val code = connection.responseCode
            if (code !in 200..299) {
                val error = connection.errorStream?.use { it.readBytes() } ?: ByteArray(0)
                throw DriveHttpException(code, errorMessage(error, code))
            }
            val bytes = connection.inputStream.use { it.readBytes() }
            return LogStore.importMerge(context, bytes)
        } finally {
            connection.disconnect()
        }
    }

    /**
     * This is the shared helper for JSON metadata calls. On a non-2xx status it reads the error
     * stream and throws a DriveHttpException, so callers only ever receive success bodies.
     */
    @Throws(IOException::class)
    private fun request(
        url: String,
        token: String,
        method: String = "GET",
        body: ByteArray? = null,
        contentType: String = "application/json",
    ): ByteArray {
        val connection = URL(url).openConnection() as HttpURLConnection
        try {
            connection.requestMethod = method
            connection.connectTimeout = 20_000
            connection.readTimeout = 60_000
            connection.setRequestProperty("Authorization", "Bearer $token")
            if (body != null) {
                connection.doOutput = true
                connection.setRequestProperty("Content-Type", contentType)
                connection.outputStream.use { it.write(body) }
            }
            val code = connection.responseCode
            val bytes = (if (code in 200..299) connection.inputStream else connection.errorStream)
                ?.use { it.readBytes() } ?: ByteArray(0)
            if (code !in 200..299) throw DriveHttpException(code, errorMessage(bytes, code))
            return bytes
        } finally {
            connection.disconnect()
        }
    }

    /**
     * Pulls error.message from a Drive JSON error body. If parsing fails or the message is blank,
     * it falls back to text such as "Google Drive request failed (HTTP 403).".
     */
    private fun errorMessage(bytes: ByteArray, code: Int): String =
        runCatching {
            JSONObject(String(bytes, Charsets.UTF_8)).optJSONObject("error")?.optString("message")
        }.getOrNull()?.takeIf(String::isNotBlank) ?: "Google Drive request failed (HTTP $code)."

    /**
     * Carries the HTTP status so that backupAuthorized can tell a rejected token (401) apart from
     * other failures.
     */
    class DriveHttpException(val code: Int, message: String) : IllegalStateException(message)

    @Throws(UnsupportedEncodingException::class)
    private fun encodePath(value: String) = URLEncoder.encode(value, "UTF-8")
    /**
     * Both work requests run only while a network connection is available.
     */
    private fun constraints() = Constraints.Builder()
        .setRequiredNetworkType(NetworkType.CONNECTED)
        .build()

    /**
     * Writes to the app-specific external directory, falling back to internal storage when it is
     * unavailable. Each call overwrites the same file, and Drive is not contacted.
     */
    fun backupLocal(context: Context): File {
        val directory = context.getExternalFilesDir(null) ?: context.filesDir
        return File(directory, FILE_NAME).also { file ->
            FileOutputStream(file).use { LogStore.export(context, it) }
        }
    }
}
