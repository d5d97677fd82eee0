/*
 * Fetches one page of work status from the contracts API, optionally filtered by a keyword.
 */
package kr.co.melvadex.work.data

import kr.co.melvadex.work.data.remote.MobileWorkStatusResponse
import kr.co.melvadex.work.data.remote.NetworkModule

/**
 * The page and pageSize values are sent unchanged, with no range check here.
 */
suspend fun getWorkStatusResponse(
    keyword: String?,
    page: Int,
    pageSize: Int,
): MobileWorkStatusResponse {
    // A blank keyword is sent as no keyword
    return NetworkModule.contractsApi.getWorkStatus(
        keyword?.takeIf { it.isNotBlank() },
        page,
        pageSize,
    )
}
