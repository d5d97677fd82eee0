/*
 * Retrofit suspend endpoints for paged contract and work-status lists, BOM detail, contract lookup
 * by several identifiers, and three shipment-receipt actions posted by receipt id. Each call must
 * run in a coroutine; the POST actions return nothing, so success shows only as the absence of an
 * exception.
 */
package kr.co.melvadex.work.data.remote

import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Path
import retrofit2.http.Query

interface ContractsApi {

    /**
     * Retrofit leaves any null argument out of the query string.
     */
    @GET("api/mobile/contracts")
    suspend fun getContracts(
        @Query("keyword") keyword: String?,
        @Query("page") page: Int?,
        @Query("pageSize") pageSize: Int?
    ): ContractListResponse

    @GET("api/mobile/contracts/{contractId}/boms/{bomId}")
    suspend fun getBomDetail(
        @Path("contractId") contractId: Long,
        @Path("bomId") bomId: Long
    ): MobileBomDetailResponse

    /**
     * Every lookup key is optional, and only the non-null ones are sent.
     */
    @GET("api/mobile/contracts/resolve")
    suspend fun resolveContract(
        @Query("contractId") contractId: Long?,
        @Query("managementNo") managementNo: String?,
        @Query("contractNo") contractNo: String?,
        @Query("materialId") materialId: Long?,
        @Query("materialCode") materialCode: String?,
        @Query("shipmentReceiptId") shipmentReceiptId: Long?,
        @Query("shipmentReceiptItemId") shipmentReceiptItemId: Long?,
        @Query("source") source: String?
    ): MobileContractContextResponse

    @GET("api/mobile/work-status")
    suspend fun getWorkStatus(
        @Query("keyword") keyword: String?,
        @Query("page") page: Int?,
        @Query("pageSize") pageSize: Int?
    ): MobileWorkStatusResponse

    /**
     * The body is encoded by whichever converter the Retrofit instance is built with.
     */
    @POST("api/shipment-receipts/{id}/factory-check")
    suspend fun factoryCheck(
        @Path("id") id: Long,
        @Body request: FactoryCheckRequest
    )

    @POST("api/shipment-receipts/{id}/ship-complete")
    suspend fun shipComplete(@Path("id") id: Long)

    @POST("api/shipment-receipts/{id}/site-receive")
    suspend fun siteReceive(
        @Path("id") id: Long,
        @Body request: SiteReceiveRequest
    )
}
