package kr.co.melvadex.work.data.remote

import kotlinx.serialization.Serializable

/** 원격 데이터 DTO — kotlinx.serialization 사용 */
@Serializable
data class ContractDto(
    val contractId: Long,
    val contractName: String? = null,
    val projectName: String? = null,
    val managementNo: String? = null,
    val contractNo: String? = null,
    val deliveryLimit: String? = null,
    val siteAddress: String? = null,
    val itemName: String? = null,
    val itemSpec: String? = null,
    val quantity: Double? = null,
    val specialNote: String? = null,
)
