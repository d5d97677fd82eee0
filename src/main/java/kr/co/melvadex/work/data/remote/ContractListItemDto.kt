/*
 * Holds one contract row from a remote list response. Only contractId must be present; absent text
 * fields decode as null, and absent counts decode as zero.
 */
package kr.co.melvadex.work.data.remote

import kotlinx.serialization.Serializable

/**
 * The generated serializer fails decoding when contractId is missing, but fills in defaults for
 * every other missing key.
 */
@Serializable
data class ContractListItemDto(
    val contractId: Long,
    val managementNo: String? = null,
    val contractNo: String? = null,
    val contractName: String? = null,
    val projectName: String? = null,
    val customerName: String? = null,
    val productCategoryName: String? = null,
    val spec: String? = null,
    val quantityText: String? = null,
    val contractDate: String? = null,
    val deliveryDueDate: String? = null,
    val progressStageCode: String? = null,
    val contractStatusCode: String? = null,
    val updatedAt: String? = null,
    val bomLinkCount: Int = 0,
    val drawingLinkCount: Int = 0,
    val milestoneCount: Int = 0
)
