/*
 * Keeps the signed-in session as string entries in one private preferences file. saveSession
 * writes a whole login at once, updateTokens replaces only the two tokens and the expiry, and
 * clearSession removes exactly the keys that saveSession writes. The getters read the file on
 * every access instead of caching, so a value written by any of these methods is visible at once.
 */
package kr.co.melvadex.work.data.local

import android.content.Context
import java.util.UUID

/**
 * The stored login session in SharedPreferences. The push token and the device id belong to the
 * installation, so clearSession keeps them.
 */
class SessionManager(context: Context) {
    /**
     * applicationContext keeps a passed Activity from being held here; the file name and mode must
     * match those used in getOrCreateAndroidDeviceId, which opens the same file.
     */
    private val prefs = context.applicationContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

    /** A stored access token is what makes a session; expiry is left to the server's 401. */
    val isLoggedIn: Boolean get() = !accessToken.isNullOrBlank()
    val employeeId: String? get() = prefs.getString(KEY_EMPLOYEE_ID, null)
    val userName: String? get() = prefs.getString(KEY_NAME, null)
    val userEmail: String? get() = prefs.getString(KEY_EMAIL, null)
    /**
     * The codes are stored as one newline-joined string. Splitting an absent or empty value gives
     * [""], and the filter drops it, so saving an empty list reads back as an empty list, and
     * empty codes saved among others are dropped.
     */
    val permissionCodes: List<String>
        get() = prefs.getString(KEY_PERMISSION_CODES, null).orEmpty().split('\n').filter { it.isNotEmpty() }
    val accessToken: String? get() = prefs.getString(KEY_ACCESS_TOKEN, null)
    val refreshToken: String? get() = prefs.getString(KEY_REFRESH_TOKEN, null)

    val fcmToken: String? get() = prefs.getString(KEY_FCM_TOKEN, null)

    /** commit writes synchronously, so the session is on disk before the login flows change. */
    fun saveSession(
        employeeId: String,
        name: String,
        email: String?,
        permissionCodes: List<String>,
        accessToken: String,
        refreshToken: String?,
        expiresAt: String?,
    ) {
        prefs.edit()
            .putString(KEY_EMPLOYEE_ID, employeeId)
            .putString(KEY_NAME, name)
            .putString(KEY_EMAIL, email)
            .putString(KEY_PERMISSION_CODES, permissionCodes.joinToString("\n"))
            .putString(KEY_ACCESS_TOKEN, accessToken)
            .putString(KEY_REFRESH_TOKEN, refreshToken)
            .putString(KEY_EXPIRES_AT, expiresAt)
            .commit()
    }

    /**
     * Leaves the user fields untouched; unlike in saveSession, the refresh token is required here,
     * and a null expiresAt removes the key, as putString with null does in SharedPreferences.
     */
    fun updateTokens(accessToken: String, refreshToken: String, expiresAt: String?) {
        prefs.edit()
            .putString(KEY_ACCESS_TOKEN, accessToken)
            .putString(KEY_REFRESH_TOKEN, refreshToken)
            .putString(KEY_EXPIRES_AT, expiresAt)
            .commit()
    }

    fun clearSession() {
        prefs.edit()
            .remove(KEY_EMPLOYEE_ID)
            .remove(KEY_NAME)
            .remove(KEY_EMAIL)
            .remove(KEY_PERMISSION_CODES)
            .remove(KEY_ACCESS_TOKEN)
            .remove(KEY_REFRESH_TOKEN)
            .remove(KEY_EXPIRES_AT)
            .commit()
    }

    fun saveFcmToken(token: String) {
        prefs.edit().putString(KEY_FCM_TOKEN, token).commit()
    }

    /** Made once per installation and kept, so the server sees the same device across logins. */
    @Synchronized
    fun getOrCreateAndroidDeviceId(context: Context): String {
        val prefs = context.applicationContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        // @Synchronized makes the read and the first write one step per instance, so two
        // concurrent first calls on it cannot store two different UUIDs.
        return prefs.getString(KEY_DEVICE_ID, null) ?: UUID.randomUUID().toString().also {
            prefs.edit().putString(KEY_DEVICE_ID, it).commit()
        }
    }

    private companion object {
        const val PREFS_NAME = "session"
        const val KEY_EMPLOYEE_ID = "employee_id"
        const val KEY_NAME = "name"
        const val KEY_EMAIL = "email"
        const val KEY_PERMISSION_CODES = "permission_codes"
        const val KEY_ACCESS_TOKEN = "access_token"
        const val KEY_REFRESH_TOKEN = "refresh_token"
        const val KEY_EXPIRES_AT = "expires_at"
        const val KEY_FCM_TOKEN = "fcm_token"
        const val KEY_DEVICE_ID = "device_id"
    }
}
