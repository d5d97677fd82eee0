/*
 * Serializable integer x/y coordinate pair; either field left out of the input decodes as zero.
 */
package kr.co.melvadex.work.data.remote

import kotlinx.serialization.Serializable

@Serializable
data class MaterialQrPositionDto(
    val x: Int = 0,
    val y: Int = 0,
)
