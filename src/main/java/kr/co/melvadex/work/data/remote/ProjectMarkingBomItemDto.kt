package kr.co.melvadex.work.data.remote

import kotlinx.serialization.Serializable

/** BOM 항목을 평면으로 매핑한다. 계층은 parentBomItemId와 depth로 표현된다. */
@Serializable
data class ProjectMarkingBomItemDto(
    val bomId: Long,
    val bomItemId: Long,
    val bomName: String = "",
    val itemName: String = "",
    val spec: String? = null,
    val quantity: Double = 0.0,
    val unitCode: String? = null,
    val markingText: String = "",
    val parentBomItemId: Long? = null,
    val depth: Int = 0,
)
