/*
 * States of the main screen's contract list; MainScreen switches on them to show a spinner, a
 * retry box or the rows.
 */
package kr.co.melvadex.work.ui.main

import kr.co.melvadex.work.data.remote.ContractListItemDto

sealed interface ContractListUiState {
    object Loading : ContractListUiState
    /**
     * totalCount is stored apart from items, so the heading can show a count other than
     * items.size.
     */
    data class Success(val items: List<ContractListItemDto>, val totalCount: Int) : ContractListUiState
    /**
     * Holds display-ready text rather than the throwable.
     */
    data class Error(val message: String) : ContractListUiState
}
