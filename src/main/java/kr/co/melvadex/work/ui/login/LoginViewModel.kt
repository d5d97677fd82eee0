/*
 * Keeps the login form's employee ID and password as observable flows and runs a login through the
 * repository, publishing progress as a LoginUiState. login checks the inputs first, then in a
 * coroutine sets Loading and maps the repository's Result to Success or Error. clearError returns
 * an Error to Idle.
 */
package kr.co.melvadex.work.ui.login

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import kr.co.melvadex.work.data.DataRepository

class LoginViewModel(
  private val repository: DataRepository,
) : ViewModel() {
  private val _uiState = MutableStateFlow<LoginUiState>(LoginUiState.Idle)

  val uiState: StateFlow<LoginUiState> = _uiState.asStateFlow()

  private val _employeeId = MutableStateFlow("")

  val employeeId: StateFlow<String> = _employeeId.asStateFlow()

  private val _password = MutableStateFlow("")

  val password: StateFlow<String> = _password.asStateFlow()

  fun onEmployeeIdChange(value: String) {
    _employeeId.value = value
  }

  fun onPasswordChange(value: String) {
    _password.value = value
  }

  fun login() {
    // Only the ID is trimmed, so an ID of only whitespace fails the empty check; the password is
    // sent unchanged.
    val empId = _employeeId.value.trim()
    val pwd = _password.value

    if (empId.isEmpty()) {
      _uiState.value = LoginUiState.Error("사원 ID를 입력해주세요.")
      return
    }
    if (pwd.isEmpty()) {
      _uiState.value = LoginUiState.Error("비밀번호를 입력해주세요.")
      return
    }

    viewModelScope.launch {
      _uiState.value = LoginUiState.Loading
      // On failure, the exception's message is shown if present; otherwise a fixed fallback
      // message is used.
      repository.login(empId, pwd).fold(
        onSuccess = {
          _uiState.value = LoginUiState.Success
        },
        onFailure = { e ->
          _uiState.value =
            LoginUiState.Error(
              e.message ?: "로그인에 실패했습니다. 네트워크 연결을 확인해주세요.",
            )
        },
      )
    }
  }

  fun clearError() {
    // Only an Error is reset, so a Loading or Success state is left as it is.
    if (_uiState.value is LoginUiState.Error) {
      _uiState.value = LoginUiState.Idle
    }
  }
}
