/*
 * Holds one decoded page of contract list items with its paging totals.
 */
package kr.co.melvadex.work.data.remote

import kotlinx.serialization.Serializable

/**
 * Fields missing from the JSON fall back to the defaults below.
 */
@Serializable
data class ContractListResponse(
    val items: List<ContractListItemDto> = emptyList(),
    val totalCount: Int = 0,
    val page: Int = 1,
    val pageSize: Int = 30,
    val totalPages: Int = 0,
)
