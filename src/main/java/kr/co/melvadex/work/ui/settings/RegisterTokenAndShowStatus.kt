package kr.co.melvadex.work.ui.settings

import android.content.Context
import kr.co.melvadex.work.notifications.FcmTokenRegistrar

/**
 * Suspends until the token refresh and registration finish, then returns the status text in
 * either case.
 */
suspend fun retryFcmRegistration(context: Context): String {
    val success = FcmTokenRegistrar.refreshAndRegisterCurrentToken(context)
    // Any false result from the registrar shows the failure text; no other status values are
    // returned here.
    return if (success) "등록 성공" else "등록 실패"
}
