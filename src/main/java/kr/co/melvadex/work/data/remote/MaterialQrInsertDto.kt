package kr.co.melvadex.work.data.remote

import kotlinx.serialization.Serializable

/**
 * 자재 QR 입력값 1개 DTO.
 *
 * `content` 와 `order` 는 생략될 수 있으며, 기본값은 각각 null, 0 이다.
 */
@Serializable
data class MaterialQrInsertDto(
    val insertType: String,
    val insertTypeName: String,
    val content: String? = null,
    val order: Int = 0,
)
