/*
 * Three states for the contract context screen: loading, a loaded MobileContractContextResponse,
 * or an error message to show.
 */
package kr.co.melvadex.work.ui.contract

import kr.co.melvadex.work.data.remote.MobileContractContextResponse

sealed interface ContractContextUiState {
    object Loading : ContractContextUiState

    data class Success(
        val data: MobileContractContextResponse
    ) : ContractContextUiState

    data class Error(
        val message: String
    ) : ContractContextUiState
}
