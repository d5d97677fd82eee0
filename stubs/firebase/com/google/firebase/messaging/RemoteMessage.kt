// Stand-in for Firebase Cloud Messaging's push message (com.google.firebase.messaging.RemoteMessage):
// its notification part (title, body) and its data part, built directly by a run or test.
package com.google.firebase.messaging

class RemoteMessage(
    val data: Map<String, String> = emptyMap(),
    val notification: Notification? = null,
) {
    /**
     * Only title and body here; Firebase's Notification has more fields and no public constructor.
     */
    class Notification(val title: String?, val body: String?)
}
