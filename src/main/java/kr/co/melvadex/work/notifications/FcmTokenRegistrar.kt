/*
 * Keeps this device's Firebase Cloud Messaging token in step with the server. Each function
 * switches to the IO dispatcher, catches every exception and reports the outcome as a Boolean
 * instead of throwing. refreshAndRegisterCurrentToken fetches the current token, caches it in
 * SessionManager and passes it to registerToken once an access token is present.
 * unregisterCurrentToken later reads that cached token back to delete it on the server.
 */
package kr.co.melvadex.work.notifications

import android.content.Context
import android.util.Log
import com.google.firebase.messaging.FirebaseMessaging
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.tasks.await
import kotlinx.coroutines.withContext
import kr.co.melvadex.work.data.local.SessionManager
import kr.co.melvadex.work.data.remote.NetworkModule
import kr.co.melvadex.work.data.remote.NotificationDeviceTokenRequest

object FcmTokenRegistrar {
    private const val TAG = "FcmTokenRegistrar"

    /**
     * Returns true both when the server accepted the token and when registration was skipped for
     * lack of an access token. It returns false only when fetching, caching or registering threw.
     */
    suspend fun refreshAndRegisterCurrentToken(context: Context): Boolean = withContext(Dispatchers.IO) {
        try {
            val token = FirebaseMessaging.getInstance().token.await()
            val sessionManager = SessionManager(context.applicationContext)
            // The token is cached before the access-token check, so a session without an access
            // token still keeps it for a later unregisterCurrentToken.
            sessionManager.saveFcmToken(token)
            if (NetworkModule.accessToken.isNullOrBlank()) {
                Log.d(TAG, "Access token is empty, skipped remote token registration.")
                return@withContext true
            }
            registerToken(context, token)
        } catch (e: Exception) {
            Log.w(TAG, "Failed to refresh and register current token", e)
            false
        }
    }

    suspend fun registerToken(context: Context, token: String): Boolean = withContext(Dispatchers.IO) {
        try {
            val sessionManager = SessionManager(context.applicationContext)
            val deviceId = sessionManager.getOrCreateAndroidDeviceId(context.applicationContext)
            
            val request = NotificationDeviceTokenRequest(
                platform = "ANDROID",
                token = token,
                deviceId = deviceId
            )
            // Any exception thrown by this call lands in the catch and yields false, so the
            // success log and true are reached only after the call returns.
            NetworkModule.notificationsApi.registerDeviceToken(request)
            Log.d(TAG, "Device token registered successfully on the server.")
            true
        } catch (e: Exception) {
            Log.w(TAG, "Failed to register device token on the server", e)
            false
        }
    }

    /** accessToken is the session's, read before logout clears it, so the delete still goes out signed. */
    suspend fun unregisterCurrentToken(context: Context, accessToken: String?): Boolean = withContext(Dispatchers.IO) {
        try {
            val sessionManager = SessionManager(context.applicationContext)
            val token = sessionManager.fcmToken
            
            // A missing or blank cached token leaves nothing to delete on the server, so this
            // counts as success.
            if (token.isNullOrBlank()) {
                Log.d(TAG, "No cached FCM token found. Skipping unregistration.")
                return@withContext true
            }
            
            NetworkModule.notificationsApi.deleteDeviceToken(token, "Bearer $accessToken")
            Log.d(TAG, "Device token deleted successfully from the server.")
            true
        } catch (e: Exception) {
            Log.w(TAG, "Failed to delete device token from the server", e)
            false
        }
    }
}
