package kr.co.melvadex.work.ui.settings

import android.content.Context
import kr.co.melvadex.work.notifications.FcmTokenRegistrar

/**
 * Runs the same refresh-and-register call, then returns the status text for the result.
 */
suspend fun registerAfterPermission(context: Context): String {
    val success = FcmTokenRegistrar.refreshAndRegisterCurrentToken(context)
    // The status text is replaced on every run, so an earlier success can become a failure.
    return if (success) "등록 성공" else "등록 실패"
}
