package com.pelvolin.parentconnect.app.android.mestcsac

import android.os.Looper
import org.robolectric.Shadows.shadowOf
import portal.PortalServer

/** The portal stand-in, and a wait for Retrofit's callbacks, which come on OkHttp's thread. */
object Portal {
    /**
     * One server per JVM, shared by every test.
     */
    val server: PortalServer by lazy { PortalServer() }

    fun use() {
        // A test may raise minVersion, so each use sets it back.
        server.minVersion = "1.0"
        System.setProperty("rootUrl", server.url)
    }

    fun waitUntil(condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        while (true) {
            // Idling runs the work posted by runOnUiThread. Each poll waits 20 ms, with a 10 s
            // limit.
            shadowOf(Looper.getMainLooper()).idle()
            if (condition()) return
            check(System.currentTimeMillis() < end) { "timed out" }
            Thread.sleep(20)
        }
    }
}
