package co.veldatec.activitylogger

// One activity-log entry: what happened, and its place in the hash chain (see HashChain).
data class LogEntry(
    val time: Long,
    val type: LogType,
    val label: String,
    val details: String,
    val seq: Long = 0L,
    val prevHash: String = "",
    val hash: String = "",
) {
    // Everything but hash, so that the hash can be taken over it.
    fun canonicalContent(): String = listOf(seq, prevHash, time, type.name, label, details).joinToString("\n")
}
