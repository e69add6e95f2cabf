package co.veldatec.activitylogger

// What an unlock text must be: exactly the given text (PIN or password), or text that the given
// regular expression matches whole. A pattern that is not a valid expression matches nothing.
data class PasswordRule(val kind: Kind, val value: String) {
    enum class Kind { EXACT, PATTERN }

    fun matches(input: String): Boolean = when (kind) {
        Kind.EXACT -> input == value
        Kind.PATTERN -> runCatching { Regex(value).matches(input) }.getOrDefault(false)
    }
}
