/*
 * Implements DataRepository as the app's gateway to the server. It exposes login state and the
 * signed-in user as StateFlows, and wraps each remote call in a Result on the IO dispatcher. Every
 * server call runs through executeAuthenticated. On an HTTP 401 it refreshes the tokens once under
 * a mutex and repeats the request, and it clears the local session when that fails. Session state
 * is split across SessionManager, the shared access token on NetworkModule and the two state
 * flows, and clearLocalSession resets all of them. Login, logout and expiry also drive
 * DeepLinkManager, which keeps a pending destination only when the session ends without an
 * explicit logout.
 */
package kr.co.melvadex.work.data

import android.content.Context
import android.util.Log
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kr.co.melvadex.work.data.local.SessionManager
import kr.co.melvadex.work.data.remote.AuthLoginResponse
import kr.co.melvadex.work.data.remote.AuthRefreshRequest
import kr.co.melvadex.work.data.remote.ContactListResponse
import kr.co.melvadex.work.data.remote.ContractListResponse
import kr.co.melvadex.work.data.remote.FactoryCheckItem
import kr.co.melvadex.work.data.remote.MaterialQrByMaterialResponse
import kr.co.melvadex.work.data.remote.MaterialQrMessageListResponse
import kr.co.melvadex.work.data.remote.MaterialQrMessageResponse
import kr.co.melvadex.work.data.remote.MobileBomDetailResponse
import kr.co.melvadex.work.data.remote.MobileContractContextResponse
import kr.co.melvadex.work.data.remote.MobileWorkStatusResponse
import kr.co.melvadex.work.data.remote.NetworkModule
import kr.co.melvadex.work.data.remote.ProjectMarkingBomItemsResponse
import kr.co.melvadex.work.data.remote.ProjectMarkingProjectListResponse
import kr.co.melvadex.work.data.remote.SiteReceiveItem
import kr.co.melvadex.work.notifications.FcmTokenRegistrar
import retrofit2.HttpException

/**
 * Takes any Context but keeps only its application context, so holding the repository does not pin
 * an Activity. Construction has side effects: it initializes DeepLinkManager, installs the stored
 * access token and may start token registration.
 */
class DefaultDataRepository(context: Context) : DataRepository {

    internal val appContext = context.applicationContext
    /**
     * The persistent store that both state flows and the NetworkModule token are seeded from at
     * construction.
     */
    internal val sessionManager = SessionManager(appContext)
    /**
     * Serializes token refreshes. When several requests fail with 401 at once, they refresh one
     * after another instead of sending parallel refresh calls, and each reads the refresh token
     * only once it holds the lock.
     */
    private val sessionRefreshMutex = Mutex()

    /**
     * Seeded once from the stored session. In this class only clearLocalSession writes it, and
     * only to false. Internal visibility lets other code in the module update it.
     */
    internal val _isLoggedIn = MutableStateFlow(sessionManager.isLoggedIn)
    override val isLoggedIn: StateFlow<Boolean> = _isLoggedIn.asStateFlow()

    /**
     * Rebuilds the profile from storage when a session survives an app restart, and is null
     * otherwise; clearLocalSession resets it to null.
     */
    internal val _userData = MutableStateFlow<UserData?>(
        if (sessionManager.isLoggedIn) {
            // Missing stored id and name become empty strings. The email is passed through as
            // stored.
            UserData(
                employeeId = sessionManager.employeeId.orEmpty(),
                name = sessionManager.userName.orEmpty(),
                email = sessionManager.userEmail,
                permissionCodes = sessionManager.permissionCodes
            )
        } else {
            null
        }
    )
    override val userData: StateFlow<UserData?> = _userData.asStateFlow()

    /**
     * A cold flow: each collector waits 500 ms and then receives the same fixed list of four
     * Korean labels. Nothing here reads the server or the session.
     */
    override val data: Flow<List<String>> = flow {
        delay(500)
        emit(
            listOf(
                "자재 입고 등록",
                "자재 위치 확인",
                "재고 실사 시작",
                "출고 대기 목록"
            )
        )
    }

