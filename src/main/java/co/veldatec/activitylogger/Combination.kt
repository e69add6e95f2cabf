package co.veldatec.activitylogger

// A named unlock combination: a rule to match the entered text against, and what a match opens.

data class Combination(
    val id: String,
    val label: String,
    val rule: PasswordRule,
    val action: CombinationAction = CombinationAction.OPEN,
    val enabled: Boolean = true,
)
