/*
 * Keeps the activity log as one JSON array string in private preferences, oldest first, each
 * entry sealed onto the one before it by HashChain.link. export writes one JSON line an entry,
 * and importMerge reads such lines back, adding only the entries the log does not hold yet.
 */
package co.veldatec.activitylogger

import android.content.Context
import java.io.OutputStream
import org.json.JSONArray
import org.json.JSONObject

object LogStore {
    private const val PREFS = "qlog_log"
    private const val KEY = "entries"

    fun entries(context: Context): List<LogEntry> {
        val raw = prefs(context).getString(KEY, null) ?: return emptyList()
        val array = runCatching { JSONArray(raw) }.getOrNull() ?: return emptyList()
        return (0 until array.length()).map { fromJson(array.getJSONObject(it)) }
    }

    // Every write schedules the one-off Drive backup, which a burst of writes keeps pushing on.
    fun append(context: Context, type: LogType, label: String, details: String) {
        val all = entries(context)
        save(context, all + HashChain.link(all.lastOrNull(), LogEntry(System.currentTimeMillis(), type, label, details)))
        GoogleDriveBackup.schedule(context)
    }

    fun export(context: Context, out: OutputStream): Int {
        val bytes = entries(context).joinToString("") { toJson(it).toString() + "\n" }.toByteArray(Charsets.UTF_8)
        out.write(bytes)
        return bytes.size
    }

    fun importMerge(context: Context, bytes: ByteArray): Int {
        val all = entries(context).toMutableList()
        val known = all.map { it.copy(seq = 0L, prevHash = "", hash = "") }.toMutableSet()
        var added = 0
        String(bytes, Charsets.UTF_8).lines().filter(String::isNotBlank).forEach { line ->
            val draft = fromJson(JSONObject(line)).copy(seq = 0L, prevHash = "", hash = "")
            if (known.add(draft)) {
                all += HashChain.link(all.lastOrNull(), draft)
                added++
            }
        }
        save(context, all)
        return added
    }

    private fun save(context: Context, entries: List<LogEntry>) {
        val array = JSONArray()
        entries.forEach { array.put(toJson(it)) }
        prefs(context).edit().putString(KEY, array.toString()).apply()
    }

    private fun toJson(e: LogEntry) = JSONObject()
        .put("time", e.time).put("type", e.type.name).put("label", e.label).put("details", e.details)
        .put("seq", e.seq).put("prevHash", e.prevHash).put("hash", e.hash)

    private fun fromJson(o: JSONObject) = LogEntry(
        time = o.optLong("time"),
        type = LogType.valueOf(o.optString("type")),
        label = o.optString("label"),
        details = o.optString("details"),
        seq = o.optLong("seq"),
        prevHash = o.optString("prevHash"),
        hash = o.optString("hash"),
    )

    private fun prefs(context: Context) = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
}