    /**
     * The stored access token is copied to NetworkModule before any request can be made, so calls
     * after an app restart carry it without a new login.
     */
    init {
        // 딥링크 매니저 초기화
        DeepLinkManager.initialize(appContext)
        
        // 저장된 토큰을 적용하고, 로그인 상태라면 FCM 토큰 등록
        NetworkModule.accessToken = sessionManager.accessToken
        // Registration is skipped when the flag says logged in but no usable access token is
        // stored.
        if (sessionManager.isLoggedIn && !sessionManager.accessToken.isNullOrBlank()) {
            // A new scope that nothing here keeps or cancels, so construction returns at once and
            // a registration failure is only logged.
            CoroutineScope(Dispatchers.IO).launch {
                try {
                    FcmTokenRegistrar.refreshAndRegisterCurrentToken(appContext)
                } catch (e: Exception) {
                    Log.w("DataRepository", "Failed initial token registration", e)
                }
            }
        }
    }

    override fun logout() {
        // 로그아웃 시 딥링크 상태 초기화
        DeepLinkManager.clear()
        
        // 로그아웃 시 FCM 토큰 해제 (세션을 지우기 전의 액세스 토큰으로)
        val accessToken = NetworkModule.accessToken
        // The token is read before the launch, not inside it. clearLocalSession below runs
        // immediately and sets NetworkModule.accessToken to null, so a read inside the coroutine
        // could see null.
        CoroutineScope(Dispatchers.IO).launch {
            try {
                FcmTokenRegistrar.unregisterCurrentToken(appContext, accessToken)
            } catch (e: Exception) {
                Log.w("DataRepository", "Failed to unregister token during logout", e)
            }
        }
        
        // Passing false skips DeepLinkManager.requireLogin, so a deliberate logout leaves no
        // destination to resume; the deep link state was already cleared above.
        clearLocalSession(preserveDestination = false)
    }

    /**
     * Every failure, including a refused login, comes back as Result.failure instead of being
     * thrown. loginAttempt stores the session and starts the token registration; a saved deep
     * link then opens.
     */
    override suspend fun login(employeeId: String, password: String): Result<AuthLoginResponse> {
        return withContext(Dispatchers.IO) {
            // onSuccess runs only for a successful Result, so proceedAfterLogin is not called
            // after a failed attempt.
            loginAttempt(employeeId, password).onSuccess {
                // 로그인 성공 후 저장된 Deep Link 처리
                DeepLinkManager.proceedAfterLogin()
            }
        }
    }

    override suspend fun listContracts(
        keyword: String?,
        page: Int,
        pageSize: Int
    ): Result<ContractListResponse> {
        return withContext(Dispatchers.IO) {
            try {
                // The paging arguments pass through unchanged. On a 401 the whole call is repeated
                // with the same keyword and page after a successful refresh.
                val response = executeAuthenticated {
                    requestContractsPage(
                        keyword = keyword,
                        page = page,
                        pageSize = pageSize
                    )
                }
                Result.success(response)
            } catch (e: Exception) {
                // HTTP and I/O errors, including a 401 that outlasts the refresh, come back as
                // Result.failure rather than being thrown. This catch also takes cancellation.
                Result.failure(e)
            }
        }
    }

    override suspend fun listContacts(
        keyword: String?,
        page: Int,
        pageSize: Int
    ): Result<ContactListResponse> {
        return withContext(Dispatchers.IO) {
            try {
                val response = executeAuthenticated {
                    requestContactsPage(
                        keyword = keyword,
                        page = page,
                        pageSize = pageSize
                    )
                }
                Result.success(response)
            } catch (e: Exception) {
                Result.failure(e)
            }
        }
    }

    override suspend fun getWorkStatus(
        keyword: String?,
        page: Int,
        pageSize: Int
    ): Result<MobileWorkStatusResponse> {
        return withContext(Dispatchers.IO) {
            try {
                val response = executeAuthenticated {
                    getWorkStatusResponse(
                        keyword = keyword,
                        page = page,
                        pageSize = pageSize
                    )
                }
                Result.success(response)
            } catch (e: Exception) {
                Result.failure(e)
            }
        }
    }

    override suspend fun listMaterialQrMessages(): Result<MaterialQrMessageListResponse> {
        return withContext(Dispatchers.IO) {
            try {
                Result.success(
                    executeAuthenticated {
                        requestMaterialQrMessages()
                    }
                )
            } catch (e: Exception) {
                Result.failure(e)
            }
        }
    }

    override suspend fun listMarkingProjects(search: String?): Result<ProjectMarkingProjectListResponse> {
        return withContext(Dispatchers.IO) {
            try {
                Result.success(
                    executeAuthenticated {
                        requestMarkingProjects(search = search)
                    }
                )
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                Result.failure(e)
            }
        }
    }

