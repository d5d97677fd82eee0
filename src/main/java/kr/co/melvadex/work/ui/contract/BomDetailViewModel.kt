/*
 * Fetches one BOM's detail for the contract and BOM ids in the route and publishes the outcome as
 * a StateFlow of BomDetailUiState. The flow starts as Loading, and init calls load once, so
 * creating the view model starts the fetch. Calling load again repeats the same request. Invalid
 * ids go straight to Error, and repository failures are turned into display text by errorMessage.
 */
package kr.co.melvadex.work.ui.contract

import android.util.Log
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import kr.co.melvadex.work.BomDetailRoute
import kr.co.melvadex.work.data.DataRepository
import retrofit2.HttpException

class BomDetailViewModel(
    private val route: BomDetailRoute,
    private val repository: DataRepository
) : ViewModel() {

    private val logTag = "BomDetailVM"

    private val _uiState = MutableStateFlow<BomDetailUiState>(BomDetailUiState.Loading)
    val uiState: StateFlow<BomDetailUiState> = _uiState.asStateFlow()

    init {
        load()
    }

    fun load() {
        viewModelScope.launch {
            // Either id at zero or below, such as bomId = 0, counts as invalid, so no repository
            // call is made.
            if (route.contractId <= 0L || route.bomId <= 0L) {
                _uiState.value = BomDetailUiState.Error("조회할 BOM 정보가 올바르지 않습니다.")
                return@launch
            }

            // Setting Loading again makes a retry after Success or Error show progress.
            _uiState.value = BomDetailUiState.Loading
            repository.getBomDetail(
                contractId = route.contractId,
                bomId = route.bomId
            ).onSuccess { result ->
                Log.d(logTag, "BOM detail loaded. contractId=${route.contractId}, bomId=${route.bomId}, items=${result.items.size}")
                _uiState.value = BomDetailUiState.Success(result)
            }.onFailure { error ->
                Log.w(logTag, "BOM detail load failed. contractId=${route.contractId}, bomId=${route.bomId}", error)
                _uiState.value = BomDetailUiState.Error(error.errorMessage())
            }
        }
    }

    /**
     * HTTP 401, 403 and 404 get fixed messages, and other HTTP codes put the code in the text. Any
     * other error uses its own message or a generic fallback.
     */
    private fun Throwable.errorMessage(): String = when (this) {
        is HttpException -> when (code()) {
            401 -> "로그인이 만료되었습니다. 다시 로그인하세요."
            403 -> "이 BOM 정보를 볼 권한이 없습니다."
            404 -> "계약에 연결된 BOM을 찾을 수 없습니다."
            else -> "BOM 상세 정보를 불러오지 못했습니다. (에러 코드: ${code()})"
        }
        else -> message ?: "BOM 상세 정보를 불러오지 못했습니다."
    }
}
