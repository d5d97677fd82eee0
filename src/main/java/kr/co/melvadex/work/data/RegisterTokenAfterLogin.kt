/*
 * Refreshes and registers the current push token, logging and swallowing any exception so the
 * detached launch in loginAttempt cannot fail.
 */
package kr.co.melvadex.work.data

import android.util.Log
import kr.co.melvadex.work.notifications.FcmTokenRegistrar

internal suspend fun DefaultDataRepository.registerTokenAfterLogin() {
    try {
        FcmTokenRegistrar.refreshAndRegisterCurrentToken(appContext)
    } catch (e: Exception) {
        Log.w("DataRepository", "Failed post-login token registration", e)
    }
}
