package kr.co.melvadex.work.data

import kr.co.melvadex.work.data.remote.ContractListResponse
import kr.co.melvadex.work.data.remote.NetworkModule

/**
 * A blank keyword becomes null; the API receives it as search.
 */
internal suspend fun requestContractsPage(keyword: String?, page: Int, pageSize: Int): ContractListResponse =
    NetworkModule.contractsApi.getContracts(
        search = keyword?.takeIf { it.isNotBlank() },
        page = page,
        pageSize = pageSize
    )
