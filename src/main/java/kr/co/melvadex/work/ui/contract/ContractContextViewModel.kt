/*
 * Holds the state of a contract context screen. It resolves a contract from whatever identifiers
 * it has and exposes Loading, Success or Error through one StateFlow. The init block either
 * reports missing identifiers or starts the first load from the route. A manual search that finds
 * a contract replaces the route with that contract's id, so later reloads fetch it again. Factory
 * check, site receive and ship complete report their outcome through a callback and change the
 * screen state only by triggering that reload.
 */
package kr.co.melvadex.work.ui.contract

import android.util.Log
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import kr.co.melvadex.work.ContractContextRoute
import kr.co.melvadex.work.data.DataRepository
import kr.co.melvadex.work.data.remote.FactoryCheckItem
import kr.co.melvadex.work.data.remote.MobileContractContextResponse
import kr.co.melvadex.work.data.remote.SiteReceiveItem
import retrofit2.HttpException

/**
 * 계약 컨텍스트 ViewModel
 */
class ContractContextViewModel(
    private var route: ContractContextRoute,
    private val repository: DataRepository
) : ViewModel() {

    private val logTag = "ContractContextVM"

    /**
     * Starts as Loading, so observers see a loading state before init runs; init then either
     * replaces it with Error or starts a load that sets Loading again.
     */
    private val _uiState = MutableStateFlow<ContractContextUiState>(ContractContextUiState.Loading)
    val uiState: StateFlow<ContractContextUiState> = _uiState.asStateFlow()

    init {
        // 식별값이 전혀 없는 경우 에러 상태
        if (route.contractId == null && route.managementNo == null && route.contractNo == null &&
            route.materialId == null && route.materialCode == null &&
            route.shipmentReceiptId == null && route.shipmentReceiptItemId == null
        ) {
            // Reached only when all seven identifiers are null; source is not checked, so a route
            // carrying only a source ends here without any repository call.
            _uiState.value = ContractContextUiState.Error(
                "조회할 계약 정보가 지정되지 않았습니다. 아래에 관리번호나 계약번호를 입력하여 조회하세요."
            )
        } else {
            loadContractContext()
        }
    }

    /**
     * 계약 컨텍스트를 로드합니다
     */
    fun loadContractContext() {
        // Each call launches its own coroutine and earlier ones are not cancelled, so if two loads
        // overlap, whichever finishes last sets the state.
        viewModelScope.launch {
            _uiState.value = ContractContextUiState.Loading
            
            // resolveContract 사용 (라우트의 모든 식별값 전달)
            val result = repository.resolveContract(
                contractId = route.contractId,
                managementNo = route.managementNo,
                contractNo = route.contractNo,
                materialId = route.materialId,
                materialCode = route.materialCode,
                shipmentReceiptId = route.shipmentReceiptId,
                shipmentReceiptItemId = route.shipmentReceiptItemId,
                source = route.source
            )

            // A Result is either success or failure, so exactly one of these two blocks writes the
            // final state.
            result.onSuccess { context ->
                logContextCounts(context)
                _uiState.value = ContractContextUiState.Success(context)
            }
            result.onFailure { error ->
                Log.w(logTag, "Contract context load failed. route=${route.logText()}", error)
                // 에러 메시지를 사용자 친화적으로 변환
                val errorMessage = when (error) {
                    is HttpException -> when (error.code()) {
                        // Known statuses get fixed messages; any other status, such as 500, falls
                        // to the else branch and shows its code in the text.
                        401 -> "로그인이 만료되었습니다. 다시 로그인하세요."
                        403 -> "이 계약 정보를 볼 권한이 없습니다."
                        404 -> "계약을 찾을 수 없습니다. QR URL의 계약번호/관리번호를 확인하세요."
                        else -> "계약 정보를 불러오지 못했습니다. (에러 코드: ${error.code()})"
                    }
                    else -> error.message ?: "계약 정보를 불러오지 못했습니다."
                }
                // Non-HTTP failures show their exception message, or the generic text when that
                // message is null.
                _uiState.value = ContractContextUiState.Error(errorMessage)
            }
        }
    }

    /**
     * 수동 검색용: 파라미터로 직접 조회
     */
    fun loadContractContextWithParams(
        contractId: Long? = null,
        managementNo: String? = null,
        contractNo: String? = null
    ) {
        viewModelScope.launch {
            // Blank strings become null through ifBlank, so input made only of spaces is not sent
            // as an identifier; contractId is passed as given.
            _uiState.value = ContractContextUiState.Loading
            
            // 비어 있는 입력값은 null로 전달합니다.
            val result = repository.resolveContract(
                contractId = contractId,
                managementNo = managementNo?.ifBlank { null },
                contractNo = contractNo?.ifBlank { null },
                materialId = null,
                materialCode = null,
                shipmentReceiptId = null,
                shipmentReceiptItemId = null,
                source = "manual" // 수동 검색 시 명시적으로 manual 전달
            )

            // If the response holds no contract, the route is left as it was, so a later reload
            // repeats the earlier lookup rather than this search.
            result.onSuccess { context ->
                // 새로고침과 처리 후 재조회가 찾은 계약을 다시 불러오도록 라우트로 남깁니다.
                context.contract?.let { route = ContractContextRoute(contractId = it.contractId, source = "manual") }
                // Runs after the route update, so the logged route already shows the found
                // contractId.
                logContextCounts(context)
                _uiState.value = ContractContextUiState.Success(context)
            }
            // Only contractId is logged here; the manual strings are not, and the 404 text points
            // at the entered values rather than a QR URL.
            result.onFailure { error ->
                Log.w(logTag, "Manual contract context load failed. contractId=$contractId", error)
                val errorMessage = when (error) {
                    is HttpException -> when (error.code()) {
                        401 -> "로그인이 만료되었습니다. 다시 로그인하세요."
                        403 -> "이 계약 정보를 볼 권한이 없습니다."
                        404 -> "계약을 찾을 수 없습니다. 입력하신 계약 정보를 확인하세요."
                        else -> "계약 정보를 불러오지 못했습니다. (에러 코드: ${error.code()})"
                    }
                    else -> error.message ?: "계약 정보를 불러오지 못했습니다."
                }
                _uiState.value = ContractContextUiState.Error(errorMessage)
            }
        }
    }

    /**
     * 출고접수 공장출고확인
     */
    fun performFactoryCheck(
        shipmentReceiptId: Long,
        factoryManagerName: String?,
        items: List<FactoryCheckItem>,
        onComplete: (Result<Unit>) -> Unit
    ) {
        viewModelScope.launch {
            // A failure reaches only the callback; uiState stays as it was and no reload happens.
            repository.factoryCheck(shipmentReceiptId, factoryManagerName, items)
                .onSuccess {
                    // 계약 컨텍스트 새로고침
                    loadContractContext()
                    // loadContractContext only launches a coroutine, so onComplete runs before the
                    // refreshed context arrives and the screen next sees Loading, then the new
                    // result.
                    onComplete(Result.success(Unit))
                }
                .onFailure { error ->
                    onComplete(Result.failure(error))
                }
        }
    }

    /**
     * 출고접수 현장입고확인
     */
    fun performSiteReceive(
        shipmentReceiptId: Long,
        siteManagerName: String?,
        items: List<SiteReceiveItem>,
        onComplete: (Result<Unit>) -> Unit
    ) {
        viewModelScope.launch {
            // Follows the same order as the factory check: reload first, then the success
            // callback, with items passed through unchanged.
            repository.siteReceive(shipmentReceiptId, siteManagerName, items)
                .onSuccess {
                    // 계약 컨텍스트 새로고침
                    loadContractContext()
                    onComplete(Result.success(Unit))
                }
                .onFailure { error ->
                    onComplete(Result.failure(error))
                }
        }
    }

    /**
     * 출고접수 출고완료처리
     */
    fun performShipComplete(
        shipmentReceiptId: Long,
        onComplete: (Result<Unit>) -> Unit
    ) {
        viewModelScope.launch {
            // Needs only the receipt id; on success it reloads from the current route, which after
            // a manual search is the found contract.
            repository.shipComplete(shipmentReceiptId)
                .onSuccess {
                    // 계약 컨텍스트 새로고침
                    loadContractContext()
                    onComplete(Result.success(Unit))
                }
                .onFailure { error ->
                    onComplete(Result.failure(error))
                }
        }
    }

    /**
     * Logs at debug level how many entries four sections hold, for example bom=3 for three BOM
     * items, together with the current route.
     */
    private fun logContextCounts(context: MobileContractContextResponse) {
        Log.d(
            logTag,
            "Contract context loaded. route=${route.logText()}, " +
                "responseContractId=${context.contract?.contractId}, " +
                "bom=${context.bom.items.size}, " +
                "drawings=${context.drawings.items.size}, " +
                "milestones=${context.milestones.items.size}, " +
                "shipments=${context.shipmentReceipts.items.size}"
        )
    }

    /**
     * Leaves out the material and shipment receipt identifiers, so a route made only of those
     * prints null for every identifier shown.
     */
    private fun ContractContextRoute.logText(): String {
        return "contractId=$contractId, managementNo=$managementNo, contractNo=$contractNo, source=$source"
    }
}
