/*
 * Chooses which session a matching combination opens when the lock is passed.
 */
package co.veldatec.activitylogger

enum class CombinationAction {
    OPEN,      // real session: full access
    DECOY,     // opens a decoy session and records the unlock in the log.
}
