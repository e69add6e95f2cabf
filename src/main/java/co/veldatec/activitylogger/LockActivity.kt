/*
 * Shows the lock screen and checks the typed text against the saved combinations. A match opens
 * the real or decoy session in LockSession and closes the screen, and a decoy match is logged
 * first. No match clears the field and counts the attempt.
 */
package co.veldatec.activitylogger

import android.app.Activity
import android.os.Bundle
import android.widget.EditText
import android.widget.TextView

// App-level combination lock. A user-defined COMBINATION of rules - not just a PIN - decides what
// opens the real vault vs. a decoy. Decoy paths flag the unlock in the log.

class LockActivity : Activity() {
    private lateinit var entry: EditText
    private lateinit var message: TextView
    /**
     * Failed attempts are kept only in memory, so the count restarts at zero when the activity is
     * recreated.
     */
    private var attempts = 0

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        window.statusBarColor = Ui.BG
        window.navigationBarColor = Ui.BG
        val root = Ui.screen(this)
        Ui.row(root, Ui.eyebrow(this, "qLog locked"), 0)
        Ui.row(root, Ui.label(this, "Enter your combination", 26, Ui.TEXT, true), 10)
        Ui.row(root, Ui.label(this, "PIN, password, or a pattern that matches one of your rules.", 15, Ui.SUBTLE), 6)
        entry = Ui.field(this, "Combination", true)
        Ui.row(root, entry, 20)
        message = Ui.label(this, "", 14, Ui.DANGER, true)
        Ui.row(root, message, 10)
        Ui.row(root, Ui.button(this, "Unlock", true) { attempt() }, 16)
        setContentView(Ui.scroll(this, root))
    }

    // Back sends the app to the background instead of leaving the lock screen.
    @Suppress("OVERRIDE_DEPRECATION")
    override fun onBackPressed() {
        moveTaskToBack(true)
    }

    private fun attempt() {
        val input = entry.text.toString()
        // A null result means no combination matched the input.
        val matched = PasswordRules.evaluate(input, LockConfig.combinations(this))
        if (matched == null) {
            attempts += 1
            // The field is cleared on each miss, so input never carries over to the next try.
            entry.setText("")
            message.text = "No match. Try again. (Attempt $attempts)"
            return
        }
        if (matched.action == CombinationAction.DECOY) {
            // Logged before the session opens, with the combination's label as the target.
            LogStore.append(this, LogType.DECOY_UNLOCK, label = matched.label, details = "Decoy combination used")
            LockSession.openDecoy()
        } else {
            LockSession.open()
        }
        finish()
    }
}
