/*
 * Robolectric tests of FCMessagingService, using Firebase classes whose FirebaseDatabase keeps its
 * values in a map that the token test reads back. One test checks that every message raises the
 * badge count stored under "bcount" and reposts a single notification that opens MainActivity. The
 * other checks that a new token is written under the stored school code and parent id and kept
 * under "token".
 */
package com.pelvolin.parentconnect.app.android.mestcsac.fcm

import android.app.NotificationManager
import androidx.core.app.NotificationCompat.EXTRA_TITLE
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.messaging.RemoteMessage
import com.pelvolin.parentconnect.app.android.mestcsac.MainActivity
import com.pelvolin.parentconnect.app.android.mestcsac.utility.SharedValues
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class FCMessagingServiceTest {
    private val service = Robolectric.setupService(FCMessagingService::class.java)

    /**
     * single() fails unless exactly one notification is posted, so each message must replace the
     * previous one.
     */
    private fun notification() = shadowOf(service.getSystemService(NotificationManager::class.java)).allNotifications.single()

    @Test
    fun eachMessageRaisesTheBadgeCountAndTheNotificationOpensTheApp() {
        service.onMessageReceived(RemoteMessage("portal", notification = RemoteMessage.Notification("Homework", "Maths page 12")))
        assertEquals("Homework", notification().extras.getString(EXTRA_TITLE))
        assertEquals(MainActivity::class.java.name, shadowOf(notification().contentIntent).savedIntent.component!!.className)

        // A data-only message still posts a notification, with no title, and the stored count
        // rises to 2.
        service.onMessageReceived(RemoteMessage("portal", mapOf("type" to "fees")))
        assertEquals("2", SharedValues.get(service, "bcount", null))
        assertEquals(2, notification().number)
        assertNull(notification().extras.getCharSequence(EXTRA_TITLE))
        // A null body is accepted, and the count rises to 3.
        service.onMessageReceived(RemoteMessage("portal", notification = RemoteMessage.Notification("Holiday", null)))
        assertEquals(3, notification().number)
    }

    @Test
    fun aNewTokenIsWrittenUnderTheSchoolAndParent() {
        val values = FirebaseDatabase.getInstance().values
        service.onNewToken("token-a")
        // With no scode or parentId stored, "<>" and "unknown" take their places in the path. The
        // token is both the key under the parent id and the stored value.
        assertEquals("token-a", values["users/<>/unknown/token-a/token"])
        SharedValues.add(service, "scode", "0027")
        SharedValues.add(service, "parentId", "101")
        service.onNewToken("token-b")
        assertEquals("token-b", values["users/0027/101/token-b/token"])
        // The latest token is also kept locally under "token".
        assertEquals("token-b", SharedValues.get(service, "token", null))
    }
}
