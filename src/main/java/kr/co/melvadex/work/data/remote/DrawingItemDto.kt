/*
 * Kotlinx-serialized drawing file entry; only drawingFileId is required, and absent fields take
 * their defaults when decoded.
 */
package kr.co.melvadex.work.data.remote

import kotlinx.serialization.Serializable

@Serializable
data class DrawingItemDto(
    val drawingFileId: Long,
    val name: String?=null,
    val isPrimary: Boolean = false,
    val viewerUrl: String?= null
)
