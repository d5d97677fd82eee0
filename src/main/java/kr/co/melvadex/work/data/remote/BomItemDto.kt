/*
 * Serializable item keyed by bomId; missing optional fields decode as null, and a missing
 * isPrimary as false.
 */
package kr.co.melvadex.work.data.remote

import kotlinx.serialization.Serializable

@Serializable
data class BomItemDto(
    val bomId: Long,
    val name: String? = null,
    val statusCode: String? = null,
    val isPrimary: Boolean = false,
)
