package kr.co.melvadex.work.data

import kr.co.melvadex.work.data.remote.FactoryCheckItem
import kr.co.melvadex.work.data.remote.FactoryCheckRequest
import kr.co.melvadex.work.data.remote.NetworkModule

suspend fun DefaultDataRepository.sendFactoryCheck(
    id: Long,
    factoryManagerName: String?,
    items: List<FactoryCheckItem>,
) {
    // Falls back to the signed-in user's name when no manager name is given
    val finalName = factoryManagerName
        ?: userData.value?.name

    // The id goes both as the call argument and inside the body; finalName stays null if both are
    // null.
    NetworkModule.contractsApi.factoryCheck(
        id,
        FactoryCheckRequest(
            id,
            finalName,
            items,
        )
    )
}
