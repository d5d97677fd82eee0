package kr.co.melvadex.work.data.remote

import kotlinx.serialization.Serializable

/**
 * Body for AuthService.login; serialized with employeeId and password as the JSON keys.
 */
@Serializable
internal data class AuthLoginRequest(val employeeId: String, val password: String)
