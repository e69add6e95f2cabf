package co.veldatec.activitylogger

// One stored automation: what it runs, how often, and when it last ran.
data class ScheduledTask(
    val id: String,
    val label: String,
    val type: ActionType,
    val param: String,
    val param2: String,
    val intervalSeconds: Long,
    val enabled: Boolean,
    val lastRun: Long = 0L,
)
