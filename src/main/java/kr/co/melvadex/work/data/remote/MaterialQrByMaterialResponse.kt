/*
 * Holds a decoded response with a material, its link time and a message.
 */
package kr.co.melvadex.work.data.remote

import kotlinx.serialization.Serializable

/**
 * Input may omit linkedAt, but material and message are required.
 */
@Serializable
data class MaterialQrByMaterialResponse(
    val material: MaterialQrMaterialDto,
    val linkedAt: String = "",
    val message: MaterialQrMessageResponse,
)
