/*
 * Persists the automation list as one JSON array string under a single key of a private
 * preferences file. tasks decodes it field by field: a missing or unparsable string yields an
 * empty list, and absent fields get fallback values. save rewrites the whole array. markRun and
 * the edits in the activity all read the full list, change it, and save everything back.
 */
package co.veldatec.activitylogger

import android.content.Context
import org.json.JSONArray
import org.json.JSONObject
import java.util.UUID

object AutomationStore {
    private const val PREFS = "qlog_automations"
    private const val KEY = "tasks"
    /**
     * Lower bound applied by the add form; intervals read back from storage are not clamped here.
     */
    const val MIN_INTERVAL_SECONDS = 15L

    fun tasks(context: Context): List<ScheduledTask> {
        val raw = prefs(context).getString(KEY, null) ?: return emptyList()
        // Corrupt JSON is treated like no saved tasks rather than as an error.
        val array = runCatching { JSONArray(raw) }.getOrNull() ?: return emptyList()
        return buildList {
            for (i in 0 until array.length()) {
                val o = array.getJSONObject(i)
                // An absent id becomes a fresh random id on every read, so it stays stable only
                // once saved; an unknown type name becomes LOG_MARKER, and the interval defaults
                // to 900 seconds.
                add(
                    ScheduledTask(
                        id = o.optString("id", UUID.randomUUID().toString()),
                        label = o.optString("label", "Task"),
                        type = runCatching { ActionType.valueOf(o.optString("type", "LOG_MARKER")) }
                            .getOrDefault(ActionType.LOG_MARKER),
                        param = o.optString("param", ""),
                        param2 = o.optString("param2", ""),
                        intervalSeconds = o.optLong("intervalSeconds", 900L),
                        enabled = o.optBoolean("enabled", true),
                        lastRun = o.optLong("lastRun", 0L),
                    )
                )
            }
        }
    }

    fun save(context: Context, tasks: List<ScheduledTask>) {
        val array = JSONArray()
        tasks.forEach { task ->
            array.put(
                JSONObject()
                    .put("id", task.id)
                    .put("label", task.label)
                    .put("type", task.type.name)
                    .put("param", task.param)
                    .put("param2", task.param2)
                    .put("intervalSeconds", task.intervalSeconds)
                    .put("enabled", task.enabled)
                    .put("lastRun", task.lastRun)
            )
        }
        // apply writes to disk in the background, but a following tasks call in this process
        // already sees the new string.
        prefs(context).edit().putString(KEY, array.toString()).apply()
    }

    fun markRun(context: Context, id: String, at: Long) {
        // An id not in the list leaves every entry unchanged, yet the list is still saved again.
        save(context, tasks(context).map { if (it.id == id) it.copy(lastRun = at) else it })
    }

    private fun prefs(context: Context) =
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
}
