/*
 * Handles Firebase Cloud Messaging callbacks. Each incoming message is logged and becomes a badge
 * notification that opens MainActivity. Each new registration token is written to the Firebase
 * Realtime Database and also saved locally. The badge count is kept in SharedValues under
 * "bcount", so it persists between messages and grows by one per message.
 */
package com.pelvolin.parentconnect.app.android.mestcsac.fcm

import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.util.Log

import com.pelvolin.parentconnect.app.android.mestcsac.MainActivity
import com.pelvolin.parentconnect.app.android.mestcsac.utility.SharedValues
import com.google.firebase.database.DatabaseReference
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage

class FCMessagingService : FirebaseMessagingService() {
    private val tag = "FCM_MESSAGE"
    override fun onMessageReceived(remoteMessage: RemoteMessage) {

        // The !! throws if the sender is null, so no notification is shown for that message.
        Log.d(tag, "From: " + remoteMessage.from!!)

        // Check if message contains a data payload.
        if (remoteMessage.data.isNotEmpty()) {
            Log.d(tag, "Message data payload: " + remoteMessage.data)
        }

        // Check if message contains a notification payload.
        if (remoteMessage.notification != null) {
            Log.d(tag, "Message Notification Body: " + remoteMessage.notification!!.body)
        }

        sendNotification(remoteMessage)
    }


    private fun sendNotification(remoteMessage: RemoteMessage) {

        // This is null for data-only messages, so the title and body handed to BadgeUtils are
        // null.
        val notification = remoteMessage.notification




        val intent = Intent(this, MainActivity::class.java)
        // CLEAR_TOP closes any activities above an existing MainActivity in the task, so no extra
        // copy is stacked on top of them.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
        val pendingIntent = PendingIntent.getActivity(this, 0 /* Request code */, intent,
            PendingIntent.FLAG_ONE_SHOT)


        // Increment the stored badge count, starting from "0" when nothing is stored
        var n=SharedValues.get(this, "bcount","0")
        if (SharedValues.get(this, "bcount","0")==null){
            n="0"
        }
        // For example, a stored "4" saves "5" and the badge shows 5. A non-numeric stored value
        // makes toInt throw.
        SharedValues.add(this,"bcount",(n!!.toInt()+1).toString())
        BadgeUtils.setBadge(this,(n.toInt()+1),notification?.title,notification?.body,pendingIntent)

    }

    override fun onNewToken(token: String) {
        Log.d(tag, token)


        val mFirebaseDatabase = FirebaseDatabase.getInstance().getReference("users")
        // The value is written at users/<scode>/<parentId>/<token>/token. It falls back to "<>"
        // and "unknown" when those keys are not yet stored.
        mFirebaseDatabase.child(SharedValues.get(this,"scode", "<>").toString()).child(SharedValues.get(this,"parentId", "unknown").toString()).child(token).child("token").setValue(token)
        SharedValues.add(this,"token",token)
    }
}
