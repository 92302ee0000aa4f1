/*
 * Launches the app's launcher activity under Robolectric and checks the privacy gate it shows:
 * Agree starts MainActivity and is remembered for later launches, while Disagree finishes without
 * starting anything and is not remembered. Dialog buttons are pressed through click(), which
 * drains the main looper before any assertion.
 */
package cn.torvovio.crane_plugin

import android.app.Activity
import android.app.AlertDialog
import android.os.Looper
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog

@RunWith(RobolectricTestRunner::class)
class PrivacyActivityTest {

    /** Starts the activity that the manifest names as the launcher, as the device's home screen would. */
    private fun launch(): Activity {
        val app = RuntimeEnvironment.getApplication()
        // The !! fails the test at once if the manifest declares no launcher activity for the
        // package.
        val intent = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        @Suppress("UNCHECKED_CAST")
        val type = Class.forName(intent.component!!.className) as Class<Activity>
        return Robolectric.buildActivity(type, intent).setup().get()
    }

    private fun click(dialog: AlertDialog, button: Int) {
        dialog.getButton(button).performClick()
        // Dialog button clicks are delivered as messages on the main looper, so idling runs their
        // handlers before the caller asserts.
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun agreeOpensMainOnceAndForAll() {
        val first = launch()
        val dialog = ShadowAlertDialog.getLatestAlertDialog()
        assertTrue(dialog.isShowing)
        assertNull(shadowOf(first).nextStartedActivity)

        click(dialog, AlertDialog.BUTTON_POSITIVE)
        assertEquals(MainActivity::class.java.name, shadowOf(first).nextStartedActivity.component?.className)
        assertTrue(first.isFinishing)

        val second = launch()
        // Getting back the same dialog means the second launch showed none, because the first
        // launch stored the acceptance.
        assertSame(dialog, ShadowAlertDialog.getLatestAlertDialog())
        assertEquals(MainActivity::class.java.name, shadowOf(second).nextStartedActivity.component?.className)
        assertTrue(second.isFinishing)
    }

    @Test
    fun disagreeClosesAndAsksAgainNextTime() {
        val first = launch()
        val dialog = ShadowAlertDialog.getLatestAlertDialog()
        // Back must not dismiss the dialog, so it is still showing afterwards.
        dialog.onBackPressed()
        assertTrue(dialog.isShowing)

        click(dialog, AlertDialog.BUTTON_NEGATIVE)
        assertTrue(first.isFinishing)
        assertNull(shadowOf(first).nextStartedActivity)

        launch()
        assertNotSame(dialog, ShadowAlertDialog.getLatestAlertDialog())
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing)
    }
}