    override suspend fun getMarkingBomItems(contractId: Long): Result<ProjectMarkingBomItemsResponse> {
        return withContext(Dispatchers.IO) {
            try {
                Result.success(
                    executeAuthenticated {
                        getBomItems(contractId = contractId)
                    }
                )
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                Result.failure(e)
            }
        }
    }

    override suspend fun getMarkingBomItemMessage(
        contractId: Long,
        bomItemId: Long
    ): Result<MaterialQrMessageResponse> {
        return withContext(Dispatchers.IO) {
            try {
                Result.success(
                    executeAuthenticated {
                        getBomItemMessage(
                            contractId = contractId,
                            bomItemId = bomItemId
                        )
                    }
                )
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                Result.failure(e)
            }
        }
    }

    override suspend fun getMaterialQrMessage(
        messageId: Long,
        contractId: Long?
    ): Result<MaterialQrMessageResponse> {
        return withContext(Dispatchers.IO) {
            try {
                Result.success(
                    executeAuthenticated {
                        // Fully qualified on purpose: an unqualified call with these arguments
                        // would resolve to this member and recurse. The qualified name selects the
                        // package-level function.
                        kr.co.melvadex.work.data.getMaterialQrMessage(
                            messageId = messageId,
                            contractId = contractId
                        )
                    }
                )
            } catch (e: Exception) {
                Result.failure(e)
            }
        }
    }

    override suspend fun getMaterialQrMessageByMaterialId(
        materialId: Long
    ): Result<MaterialQrByMaterialResponse> {
        return withContext(Dispatchers.IO) {
            try {
                Result.success(
                    executeAuthenticated {
                        // Qualified for the same reason as getMaterialQrMessage, to reach the
                        // package-level function and not this member.
                        kr.co.melvadex.work.data.getMaterialQrMessageByMaterialId(
                            materialId = materialId
                        )
                    }
                )
            } catch (e: Exception) {
                Result.failure(e)
            }
        }
    }

    override suspend fun getMaterialQrMessageByMaterialCode(
        materialCode: String
    ): Result<MaterialQrByMaterialResponse> {
        return withContext(Dispatchers.IO) {
            try {
                Result.success(
                    executeAuthenticated {
                        kr.co.melvadex.work.data.getMaterialQrMessageByMaterialCode(
                            materialCode = materialCode
                        )
                    }
                )
            } catch (e: Exception) {
                Result.failure(e)
            }
        }
    }

    override suspend fun resolveContract(
        contractId: Long?,
        managementNo: String?,
        contractNo: String?,
        materialId: Long?,
        materialCode: String?,
        shipmentReceiptId: Long?,
        shipmentReceiptItemId: Long?,
        source: String?
    ): Result<MobileContractContextResponse> {
        return withContext(Dispatchers.IO) {
            try {
                // No key is checked or required here; all eight nullable values, null ones
                // included, are passed on as given.
                val response = executeAuthenticated {
                    requestResolveContract(
                        contractId = contractId,
                        managementNo = managementNo,
                        contractNo = contractNo,
                        materialId = materialId,
                        materialCode = materialCode,
                        shipmentReceiptId = shipmentReceiptId,
                        shipmentReceiptItemId = shipmentReceiptItemId,
                        source = source
                    )
                }
                Result.success(response)
            } catch (e: Exception) {
                Result.failure(e)
            }
        }
    }

    override suspend fun getBomDetail(contractId: Long, bomId: Long): Result<MobileBomDetailResponse> {
        return withContext(Dispatchers.IO) {
            try {
                val response = executeAuthenticated {
                    getBomDetailResponse(contractId, bomId)
                }
                Result.success(response)
            } catch (e: Exception) {
                Result.failure(e)
            }
        }
    }

    override suspend fun factoryCheck(
        id: Long,
        factoryManagerName: String?,
        items: List<FactoryCheckItem>
    ): Result<Unit> {
        return withContext(Dispatchers.IO) {
            try {
                // The response value is discarded. Reaching the next line means the request did
                // not throw, and that alone becomes Result.success(Unit).
                executeAuthenticated {
                    sendFactoryCheck(id = id, factoryManagerName = factoryManagerName, items = items)
                }
                Result.success(Unit)
            } catch (e: Exception) {
                Result.failure(e)
            }
        }
    }

