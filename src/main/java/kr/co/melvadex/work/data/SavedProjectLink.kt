/*
 * Holds the pending and active routes that ProjectLinkSession saves as JSON.
 */
package kr.co.melvadex.work.data

import kotlinx.serialization.Serializable
import kr.co.melvadex.work.ContractContextRoute

@Serializable
internal data class SavedProjectLink(
    val pending: ContractContextRoute? = null,
    val active: ContractContextRoute? = null,
)
