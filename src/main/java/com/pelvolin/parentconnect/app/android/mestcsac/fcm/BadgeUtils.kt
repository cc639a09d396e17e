/*
 * Posts the app's message notification. On Android O and later it first creates the "messages"
 * channel, since such systems do not show a notification whose channel does not exist. Recreating
 * an existing channel does nothing harmful, so doing it on every call is fine. The fixed id 0
 * makes each call replace the previous notification instead of adding another, and count is shown
 * as its number.
 */
package com.pelvolin.parentconnect.app.android.mestcsac.fcm

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.os.Build

import androidx.core.app.NotificationCompat

import com.pelvolin.parentconnect.app.android.mestcsac.R

class BadgeUtils {
    companion object {
        private const val CHANNEL_ID = "messages"

        /** Posts the one message notification; count is its number, the launcher's badge. */
        fun setBadge(context: Context, count: Int, title: String?, body: String?, pendingIntent: PendingIntent) {
            val manager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                manager.createNotificationChannel(
                    NotificationChannel(CHANNEL_ID, "Messages", NotificationManager.IMPORTANCE_DEFAULT)
                )
            }
            val notification = NotificationCompat.Builder(context, CHANNEL_ID)
                .setSmallIcon(R.drawable.app_icon)
                .setContentTitle(title)
                .setContentText(body)
                .setNumber(count)
                .setAutoCancel(true)
                .setContentIntent(pendingIntent)
                .build()
            manager.notify(0, notification)
        }
    }
}
