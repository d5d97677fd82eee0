package kr.co.melvadex.work.data.remote

import kotlinx.serialization.Serializable

/** BOM 트리 한 노드. */
@Serializable
data class MobileBomDetailItemDto(
    val bomItemId: Long,
    val bomId: Long,
    val parentBomItemId: Long? = null,
    val levelNo: Int = 0,
    val itemTypeCode: String? = null,
    val itemTypeName: String? = null,
    val sortOrder: Int = 0,
    val itemGroupName: String? = null,
    val itemName: String = "",
    val materialId: Long? = null,
    val materialCode: String? = null,
    val materialName: String? = null,
    val sourceMaterialName: String? = null,
    val spec: String? = null,
    val quantity: Double = 0.0,
    val unitCode: String? = null,
    val refBomId: Long? = null,
    val processLevelName: String? = null,
    val locationName: String? = null,
    val memo1: String? = null,
    val memo2: String? = null,
    val childCount: Int = 0,
    val canExpand: Boolean = false,
    val isMaterialUnlinked: Boolean = false,
    val isActive: Boolean = true,
)
