/*
 * Three states for the BOM detail screen: loading, a loaded MobileBomDetailResponse, or an error
 * message.
 */
package kr.co.melvadex.work.ui.contract

import kr.co.melvadex.work.data.remote.MobileBomDetailResponse

sealed interface BomDetailUiState {
    data object Loading : BomDetailUiState

    data class Success(
        val data: MobileBomDetailResponse
    ) : BomDetailUiState

    data class Error(
        val message: String
    ) : BomDetailUiState
}
