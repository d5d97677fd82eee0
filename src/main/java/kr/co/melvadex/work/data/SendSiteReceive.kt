/*
 * Posts a site receive through contractsApi with the same id in both the path and the request
 * body; whatever the call returns is dropped, and any exception it throws reaches the caller.
 */
package kr.co.melvadex.work.data

import kr.co.melvadex.work.data.remote.NetworkModule
import kr.co.melvadex.work.data.remote.SiteReceiveItem
import kr.co.melvadex.work.data.remote.SiteReceiveRequest

internal suspend fun DefaultDataRepository.sendSiteReceive(
    id: Long,
    siteManagerName: String?,
    items: List<SiteReceiveItem>,
) {
    // With no siteManagerName, the name from userData is sent instead; both may be null.
    NetworkModule.contractsApi.siteReceive(
        id,
        SiteReceiveRequest(
            id,
            siteManagerName ?: userData.value?.name,
            items,
        ),
    )
}
