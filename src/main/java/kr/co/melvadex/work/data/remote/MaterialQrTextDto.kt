package kr.co.melvadex.work.data.remote

import kotlinx.serialization.Serializable

/**
 * 자재관리 QR 문자열 스냅샷.
 */
@Serializable
data class MaterialQrTextDto(
    val content: String = "",
    /** 글꼴 (기본 Arial) */
    val fontName: String = "Arial",
    /** 글자 크기 */
    val fontSize: Int = 64,
    /** 글자 간 간격 */
    val letterSpacing: Int = 0,
)
