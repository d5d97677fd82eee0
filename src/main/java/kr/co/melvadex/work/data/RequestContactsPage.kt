/*
 * Fetches one page of contacts; a null or blank keyword is sent as null, so no keyword filter is
 * applied.
 */
package kr.co.melvadex.work.data

import kr.co.melvadex.work.data.remote.ContactListResponse
import kr.co.melvadex.work.data.remote.NetworkModule

internal suspend fun requestContactsPage(keyword: String?, page: Int, pageSize: Int): ContactListResponse =
    NetworkModule.contactsApi.getContacts(
        keyword = keyword?.takeIf { it.isNotBlank() },
        page = page,
        pageSize = pageSize
    )
