/*
 * Loads and exposes the main screen's state as StateFlows: a repository data flow turned into
 * Loading/Success/Error, a contract list and a work status. The two lists load once at
 * construction and again whenever their load method is called, optionally with a keyword. Each
 * load first shows Loading, asks the repository for page 1, and turns the returned Result into
 * Success or into an Error whose text depends on the HTTP status. userData and logout pass
 * straight through to the repository.
 */
package kr.co.melvadex.work.ui.main

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch
import kr.co.melvadex.work.data.DataRepository
import kr.co.melvadex.work.data.UserData
import retrofit2.HttpException

class MainScreenViewModel(
    private val dataRepository: DataRepository
) : ViewModel() {
    /**
     * The repository's flow is exposed as is, with no mapping or added state.
     */
    val userData: StateFlow<UserData?> = dataRepository.userData

    private val _contractListState = MutableStateFlow<ContractListUiState>(ContractListUiState.Loading)
    val contractListState: StateFlow<ContractListUiState> = _contractListState.asStateFlow()

    private val _workStatusState = MutableStateFlow<WorkStatusUiState>(WorkStatusUiState.Loading)
    val workStatusState: StateFlow<WorkStatusUiState> = _workStatusState.asStateFlow()

    // Each load cancels the one before it, so an older answer that arrives late cannot replace the
    // newer one.
    private var contractListJob: Job? = null
    private var workStatusJob: Job? = null

    /**
     * WhileSubscribed(5000) keeps the upstream collected for 5 seconds after the last subscriber
     * leaves, so a quick resubscribe, such as after rotation, does not restart it. Until the first
     * value arrives, readers see Loading. catch only handles upstream failures, and after it emits
     * Error the flow completes, so uiState stays on Error.
     */
    val uiState: StateFlow<MainScreenUiState> = dataRepository.data
        .map<List<String>, MainScreenUiState>(MainScreenUiState::Success)
        .catch { emit(MainScreenUiState.Error(it)) }
        .stateIn(
            scope = viewModelScope,
            started = SharingStarted.WhileSubscribed(5000),
            initialValue = MainScreenUiState.Loading
        )

    /**
     * Kotlin runs initializers and init blocks in declaration order, so this block must stay below
     * the state and job fields; placed above them, the loads would write to fields that are still
     * null.
     */
    init {
        loadContracts()
        loadWorkStatus()
    }

    fun loadContracts(keyword: String? = null) {
        contractListJob?.cancel()
        contractListJob = viewModelScope.launch {
            // viewModelScope dispatches on Main.immediate, so when called from the main thread
            // Loading is set before launch returns.
            _contractListState.value = ContractListUiState.Loading
            // First page, 30 items
            dataRepository.listContracts(keyword, 1, 30).fold(
                onSuccess = { response ->
                    _contractListState.value = ContractListUiState.Success(
                        response.items,
                        response.totalCount
                    )
                },
                onFailure = { throwable ->
                    _contractListState.value = ContractListUiState.Error(throwable.계약목록오류메시지())
                }
            )
        }
    }

    fun loadWorkStatus(keyword: String? = null) {
        workStatusJob?.cancel()
        workStatusJob = viewModelScope.launch {
            _workStatusState.value = WorkStatusUiState.Loading
            // First page, 10 items
            dataRepository.getWorkStatus(keyword, 1, 10).fold(
                onSuccess = { response ->
                    _workStatusState.value = WorkStatusUiState.Success(response)
                },
                onFailure = { throwable ->
                    _workStatusState.value = WorkStatusUiState.Error(throwable.현황오류메시지())
                }
            )
        }
    }

    fun logout() {
        dataRepository.logout()
    }

    /**
     * For a 500 response this gives the generic text ending in "(HTTP 500)". Errors that are not
     * HTTP errors use their own message, or a fixed fallback when that message is null.
     */
    private fun Throwable.계약목록오류메시지(): String = when (this) {
        is HttpException -> when (code()) {
            401 -> "로그인이 만료되었습니다. 다시 로그인하세요. (401)"
            403 -> "계약 목록 권한이 없습니다. 로그아웃 후 다시 로그인해도 계속되면 계정 권한을 확인하세요. (403)"
            404 -> "모바일 계약 목록 API를 찾을 수 없습니다. ApiHub 배포 상태를 확인하세요. (404)"
            else -> "계약 목록을 불러오지 못했습니다. (HTTP ${code()})"
        }
        else -> message ?: "계약 목록을 불러오지 못했습니다."
    }

    /**
     * Uses the same status-code scheme as 계약목록오류메시지, but with work-status wording.
     */
    private fun Throwable.현황오류메시지(): String = when (this) {
        is HttpException -> when (code()) {
            401 -> "로그인이 만료되었습니다. 다시 로그인하세요. (401)"
            403 -> "업무 현황 권한이 없습니다. 계정 권한을 확인하세요. (403)"
            404 -> "모바일 업무 현황 API를 찾을 수 없습니다. ApiHub 배포 상태를 확인하세요. (404)"
            else -> "업무 현황을 불러오지 못했습니다. (HTTP ${code()})"
        }
        else -> message ?: "업무 현황을 불러오지 못했습니다."
    }
}
