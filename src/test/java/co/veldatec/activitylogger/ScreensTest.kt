/*
 * Holds view-tree helpers shared by the other tests, and a test that adds, disables and deletes an
 * automation through AutomationsActivity.
 */
package co.veldatec.activitylogger

import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.Spinner
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/**
 * Lists a view and all its descendants depth first, parents before children, so searches see views
 * in layout order.
 */
fun View.all(): List<View> = listOf(this) + ((this as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { g.getChildAt(it).all() } } ?: emptyList())
fun View.texts() = all().filterIsInstance<TextView>().map { it.text.toString() }
/**
 * Clicks the first button whose text is exactly the given text; first throws when none matches.
 */
fun View.click(text: String) = all().filterIsInstance<Button>().first { it.text == text }.performClick()

@RunWith(RobolectricTestRunner::class)
class ScreensTest {
    @Test
    fun automationsScreenAddsTogglesAndDeletesTasks() {
        assertEquals("qLog", RuntimeEnvironment.getApplication().getString(R.string.app_name))
        val activity = Robolectric.buildActivity(AutomationsActivity::class.java).setup().get()
        val root = activity.window.decorView
        val fields = root.all().filterIsInstance<EditText>()
        // Fields are addressed by their position in the form; the 5 typed below still shows as
        // every 15s on the card.
        fields[1].setText("hello")
        fields[3].setText("5")
        root.all().filterIsInstance<Spinner>().single().setSelection(ActionType.LOG_MARKER.ordinal)
        activity.window.decorView.click("Add automation")
        val task = AutomationStore.tasks(activity).single()
        assertEquals("LOG_MARKER", task.label)
        assertTrue(activity.window.decorView.texts().contains("LOG_MARKER · every 15s"))
        activity.window.decorView.click("Disable")
        assertTrue(activity.window.decorView.texts().contains("LOG_MARKER · every 15s · disabled"))
        activity.window.decorView.click("Delete")
        assertEquals(emptyList<ScheduledTask>(), AutomationStore.tasks(activity))
    }
}
