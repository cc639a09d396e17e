// Stand-in for Firebase's RemoteMessage: a run builds one with its sender, data and notification.
package com.google.firebase.messaging

class RemoteMessage(
    val from: String?,
    val data: Map<String, String> = emptyMap(),
    val notification: Notification? = null
) {
    class Notification(val title: String?, val body: String?)
}
