/*
 * open, openDecoy and clear each set both flags together, so no stale decoy flag survives a state
 * change.
 */
package co.veldatec.activitylogger

// In-memory holder for the current unlock state; it is never persisted.
object LockSession {
    @Volatile var unlocked = false
    @Volatile var decoy = false

    fun open() { unlocked = true; decoy = false }
    fun openDecoy() { unlocked = true; decoy = true }
    fun clear() { unlocked = false; decoy = false }
}
