package co.veldatec.activitylogger

// What a log entry records.
enum class LogType {
    AUTOMATION_RUN,
    DECOY_UNLOCK,
}
