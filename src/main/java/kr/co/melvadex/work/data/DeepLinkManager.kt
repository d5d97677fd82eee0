package kr.co.melvadex.work.data

import android.content.Context
import android.net.Uri
import kotlinx.coroutines.flow.StateFlow
import kr.co.melvadex.work.ContractContextRoute

/**
 * 딥링크 대기 경로를 화면 상태와 분리해 보관하는 저장소.
 */
object DeepLinkManager {
    /**
     * pendingRoute and every forwarding function read this, so each throws if initialize has not
     * run yet.
     */
    private lateinit var session: ProjectLinkSession

    /** SharedPreferences에 저장된 대기 경로로 세션을 초기화한다. @param context context. */
    @Synchronized fun initialize(context: Context) {
        if (::session.isInitialized) return // 화면이 다시 만들어져도 대기 상태를 한 번만 복원한다.
        // applicationContext keeps this singleton from holding on to an Activity.
        val prefs = context.applicationContext.getSharedPreferences("project_link", Context.MODE_PRIVATE)
        // commit writes synchronously, so the destination is stored before the callback returns.
        session = ProjectLinkSession(prefs.getString("destination", null)) { prefs.edit().putString("destination", it).commit() }
    }

    /** 대기 경로를 구독한다. @return 대기 경로 Flow. */
    val pendingRoute: StateFlow<ContractContextRoute?> get() = session.pendingRoute

    /** 외부 Intent URI를 파싱해 접수하고 성공 여부를 반환한다. @param uri Intent 데이터. @return 유효성. */
    fun handleUri(uri: Uri?): Boolean = uri?.toString()?.let(ProjectLinkParser::parse)?.also(session::accept) != null

    /** 대상 화면으로 이동했음을 세션에 알린다. @param route 이동한 경로. */
    fun navigated(route: ContractContextRoute) = session.navigated(route)

    /** 경로를 표시 대상으로 세션에 전달한다. @param route 표시할 경로. */
    fun show(route: ContractContextRoute?) = session.show(route)

    /** 로그인이 필요함을 세션에 알린다. */
    fun requireLogin() = session.requireLogin()

    /** 로그인 후, requireLogin이 보존한 경로를 대기 경로로 두어 화면이 열리게 한다. */
    fun proceedAfterLogin() = session.requireLogin()

    /** 세션의 대기 상태를 정리한다. */
    fun clear() = session.clear()
}