    override suspend fun siteReceive(
        id: Long,
        siteManagerName: String?,
        items: List<SiteReceiveItem>
    ): Result<Unit> {
        return withContext(Dispatchers.IO) {
            try {
                executeAuthenticated {
                    sendSiteReceive(id = id, siteManagerName = siteManagerName, items = items)
                }
                Result.success(Unit)
            } catch (e: Exception) {
                Result.failure(e)
            }
        }
    }

    override suspend fun shipComplete(id: Long): Result<Unit> {
        return withContext(Dispatchers.IO) {
            try {
                executeAuthenticated {
                    requestShipComplete(id)
                }
                Result.success(Unit)
            } catch (e: Exception) {
                Result.failure(e)
            }
        }
    }

    /**
     * Example: the first call gets a 401, the refresh stores new tokens, and the retry returns a
     * body, which the caller receives. If the retry instead gets a 404, that HttpException is
     * thrown and the new session stays. Errors that are not HttpException pass straight through
     * without a refresh.
     */
    private suspend fun <T> executeAuthenticated(request: suspend () -> T): T {
        return try {
            request()
        } catch (error: HttpException) {
            // Only 401 triggers a refresh. A 403 or 500, for example, is rethrown at once and the
            // session is kept.
            if (error.code() != 401) throw error

            if (refreshSession()) {
                try {
                    // The request is repeated at most once, so a server that keeps answering 401
                    // cannot cause a refresh loop.
                    request()
                } catch (retryError: HttpException) {
                    // A 401 right after a fresh token means the new session is refused too, so the
                    // local session is dropped. Any other retry error is rethrown with the session
                    // intact.
                    if (retryError.code() == 401) {
                        clearLocalSession()
                    }
                    throw retryError
                }
            } else {
                // The refresh failed because of a missing token, a refusal or an error. The
                // session is cleared and the caller sees the original 401.
                clearLocalSession()
                throw error
            }
        }
    }

    /**
     * Returns true only when the server answered with success and gave both a non-blank access
     * token and a non-blank refresh token. Every other outcome returns false, including a thrown
     * exception other than cancellation.
     */
    private suspend fun refreshSession(): Boolean {
        return sessionRefreshMutex.withLock {
            // Read inside the lock, so a waiting caller reads the token only after the previous
            // refresh has finished storing its result.
            val refreshToken = sessionManager.refreshToken
            if (refreshToken.isNullOrBlank()) {
                return@withLock false
            }

            try {
                val response = NetworkModule.authService.refresh(
                    AuthRefreshRequest(refreshToken = refreshToken)
                )
                val accessToken = response.accessToken
                val nextRefreshToken = response.refreshToken
                // Both tokens must be present. A response carrying only an access token counts as
                // a failure, which makes executeAuthenticated clear the session.
                if (
                    response.success &&
                    !accessToken.isNullOrBlank() &&
                    !nextRefreshToken.isNullOrBlank()
                ) {
                    // Both writes happen before returning true, so the retry in
                    // executeAuthenticated runs with the new tokens already stored.
                    sessionManager.updateTokens(
                        accessToken = accessToken,
                        refreshToken = nextRefreshToken,
                        expiresAt = response.expiresAt
                    )
                    NetworkModule.accessToken = accessToken
                    true
                } else {
                    false
                }
            } catch (error: CancellationException) {
                // A cancelled caller is no failed refresh: the session stays and the
                // cancellation propagates.
                throw error
            } catch (error: Exception) {
                // Any other error, including an HttpException from the refresh endpoint itself,
                // counts as a failed refresh and is not rethrown.
                false
            }
        }
    }

    /**
     * The default true serves session expiry from executeAuthenticated. Only logout passes false.
     */
    private fun clearLocalSession(preserveDestination: Boolean = true) {
        // Clears, in order, the stored session, the shared network token, the login flag and the
        // user. After the flag turns false, observers may briefly still see the old user until the
        // next line runs.
        sessionManager.clearSession()
        NetworkModule.accessToken = null
        _isLoggedIn.value = false
        _userData.value = null
        
        // 만료된 토큰의 경우 Deep Link 정보 보존하고 로그인 화면으로
        // 사용자가 로그아웃한 경우에는 Deep Link 정보도 완전 정리
        if (preserveDestination) {
            // Keeps the pending destination and asks for login, so after expiry the user can
            // return to where they were heading.
            DeepLinkManager.requireLogin()
        }
    }
}
