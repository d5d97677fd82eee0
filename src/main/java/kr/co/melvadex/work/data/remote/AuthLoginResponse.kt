/*
 * Holds the kotlinx.serialization model of a login reply, where only success is required.
 */
package kr.co.melvadex.work.data.remote

import kotlinx.serialization.Serializable

/**
 * Any other key missing from the payload decodes as null, or as an empty permission list.
 */
@Serializable
data class AuthLoginResponse(
    val success: Boolean,
    val message: String? = null,
    val employeeId: String? = null,
    val name: String? = null,
    val email: String? = null,
    val permissionCodes: List<String> = emptyList(),
    val accessToken: String? = null,
    val refreshToken: String? = null,
    val expiresAt: String? = null
)
