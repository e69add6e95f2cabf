package co.veldatec.activitylogger

import drive.DriveServer
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

// The README's start: the host's part, opening the launcher and printing its screen.
@RunWith(RobolectricTestRunner::class)
class StartExample {
    @Test
    fun start() {
        val drive = DriveServer().start()
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        activity.window.decorView.texts().filter(String::isNotBlank).forEach(::println)
        drive.stop()
    }
}
