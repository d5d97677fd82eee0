/*
 * Sealed, so a when over it must cover Loading, Success and Error; Success carries a plain string
 * list.
 */
package kr.co.melvadex.work.ui.main

/**
 * State of the repository's data flow on the main screen: loading, the loaded strings, or the
 * throwable that ended the flow.
 */
sealed interface MainScreenUiState {
    object Loading : MainScreenUiState
    data class Success(val data: List<String>) : MainScreenUiState
    data class Error(val throwable: Throwable) : MainScreenUiState
}
