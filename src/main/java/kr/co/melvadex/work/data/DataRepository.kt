/*
 * Declares the app's data-access contract. Login state and user data are exposed as StateFlows,
 * and an auxiliary `data` Flow streams lists of strings. Every lookup and every write is a suspend
 * function that returns a Result wrapping a remote response type. Only logout is a plain function.
 */
package kr.co.melvadex.work.data

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.StateFlow
import kr.co.melvadex.work.data.remote.AuthLoginResponse
import kr.co.melvadex.work.data.remote.ContactListResponse
import kr.co.melvadex.work.data.remote.ContractListResponse
import kr.co.melvadex.work.data.remote.FactoryCheckItem
import kr.co.melvadex.work.data.remote.MaterialQrByMaterialResponse
import kr.co.melvadex.work.data.remote.MaterialQrMessageListResponse
import kr.co.melvadex.work.data.remote.MaterialQrMessageResponse
import kr.co.melvadex.work.data.remote.MobileBomDetailResponse
import kr.co.melvadex.work.data.remote.MobileContractContextResponse
import kr.co.melvadex.work.data.remote.MobileWorkStatusResponse
import kr.co.melvadex.work.data.remote.ProjectMarkingBomItemsResponse
import kr.co.melvadex.work.data.remote.ProjectMarkingProjectListResponse
import kr.co.melvadex.work.data.remote.SiteReceiveItem

interface DataRepository {
    /**
     * Because this is a StateFlow, it always holds a current value, so a new collector receives
     * the latest login state immediately.
     */
    val isLoggedIn: StateFlow<Boolean>
    /**
     * Null is a valid state here, so collectors must handle the case where no user data is held.
     */
    val userData: StateFlow<UserData?>

    val data: Flow<List<String>>

    /**
     * Returns a Result, so callers must check for success or failure before reading the response.
     */
    suspend fun login(employeeId: String, password: String): Result<AuthLoginResponse>

    /**
     * contractId defaults to null, so callers that have no contract can leave it out.
     */
    suspend fun getMaterialQrMessage(messageId: Long, contractId: Long? = null): Result<MaterialQrMessageResponse>

    /** material_id로 머티리얼 QR 게시글 조회 */
    suspend fun getMaterialQrMessageByMaterialId(materialId: Long): Result<MaterialQrByMaterialResponse>

    /**
     * Returns the same response type as the lookup by material id, so one code path can handle
     * both results.
     */
    suspend fun getMaterialQrMessageByMaterialCode(materialCode: String): Result<MaterialQrByMaterialResponse>

    /**
     * Paging defaults differ between list calls: 10 here, 30 for contracts and 100 for contacts. A
     * null keyword is the default.
     */
    suspend fun getWorkStatus(keyword: String? = null, page: Int = 1, pageSize: Int = 10): Result<MobileWorkStatusResponse>

    suspend fun listMarkingProjects(search: String? = null): Result<ProjectMarkingProjectListResponse>

    suspend fun getMarkingBomItems(contractId: Long): Result<ProjectMarkingBomItemsResponse>

    suspend fun getMarkingBomItemMessage(contractId: Long, bomItemId: Long): Result<MaterialQrMessageResponse>

    /**
     * Every identifier and source are nullable; callers pass whichever keys they hold.
     */
    suspend fun resolveContract(
        contractId: Long?,
        managementNo: String?,
        contractNo: String?,
        materialId: Long?,
        materialCode: String?,
        shipmentReceiptId: Long?,
        shipmentReceiptItemId: Long?,
        source: String?,
    ): Result<MobileContractContextResponse>

    suspend fun listContracts(keyword: String? = null, page: Int = 1, pageSize: Int = 30): Result<ContractListResponse>

    suspend fun getBomDetail(contractId: Long, bomId: Long): Result<MobileBomDetailResponse>

    /**
     * Result<Unit> carries only success or failure, with no response body.
     */
    suspend fun siteReceive(
        id: Long,
        siteManagerName: String?,
        items: List<SiteReceiveItem>,
    ): Result<Unit>

    /**
     * Like siteReceive, this takes a nullable manager name and a list of items.
     */
    suspend fun factoryCheck(
        id: Long,
        factoryManagerName: String?,
        items: List<FactoryCheckItem>,
    ): Result<Unit>

    suspend fun shipComplete(id: Long): Result<Unit>

    suspend fun listContacts(keyword: String? = null, page: Int = 1, pageSize: Int = 100): Result<ContactListResponse>

    suspend fun listMaterialQrMessages(): Result<MaterialQrMessageListResponse>

    /**
     * Not a suspend function and returns nothing, so it can be called outside a coroutine and
     * there is no result to check.
     */
    fun logout()
}
