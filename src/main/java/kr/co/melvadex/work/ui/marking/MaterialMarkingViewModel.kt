/*
 * Runs a marking screen where a logged-in user picks a project, then a bill-of-materials item,
 * fetches that item's marking message and sends it to a serial-connected marker through
 * MarkerPrintCoordinator. All screen data lives in one MutableStateFlow, and the coordinator's
 * marker state is copied into it as it changes. Network lookups run as coroutines on
 * viewModelScope. Two counters, projectListVersion and selectionVersion, are bumped on each new
 * request or invalidation, and a result is applied only while its captured id still matches, so
 * late responses are dropped. Selection changes are refused while a message is loading or the
 * coordinator reports selection locked.
 */
package kr.co.melvadex.work.ui.marking

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kr.co.melvadex.work.data.DataRepository
import kr.co.melvadex.work.data.remote.MaterialQrProjectDto
import kr.co.melvadex.work.data.serial.TijSerialTransport
import retrofit2.HttpException

/** Orchestrates the project bill of materials marking workflow. */
class MaterialMarkingViewModel(
    private val repository: DataRepository,
    private val serialTransport: TijSerialTransport,
    initialStopRequired: Boolean = false,
    persistStopRequired: (Boolean) -> Unit = {},
) : ViewModel() {
    // Shares viewModelScope, so its coroutines end when this ViewModel is cleared; the
    // stop-required flag starts from the constructor value and changes are reported through
    // persistStopRequired.
    private val coordinator = MarkerPrintCoordinator(
        transport = serialTransport,
        scope = viewModelScope,
        initialStopRequired = initialStopRequired,
        persistStopRequired = persistStopRequired,
    )
    private var projectListJob: Job? = null
    // Raised by every project list request and by logout; a list response is applied only if its
    // captured id still equals this value.
    private var projectListVersion: Long = 0L
    private var bomJob: Job? = null
    private var messageJob: Job? = null
    // Shared by BOM loading, item selection, message preparation and cancelPendingLookup; raising
    // it from any of these makes in-flight BOM and message results be ignored.
    private var selectionVersion: Long = 0L

    // Seeded with the coordinator's current state so the marker field is correct before the
    // collector below first runs.
    private val _uiState = MutableStateFlow(
        MaterialMarkingUiState(marker = coordinator.state.value)
    )
    val uiState: StateFlow<MaterialMarkingUiState> = _uiState.asStateFlow()

    init {
        viewModelScope.launch {
            coordinator.state.collect { marker ->
                _uiState.update { it.copy(marker = marker) }
            }
        }
        viewModelScope.launch {
            // Each logged-in emission reloads the project list; a logged-out emission clears all
            // project, BOM and message data.
            repository.isLoggedIn.collect { loggedIn ->
                if (loggedIn) {
                    loadProjects()
                } else {
                    // Raising the version as well as cancelling drops a response that has already
                    // passed the cancellation point.
                    projectListVersion += 1L
                    projectListJob?.cancel()
                    // Cancels pending lookups and may send a stop to the marker before the data is
                    // cleared.
                    onAppUnavailable()
                    _uiState.update {
                        it.copy(
                            projects = emptyList(),
                            projectTotalCount = 0,
                            selectedProject = null,
                            bomItems = emptyList(),
                            selectedBomItemId = null,
                            selectedMessage = null,
                            isLoadingProjects = false,
                        )
                    }
                }
            }
        }
        // Scans for devices at construction so the connection state reflects what is attached.
        serialTransport.refreshDevices()
    }

    // Only stores the text; the list is filtered when loadProjects runs next.
    fun updateProjectSearch(value: String) {
        if (selectionLocked()) return
        _uiState.update {
            it.copy(
                projectSearch = value,
            )
        }
    }

    fun loadProjects() {
        if (!repository.isLoggedIn.value) return
        // Example: two quick calls get ids 1 and 2; if request 1 answers after request 2 started,
        // 1 != 2 and its result, including the loading-flag reset, is skipped, leaving the flag to
        // request 2.
        val requestId = ++projectListVersion
        // Blank or whitespace-only search is sent as null.
        val search = _uiState.value.projectSearch.trim().ifEmpty { null }
        projectListJob?.cancel()
        _uiState.update {
            it.copy(
                isLoadingProjects = true,
                errorMessage = null,
            )
        }
        projectListJob = viewModelScope.launch {
            repository.listMarkingProjects(search = search)
            .onSuccess { response ->
                if (requestId == projectListVersion) {
                    _uiState.update {
                        it.copy(
                            projects = response.items,
                            projectTotalCount = response.totalCount,
                            isLoadingProjects = false,
                        )
                    }
                }
            }.onFailure { throwable ->
                if (requestId == projectListVersion) {
                    _uiState.update {
                        it.copy(
                            isLoadingProjects = false,
                            errorMessage = throwable.readableMessage(
                                "프로젝트 목록을 불러오지 못했습니다."
                            ),
                        )
                    }
                }
            }
        }
    }

    fun selectProject(contractId: Long) {
        if (selectionLocked()) return
        val project = _uiState.value.projects
            .firstOrNull { it.contractId == contractId }
            ?: return
        loadBom(project = project)
    }

    // keepItemId lets refresh keep the current item selected if it still exists after reloading.
    private fun loadBom(
        project: MaterialQrProjectDto,
        keepItemId: Long? = null,
    ) {
        // Clears every trace of the previous selection: pending BOM and message jobs, coordinator
        // preparation, item choice, item search and message.
        val requestId = ++selectionVersion
        bomJob?.cancel()
        messageJob?.cancel()
        coordinator.clearPreparation()
        _uiState.update {
            it.copy(
                selectedProject = project,
                bomItems = emptyList(),
                selectedBomItemId = null,
                bomSearch = "",
                selectedMessage = null,
                isLoadingBom = true,
                isLoadingMessage = false,
                errorMessage = null,
            )
        }
        bomJob = viewModelScope.launch {
            repository.getMarkingBomItems(project.contractId)
            .onSuccess { response ->
                if (requestId == selectionVersion) {
                    // A response for another project is rejected; the item list stays empty from
                    // the reset above.
                    if (response.project.contractId != project.contractId) {
                        _uiState.update {
                            it.copy(
                                isLoadingBom = false,
                                errorMessage = "선택한 프로젝트의 BOM을 확인할 수 없습니다.",
                            )
                        }
                        return@onSuccess
                    }
                    // Example: keepItemId 42 with returned items 41 and 43 gives null, so no item
                    // is selected.
                    val selectedId = keepItemId?.takeIf { stableId ->
                        response.items.any { item -> item.bomItemId == stableId }
                    }
                    _uiState.update {
                        it.copy(
                            selectedProject = response.project,
                            bomItems = response.items,
                            selectedBomItemId = selectedId,
                            isLoadingBom = false,
                        )
                    }
                }
            }.onFailure { throwable ->
                if (requestId == selectionVersion) {
                    _uiState.update {
                        it.copy(
                            bomItems = emptyList(),
                            selectedBomItemId = null,
                            isLoadingBom = false,
                            errorMessage = throwable.readableMessage(
                                "프로젝트 BOM을 불러오지 못했습니다."
                            ),
                        )
                    }
                }
            }
        }
    }

    fun updateBomSearch(value: String) {
        if (selectionLocked()) return
        _uiState.update {
            it.copy(
                bomSearch = value,
            )
        }
    }

    fun selectBomItem(stableItemId: Long) {
        if (selectionLocked()) return
        // Ids not in the loaded list are ignored.
        if (_uiState.value.bomItems.none { it.bomItemId == stableItemId }) return
        // Invalidates a message lookup started for the previously selected item.
        selectionVersion += 1L
        messageJob?.cancel()
        coordinator.clearPreparation()
        _uiState.update {
            it.copy(
                selectedBomItemId = stableItemId,
                selectedMessage = null,
                errorMessage = null,
            )
        }
    }

    // Rescans devices, reloads the project list and reloads the open project's BOM, keeping the
    // selected item when it still exists.
    fun refresh() {
        if (selectionLocked()) return
        serialTransport.refreshDevices()
        loadProjects()
        val state = _uiState.value
        state.selectedProject?.let { project ->
            loadBom(project = project, keepItemId = state.selectedBomItemId)
        }
    }

    fun prepareSelectedItem() {
        if (selectionLocked()) return
        val state = _uiState.value
        val project = state.selectedProject
        val item = state.selectedBomItem
        if (project == null || item == null) {
            _uiState.update {
                it.copy(errorMessage = "프로젝트와 BOM 아이템을 선택하세요.")
            }
            return
        }
        // The message is fetched only once a marker is connected.
        if (!serialTransport.connectionState.value.isConnected) {
            _uiState.update {
                it.copy(errorMessage = "먼저 마킹기를 연결하세요.")
            }
            return
        }
        val requestId = ++selectionVersion
        coordinator.clearPreparation()
        _uiState.update {
            it.copy(
                selectedMessage = null,
                isLoadingMessage = true,
                errorMessage = null,
            )
        }
        messageJob = viewModelScope.launch {
            try {
                val result = repository.getMarkingBomItemMessage(
                    contractId = project.contractId,
                    bomItemId = item.bomItemId,
                )
                // A superseded lookup returns without touching state, and the finally block also
                // skips its loading-flag reset.
                if (requestId != selectionVersion) return@launch
                val message = result.getOrElse { error ->
                    _uiState.update {
                        it.copy(
                            errorMessage = error.readableMessage("마킹 내용을 불러오지 못했습니다."),
                        )
                    }
                    return@launch
                }
                // The message is stored and handed to the coordinator only if it matches the
                // selected project, BOM and item.
                val valid = ProjectMarkingPayloadValidator.isValid(
                    message = message,
                    contractId = project.contractId,
                    bomId = item.bomId,
                    bomItemId = item.bomItemId,
                )
                if (!valid) {
                    _uiState.update {
                        it.copy(
                            errorMessage = "선택한 프로젝트와 BOM 아이템의 마킹 내용이 일치하지 않습니다. 다시 조회하세요.",
                        )
                    }
                } else {
                    _uiState.update {
                        it.copy(
                            selectedMessage = message,
                        )
                    }
                    coordinator.prepare(message)
                }
            } catch (cancelled: CancellationException) {
                throw cancelled
            } catch (error: Exception) {
                if (requestId == selectionVersion) {
                    _uiState.update {
                        it.copy(
                            errorMessage = error.readableMessage("마킹 준비에 실패했습니다."),
                        )
                    }
                }
            } finally {
                // Only the current request clears the flag; a newer request or cancelPendingLookup
                // owns it otherwise.
                if (requestId == selectionVersion) {
                    _uiState.update { it.copy(isLoadingMessage = false) }
                }
            }
        }
    }

    // Ignored when logged out or while a message is loading; other start conditions are left to
    // the coordinator.
    fun startPrinting() {
        if (!repository.isLoggedIn.value) return
        if (_uiState.value.isLoadingMessage) return
        viewModelScope.launch { coordinator.start() }
    }

    // Pending lookups are cancelled before the stop is sent, so a late message cannot be prepared
    // after stopping.
    fun stopPrinting() {
        cancelPendingLookup()
        viewModelScope.launch { coordinator.stop() }
    }

    fun connectOrDisconnectMarker() {
        // Connection changes are refused while connected and the coordinator holds the selection
        // lock, so a stop can be sent first.
        if (
            serialTransport.connectionState.value.isConnected &&
            coordinator.state.value.selectionLocked
        ) {
            _uiState.update {
                it.copy(errorMessage = "정지 명령을 전송한 뒤 연결을 변경하세요.")
            }
            return
        }
        // Connected: disconnect. Device attached but not connected: request a connection. Neither:
        // rescan for devices.
        if (serialTransport.connectionState.value.isConnected) {
            serialTransport.disconnect()
        } else if (serialTransport.connectionState.value.isDeviceAttached) {
            serialTransport.requestConnection()
        } else {
            serialTransport.refreshDevices()
        }
    }

    // Called on logout and usable by the UI when the app cannot continue.
    fun onAppUnavailable() {
        cancelPendingLookup()
        // Marker state is read before invalidatePreparation so the stop decision uses the state as
        // it was beforehand.
        val markerState = coordinator.state.value
        coordinator.invalidatePreparation()
        // A stop is sent only when connected and the marker is ready, busy, not idle or still
        // needs a stop command.
        if (
            markerState.connection.isConnected &&
            (markerState.isReady || markerState.isBusy || markerState.printState != MarkerPrintState.IDLE || markerState.requiresStopCommand)
        ) {
            viewModelScope.launch { coordinator.stop() }
        }
    }

    private fun cancelPendingLookup() {
        // Raising the version makes BOM and message results be discarded even if their jobs keep
        // running.
        selectionVersion += 1L
        bomJob?.cancel()
        // The message job is left running while the coordinator is busy.
        if (!coordinator.state.value.isBusy) messageJob?.cancel()
        // Cleared here directly, because the version bump keeps the jobs' own handlers from
        // clearing them.
        _uiState.update {
            it.copy(
                isLoadingBom = false,
                isLoadingMessage = false,
            )
        }
    }

    // Locked while a message loads or the coordinator reports a lock; the error message is set
    // here, so callers only return.
    private fun selectionLocked(): Boolean {
        if (!_uiState.value.isLoadingMessage && !coordinator.state.value.selectionLocked) return false
        _uiState.update {
            it.copy(errorMessage = "명령 전송 중이거나 시작 명령이 전송된 상태입니다. 정지 명령을 전송한 뒤 선택을 변경하세요.")
        }
        return true
    }

    // Known HTTP codes get fixed messages; for others, e.g. 500 gives the fallback plus " (HTTP
    // 500)". Non-HTTP errors use their own message or else the fallback.
    private fun Throwable.readableMessage(fallback: String): String {
        if (this is HttpException) {
            return when (code()) {
                400 -> "프로젝트 또는 BOM 아이템을 확인하세요."
                401 -> "로그인이 만료되었습니다. 다시 로그인하세요."
                403 -> "프로젝트 마킹 정보를 조회할 권한이 없습니다."
                404 -> "프로젝트 또는 BOM 아이템이 변경되었습니다. 새로고침하세요."
                409 -> "마킹 양식이 올바르지 않습니다. 웹 편집에서 양식을 확인하세요."
                else -> "$fallback (HTTP ${code()})"
            }
        }
        return message ?: fallback
    }

    override fun onCleared() {
        // Releases the serial transport when the ViewModel is destroyed.
        serialTransport.close()
        super.onCleared()
    }
}
