/*
 * Stores the combination list as a JSON string in private preferences. save overwrites the whole
 * list, and combinations reads it back.
 */
package co.veldatec.activitylogger

import android.content.Context

import org.json.JSONArray

object LockConfig {
    private const val PREFS = "qlog_lock"
    private const val KEY_COMBOS = "combinations"

    fun combinations(context: Context): List<Combination> {
        val raw = prefs(context).getString(KEY_COMBOS, null) ?: return emptyList()
        // Unparseable stored JSON yields an empty list instead of throwing.
        return runCatching { PasswordRules.fromJson(JSONArray(raw)) }.getOrDefault(emptyList())
    }

    fun save(context: Context, combos: List<Combination>) {
        prefs(context).edit().putString(KEY_COMBOS, PasswordRules.toJson(combos).toString()).apply()
    }

    /**
     * If every saved combination is disabled, the lock counts as not configured.
     */
    fun isConfigured(context: Context): Boolean = combinations(context).any { it.enabled }

    private fun prefs(context: Context) = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
}
