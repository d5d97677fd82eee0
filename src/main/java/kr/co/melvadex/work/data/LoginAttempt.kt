/*
 * Signs an employee in by sending the credentials to the auth service. On an accepted reply it
 * saves the session, hands the access token to NetworkModule, publishes the logged-in flag and
 * user data, and starts push token registration in the background. A rejected reply or any thrown
 * exception comes back as a failed Result rather than propagating.
 */
package kr.co.melvadex.work.data

import kr.co.melvadex.work.data.remote.AuthLoginRequest
import kr.co.melvadex.work.data.remote.AuthLoginResponse
import kr.co.melvadex.work.data.remote.NetworkModule
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

internal suspend fun DefaultDataRepository.loginAttempt(
    employeeId: String,
    password: String
): Result<AuthLoginResponse> {
    return try {
        val response = NetworkModule.authService.login(
            AuthLoginRequest(
                employeeId = employeeId,
                password = password
            )
        )

        // A reply flagged as success but missing the employee id or the access token still goes to
        // the failure branch.
        if (response.success && response.employeeId != null && response.accessToken != null) {
            sessionManager.saveSession(
                employeeId = response.employeeId,
                name = response.name ?: response.employeeId,
                email = response.email,
                permissionCodes = response.permissionCodes,
                accessToken = response.accessToken,
                refreshToken = response.refreshToken,
                expiresAt = response.expiresAt
            )
            NetworkModule.accessToken = response.accessToken
            _isLoggedIn.value = true
            _userData.value = UserData(
                employeeId = response.employeeId,
                name = response.name ?: response.employeeId,
                email = response.email,
                permissionCodes = response.permissionCodes
            )
            // Token registration runs detached so login does not wait on it
            CoroutineScope(Dispatchers.IO).launch { registerTokenAfterLogin() }
            Result.success(response)
        } else {
            // Uses the server's message when there is one, otherwise a fixed fallback text.
            Result.failure(Exception(response.message ?: "로그인 정보가 올바르지 않습니다."))
        }
    } catch (e: Exception) {
        Result.failure(e)
    }
}
