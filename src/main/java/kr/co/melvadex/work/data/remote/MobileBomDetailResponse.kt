package kr.co.melvadex.work.data.remote

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * BOM 상세 응답.
 */
@Serializable
data class MobileBomDetailResponse(
    val contractId: Long,
    val bomId: Long,
    val bomCode: String? = null,
    val bomScopeCode: String? = null,
    val productTypeCode: String? = null,
    val modelCode: String? = null,
    val modelName: String? = null,
    val projectId: Long? = null,
    val baseBomId: Long? = null,
    val statusCode: String? = null,
    val confirmedAt: String? = null,
    val confirmedBy: String? = null,
    val capacityTon: Double? = null,
    val versionNo: Int = 0,
    val applyStartDate: String? = null,
    val applyEndDate: String? = null,
    @SerialName("isActive") val isActive: Boolean = true,
    val memo: String? = null,
    val itemCount: Int = 0,
    val unlinkedMaterialCount: Int = 0,
    @SerialName("isProjectBom") val isProjectBom: Boolean = false,
    val canEdit: Boolean = false,
    val items: List<MobileBomDetailItemDto> = emptyList(),
)
