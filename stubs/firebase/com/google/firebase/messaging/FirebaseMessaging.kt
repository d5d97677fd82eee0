// Stand-in for Firebase Cloud Messaging's client entry point (com.google.firebase.messaging.FirebaseMessaging).
// Google's push cloud can't be reached here, so the device's registration token is a random id made the first
// time it is asked for and kept in the application's SharedPreferences; later calls, and later runs, get the
// same token. Only what the app calls is here: getInstance() and token.
package com.google.firebase.messaging

import android.content.Context
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import java.util.UUID

class FirebaseMessaging private constructor(private val context: Context) {

    /** The device's registration token, already complete. */
    val token: Task<String>
        get() = synchronized(FirebaseMessaging::class.java) {
            val prefs = context.getSharedPreferences("firebase_messaging_stub", Context.MODE_PRIVATE)
            val token = prefs.getString("token", null)
                ?: UUID.randomUUID().toString().also { prefs.edit().putString("token", it).commit() }
            Tasks.forResult(token)
        }

    /**
     * Unlike the real getInstance, which throws IllegalStateException when no default FirebaseApp
     * is initialized, this one needs no FirebaseApp.
     */
    companion object {
        /** The real client finds the application through its own start-up provider; this reads the running one. */
        @JvmStatic
        fun getInstance(): FirebaseMessaging = FirebaseMessaging(
            Class.forName("android.app.ActivityThread").getMethod("currentApplication").invoke(null) as Context
        )
    }
}
