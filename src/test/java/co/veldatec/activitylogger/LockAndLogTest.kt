/*
 * Checks the lock screen and the log: the launcher sending a locked user to LockActivity; failed,
 * real and decoy unlocks; how PasswordRules picks a combination and survives JSON; and the log's
 * hash chain through export, import and a hand-edited entry. Each test starts from a cleared
 * session and the same two combinations, an exact PIN and a decoy pattern.
 */
package co.veldatec.activitylogger

import android.content.Context
import android.widget.EditText
import java.io.ByteArrayOutputStream
import org.json.JSONArray
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class LockAndLogTest {
    private val context: Context = RuntimeEnvironment.getApplication()
    private val pin = Combination("1", "Main", PasswordRule(PasswordRule.Kind.EXACT, "1234"))
    private val decoy = Combination("2", "Decoy", PasswordRule(PasswordRule.Kind.PATTERN, "9+"), CombinationAction.DECOY)

    @Before
    fun setUp() {
        LockSession.clear()
        LockConfig.save(context, listOf(pin, decoy))
    }

    /**
     * Builds a fresh LockActivity, types into its only text field and presses Unlock; the activity
     * is returned so callers can check its texts or whether it finished.
     */
    private fun unlock(text: String): LockActivity {
        val activity = Robolectric.buildActivity(LockActivity::class.java).setup().get()
        activity.window.decorView.all().filterIsInstance<EditText>().single().setText(text)
        activity.window.decorView.click("Unlock")
        return activity
    }

    @Test
    fun launcherGatesOnLockAndOpensTheRealOrDecoySession() {
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        assertEquals(LockActivity::class.java.name, shadowOf(main).nextStartedActivity.component!!.className)
        // 12345 is not the exact PIN and not all nines, so the attempt fails; pressing again with
        // the same text counts a second attempt.
        val miss = unlock("12345")
        assertTrue(miss.window.decorView.texts().contains("No match. Try again. (Attempt 1)"))
        miss.window.decorView.click("Unlock")
        assertTrue(miss.window.decorView.texts().contains("No match. Try again. (Attempt 2)"))
        assertTrue(unlock("1234").isFinishing)
        assertTrue(LockSession.unlocked && !LockSession.decoy)
        LockSession.clear()
        // 999 matches 9+ whole, opening a decoy session that writes a DECOY_UNLOCK entry under the
        // combination's label.
        unlock("999")
        assertTrue(LockSession.decoy)
        assertEquals("Decoy", LogStore.entries(context).single { it.type == LogType.DECOY_UNLOCK }.label)
        val decoyScreen = Robolectric.buildActivity(MainActivity::class.java).setup().get().window.decorView.texts()
        // The decoy launcher lists no entries, so its own entry's label is missing too, and the
        // lock settings card is left out.
        assertFalse(decoyScreen.any { it == "Decoy" || it == "Lock combinations" })
    }

    @Test
    fun evaluateTakesTheFirstEnabledWholeMatchAndJsonRoundTrips() {
        val second = pin.copy(id = "3", label = "Second")
        assertEquals("Main", PasswordRules.evaluate("1234", listOf(pin, second))?.label)
        assertEquals("Second", PasswordRules.evaluate("1234", listOf(pin.copy(enabled = false), second))?.label)
        // 9990 fails because the pattern must match the whole text; [ is not a valid expression
        // and so matches nothing.
        assertNull(PasswordRules.evaluate("9990", listOf(decoy)))
        assertNull(PasswordRules.evaluate("x", listOf(decoy.copy(rule = PasswordRule(PasswordRule.Kind.PATTERN, "[")))))
        assertEquals(listOf(pin, decoy), PasswordRules.fromJson(JSONArray(PasswordRules.toJson(listOf(pin, decoy)).toString())))
        LockConfig.save(context, listOf(pin.copy(enabled = false)))
        // With only a disabled combination saved, the lock counts as not set.
        assertFalse(LockConfig.isConfigured(context))
    }

    @Test
    fun logChainsEntriesExportsAndImportsOnce() {
        LogStore.append(context, LogType.AUTOMATION_RUN, label = "a", details = "one")
        LogStore.append(context, LogType.AUTOMATION_RUN, label = "b", details = "two")
        assertTrue(HashChain.isIntact(LogStore.entries(context)))
        val out = ByteArrayOutputStream()
        val written = LogStore.export(context, out)
        assertEquals(out.size(), written)
        val before = LogStore.entries(context)
        context.getSharedPreferences("qlog_log", Context.MODE_PRIVATE).edit().clear().commit()
        // The first import adds both lines to the emptied log; the second finds each one already
        // known and adds none, leaving the rebuilt log equal to the original, hashes included.
        assertEquals(2, LogStore.importMerge(context, out.toByteArray()))
        assertEquals(0, LogStore.importMerge(context, out.toByteArray()))
        assertEquals(before, LogStore.entries(context))
    }

    @Test
    fun editedEntryBreaksTheChainThere() {
        repeat(3) { LogStore.append(context, LogType.AUTOMATION_RUN, label = "t", details = "run $it") }
        val prefs = context.getSharedPreferences("qlog_log", Context.MODE_PRIVATE)
        // Rewriting the raw JSON changes the second entry's details without redoing its hash.
        prefs.edit().putString("entries", prefs.getString("entries", "")!!.replace("run 1", "edited")).commit()
        assertEquals(1, HashChain.firstBreak(LogStore.entries(context)))
        val screen = Robolectric.buildActivity(MainActivity::class.java).setup().get().window.decorView.texts()
        // The break is at list index 1, shown as #2 because the label uses the entry's seq.
        assertTrue(screen.contains("Chain: broken at entry #2"))
    }
}
