// Stand-in for Firebase Cloud Messaging's service base class (com.google.firebase.messaging.FirebaseMessagingService).
// Google's push cloud can't be reached here, so nothing delivers to it on its own: a run or test creates the
// subclass and calls onNewToken / onMessageReceived itself.
package com.google.firebase.messaging

import android.app.Service
import android.content.Intent
import android.os.IBinder

open class FirebaseMessagingService : Service() {
    /** Called with the device's new registration token. */
    open fun onNewToken(token: String) {}

    /** Called with each push message that arrives. */
    open fun onMessageReceived(message: RemoteMessage) {}

    /**
     * Binding gives null here, while the real service's base class returns a binder.
     */
    override fun onBind(intent: Intent?): IBinder? = null
}
