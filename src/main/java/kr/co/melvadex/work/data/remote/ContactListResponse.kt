/*
 * Serializable page of contact results with categories and paging counts, each field defaulted
 * when absent.
 */
package kr.co.melvadex.work.data.remote

import kotlinx.serialization.Serializable

/**
 * With every field absent, this reads as page 1 of size 100 with nothing found.
 */
@Serializable data class ContactListResponse(
    val items: List<ContactItemDto> = emptyList(),
    val categories: List<String> = emptyList(),
    val totalCount: Int = 0,
    val page: Int = 1,
    val pageSize: Int = 100,
    val totalPages: Int = 0,
)
