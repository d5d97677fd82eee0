package kr.co.melvadex.work.ui.settings

import android.content.Context
import androidx.compose.runtime.MutableState
import kr.co.melvadex.work.notifications.FcmTokenRegistrar

/**
 * Runs the same refresh-and-register call, then writes the result to the shared status state.
 */
suspend fun registerTokenAfterPermission(context: Context, tokenRegisterStatus: MutableState<String>) {
    val success = FcmTokenRegistrar.refreshAndRegisterCurrentToken(context)
    // The status text is replaced on every run, so an earlier success can become a failure.
    tokenRegisterStatus.value = if (success) "등록 성공" else "등록 실패"
}
