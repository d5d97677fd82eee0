/*
 * Retrofit interface whose suspend GET calls fetch material QR messages and project marking data,
 * so each call must run in a coroutine.
 */
package kr.co.melvadex.work.data.remote

import retrofit2.http.GET
import retrofit2.http.Path
import retrofit2.http.Query

interface MaterialQrApi {
    @GET("api/mobile/material-qr/messages")
    suspend fun getMessages(): MaterialQrMessageListResponse

    /**
     * contractId goes out as a query parameter; Retrofit leaves it off the URL when it is null.
     */
    @GET("api/mobile/material-qr/messages/{messageId}")
    suspend fun getMessage(
        @Path("messageId") messageId: Long,
        @Query("contractId") contractId: Long? = null
    ): MaterialQrMessageResponse

    @GET("api/mobile/material-qr/materials/{materialId}/message")
    suspend fun getMessageByMaterialId(@Path("materialId") materialId: Long): MaterialQrByMaterialResponse

    /**
     * Returns the same response type as the id lookup, but the code travels as a query parameter,
     * not a path segment.
     */
    @GET("api/mobile/material-qr/materials/by-code/message")
    suspend fun getMessageByMaterialCode(@Query("materialCode") materialCode: String): MaterialQrByMaterialResponse

    @GET("api/mobile/material-qr/projects")
    suspend fun getProjects(@Query("search") search: String? = null): ProjectMarkingProjectListResponse

    @GET("api/mobile/material-qr/projects/{contractId}/bom-items")
    suspend fun getBomItems(@Path("contractId") contractId: Long): ProjectMarkingBomItemsResponse

    @GET("api/mobile/material-qr/projects/{contractId}/bom-items/{bomItemId}/message")
    suspend fun getBomItemMessage(
        @Path("contractId") contractId: Long,
        @Path("bomItemId") bomItemId: Long
    ): MaterialQrMessageResponse
}
