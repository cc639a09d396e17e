/*
 * Robolectric tests of MainActivity's routing. The first test checks that it opens the login
 * screen without the stored login flag, and the web screen with it even when the update check
 * cannot reach a server. The second checks that an outdated version gets the blocking dialog and
 * that its Ok ends the app without opening any screen.
 */
package com.pelvolin.parentconnect.app.android.mestcsac

import androidx.appcompat.app.AlertDialog
import com.pelvolin.parentconnect.app.android.mestcsac.Portal.waitUntil
import com.pelvolin.parentconnect.app.android.mestcsac.utility.Constants
import com.pelvolin.parentconnect.app.android.mestcsac.utility.SharedValues
import org.junit.Assert.*
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    @Before
    fun portal() = Portal.use()

    private fun nextScreen(): String {
        val activity = Robolectric.setupActivity(MainActivity::class.java)
        // openNext calls finish right after startActivity, so once the activity is finishing the
        // next intent is recorded.
        waitUntil { activity.isFinishing }
        return shadowOf(activity).nextStartedActivity.component!!.className
    }

    @Test
    fun opensTheLoginScreenOrThePortalWhenLoggedInEvenWithoutTheServer() {
        assertEquals(LoginActivity::class.java.name, nextScreen())
        SharedValues.add(RuntimeEnvironment.getApplication(), Constants.LOGIN_FLAG, "true")
        // Pointing rootUrl at an address with no server makes the update check fail. The failure
        // path must still route by the login flag.
        System.setProperty("rootUrl", "http://127.0.0.1:1/")
        assertEquals(WebviewActivity::class.java.name, nextScreen())
    }

    @Test
    fun anOutdatedVersionMustBeUpdatedAndOkClosesTheApp() {
        // Portal.use resets minVersion to "1.0" before each test. Raising it here makes the
        // server's older-than comparison answer "true" for the app's version.
        Portal.server.minVersion = "1.2"
        val activity = Robolectric.setupActivity(MainActivity::class.java)
        waitUntil { ShadowDialog.getLatestDialog() != null }
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        waitUntil { activity.isFinishing }
        // Ok only finishes the activity and starts nothing.
        assertNull(shadowOf(activity).nextStartedActivity)
    }
}
