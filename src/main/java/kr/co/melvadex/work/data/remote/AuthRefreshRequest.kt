/*
 * Serializable request body that carries a refresh token for the token refresh call.
 */
package kr.co.melvadex.work.data.remote

import kotlinx.serialization.Serializable

@Serializable
internal data class AuthRefreshRequest(val refreshToken: String)
