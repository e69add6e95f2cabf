/*
 * Matches typed text against the combination list and turns that list into JSON and back for
 * LockConfig.
 */
package co.veldatec.activitylogger

import org.json.JSONArray
import org.json.JSONObject

object PasswordRules {
    // The first enabled combination, in list order, whose rule matches; null when none does.
    fun evaluate(input: String, combos: List<Combination>): Combination? =
        combos.firstOrNull { it.enabled && it.rule.matches(input) }

    fun toJson(combos: List<Combination>): JSONArray = JSONArray().apply {
        combos.forEach { c ->
            put(
                JSONObject()
                    .put("id", c.id)
                    .put("label", c.label)
                    .put("kind", c.rule.kind.name)
                    .put("value", c.rule.value)
                    .put("action", c.action.name)
                    .put("enabled", c.enabled)
            )
        }
    }

    fun fromJson(array: JSONArray): List<Combination> = (0 until array.length()).map { i ->
        val o = array.getJSONObject(i)
        Combination(
            id = o.getString("id"),
            label = o.getString("label"),
            rule = PasswordRule(PasswordRule.Kind.valueOf(o.getString("kind")), o.getString("value")),
            action = CombinationAction.valueOf(o.getString("action")),
            enabled = o.getBoolean("enabled"),
        )
    }
}
