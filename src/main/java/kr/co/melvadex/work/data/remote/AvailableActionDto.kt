/*
 * Serializable action entry; a missing label field decodes as null.
 */
package kr.co.melvadex.work.data.remote

import kotlinx.serialization.Serializable

@Serializable
data class AvailableActionDto(
    val actionCode: String,
    val label: String? = null,
)
