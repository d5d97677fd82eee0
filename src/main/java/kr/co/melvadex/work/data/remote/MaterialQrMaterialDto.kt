package kr.co.melvadex.work.data.remote

import kotlinx.serialization.Serializable

/**
 * 자재 QR 의 자재 정보 DTO.
 */
@Serializable
data class MaterialQrMaterialDto(
    val materialId: Long,
    val materialCode: String,
    val materialName: String,
    val spec: String? = null,
)
