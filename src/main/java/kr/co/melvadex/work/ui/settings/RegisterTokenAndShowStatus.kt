package kr.co.melvadex.work.ui.settings

import android.content.Context
import androidx.compose.runtime.MutableState
import kr.co.melvadex.work.notifications.FcmTokenRegistrar

/**
 * Suspends until the token refresh and registration finish, then overwrites the status text in
 * either case.
 */
suspend fun registerTokenAndShowStatus(context: Context, tokenRegisterStatus: MutableState<String>) {
    val success = FcmTokenRegistrar.refreshAndRegisterCurrentToken(context)
    // Any false result from the registrar shows the failure text; no other status values are
    // written here.
    tokenRegisterStatus.value = if (success) "등록 성공" else "등록 실패"
}
