/*
 * Models the login screen's four states: idle, loading, success, or an error carrying a message.
 */
package kr.co.melvadex.work.ui.login

sealed interface LoginUiState {
  object Idle : LoginUiState

  object Loading : LoginUiState

  object Success : LoginUiState

  data class Error(val message: String) : LoginUiState
}
