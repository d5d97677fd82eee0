package kr.co.melvadex.work.data.remote

import kotlinx.serialization.Serializable

/**
 * 자재관리 QR 프로젝트 스냅샷.
 */
@Serializable
data class MaterialQrProjectDto(
    /** 계약 id */
    val contractId: Long,
    /** 관리번호 */
    val managementNo: String? = null,
    /** 계약번호 */
    val contractNo: String? = null,
    /** 프로젝트명 (null 아님) */
    val projectName: String = "",
    /** 고객명 */
    val customerName: String? = null,
)
