/*
 * Robolectric tests that click LoginActivity's buttons against the local PortalServer that
 * Portal.use sets up before each test. Portal.waitUntil drains the main looper until the network
 * callback's effect appears. The tests cover the full path from number to tapped school, refusal
 * of an unregistered number and of a wrong OTP, and blank fields being refused without any call.
 */
package com.pelvolin.parentconnect.app.android.mestcsac

import android.os.Looper
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.pelvolin.parentconnect.app.android.mestcsac.Portal.waitUntil
import com.pelvolin.parentconnect.app.android.mestcsac.utility.SharedValues
import org.junit.Assert.*
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.util.logging.Logger

@RunWith(RobolectricTestRunner::class)
class LoginActivityTest {
    private val activity by lazy { Robolectric.setupActivity(LoginActivity::class.java) }
    private val phone by lazy { activity.findViewById<EditText>(R.id.phone) }
    private val otp by lazy { activity.findViewById<EditText>(R.id.otp) }
    private val schools by lazy { activity.findViewById<RecyclerView>(R.id.schoolList) }
    private val otpStepShown get() = activity.findViewById<View>(R.id.otpLayout).visibility == View.VISIBLE

    @Before
    fun portal() = Portal.use()

    private fun askForOtp(number: String) {
        phone.setText(number)
        activity.findViewById<Button>(R.id.sendOtp).performClick()
    }

    private fun verify(code: String) {
        otp.setText(code)
        activity.findViewById<Button>(R.id.verify).performClick()
    }

    @Test
    fun logsInWithTheOtpAndOpensThePortalForTheTappedSchool() {
        val logged = StringBuilder()
        // Collects OkHttp's log messages while still letting them through. The final assert then
        // checks that no "otp=" text was logged.
        Logger.getLogger("okhttp3.OkHttpClient").setFilter { logged.append(it.message); true }
        askForOtp("9123456780")
        waitUntil { otpStepShown }
        // The code is the one the server generated and kept in otps when it handled signup.
        verify(Portal.server.otps["9123456780"]!!)
        waitUntil { schools.adapter != null }
        // RecyclerView creates no row views until it is measured and laid out. These two calls
        // make getChildAt work.
        schools.measure(0, 0)
        schools.layout(0, 0, 1000, 2000)
        // Child 1 is the second row; its expected name comes from the server's school data.
        assertEquals("Green Valley Junior Wing", (schools.getChildAt(1) as TextView).text.toString())

        schools.getChildAt(1).performClick()
        val next = shadowOf(activity).nextStartedActivity
        assertEquals(WebviewActivity::class.java.name, next.component!!.className)
        assertTrue(next.getBooleanExtra("bypass", false))
        // All four stored values are checked together. "0027" and "205" are the tapped school's
        // code and id as the server returned them.
        assertEquals(listOf("9123456780", Portal.server.otps["9123456780"], "0027", "205"),
            listOf("phone", "otp", "scode", "parentId").map { SharedValues.get(activity, it, null) })
        assertTrue(activity.isFinishing)
        assertFalse("otp=" in logged)
    }

    @Test
    fun refusesAnUnknownNumberAndAWrongOtp() {
        askForOtp("5550000000")
        waitUntil { ShadowToast.getTextOfLatestToast() == "This mobile number is not registered" }
        askForOtp("9876543210")
        waitUntil { otpStepShown }
        verify("99999")
        waitUntil { ShadowToast.getTextOfLatestToast() == "Wrong OTP" }
        assertNull(schools.adapter)
    }

    @Test
    fun refusesEmptyFieldsWithoutACall() {
        // A single space trims to empty, so it is refused like an empty field.
        askForOtp(" ")
        verify("")
        assertEquals("Enter your mobile number", phone.error)
        assertEquals("Enter the OTP", otp.error)
        // Sleeping and then draining the main looper gives any stray network callback time to post
        // a toast. A toast count of zero therefore shows that neither button made a call.
        Thread.sleep(500)
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(0, ShadowToast.shownToastCount())
    }
}
