package kr.co.melvadex.work.data

import kr.co.melvadex.work.data.remote.ContractListResponse
import kr.co.melvadex.work.data.remote.NetworkModule

/**
 * A blank keyword becomes null, which Retrofit leaves out of the query.
 */
internal suspend fun requestContractsPage(keyword: String?, page: Int, pageSize: Int): ContractListResponse =
    NetworkModule.contractsApi.getContracts(
        keyword = keyword?.takeIf { it.isNotBlank() },
        page = page,
        pageSize = pageSize
    )
