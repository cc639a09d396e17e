/*
 * Starts the app's launcher activity under Robolectric against the local PortalServer and prints
 * the screen it reaches. That is the next started activity's short class name, or the update
 * dialog when no activity was started. It runs as a JUnit test, and main runs that test through
 * JUnitCore and exits with 0 on success and 1 otherwise.
 */
package com.pelvolin.parentconnect.app.android.mestcsac

import android.app.Activity
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import kotlin.system.exitProcess

/** The README's start, not a test: the host's part under Robolectric, with the portal stand-in. */
@RunWith(RobolectricTestRunner::class)
class Start {
    @Test
    fun start() {
        Portal.use()
        val context = RuntimeEnvironment.getApplication()
        // The launcher is resolved from the manifest's launch intent rather than by naming
        // MainActivity. The run follows whichever activity is declared as the launcher.
        val launch = context.packageManager.getLaunchIntentForPackage(context.packageName)!!
        @Suppress("UNCHECKED_CAST")
        val launcher = Class.forName(launch.component!!.className) as Class<Activity>
        val activity = Robolectric.buildActivity(launcher, launch).setup().get()
        println("Started ${launcher.simpleName}")
        // Either outcome of the update check ends the wait. Routing onward finishes the activity,
        // while an outdated version shows the dialog and leaves the activity open.
        Portal.waitUntil { activity.isFinishing || ShadowDialog.getLatestDialog() != null }
        val next = shadowOf(activity).nextStartedActivity
        println(if (next != null) "Screen: ${next.component!!.shortClassName}" else "Screen: the update dialog")
        // The HTTP server is stopped once the result is printed.
        Portal.server.stop()
    }

    companion object {
        @JvmStatic
        fun main(args: Array<String>) {
            System.setProperty("robolectric.usePreinstrumentedJars", "false")
            exitProcess(if (JUnitCore.runClasses(Start::class.java).wasSuccessful()) 0 else 1)
        }
    }
}
