/*
 * The states of the work status panel: loading, a loaded server response, or an error message
 * ready to show.
 */
package kr.co.melvadex.work.ui.main

import kr.co.melvadex.work.data.remote.MobileWorkStatusResponse

sealed interface WorkStatusUiState {
    object Loading : WorkStatusUiState
    data class Success(val data: MobileWorkStatusResponse) : WorkStatusUiState
    data class Error(val message: String) : WorkStatusUiState
}
