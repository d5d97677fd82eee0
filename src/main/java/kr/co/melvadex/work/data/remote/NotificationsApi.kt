/*
 * Both paths are relative to NetworkModule's base URL; registration gets its Authorization header
 * only from NetworkModule's interceptor, while deletion also takes one as an argument.
 */
package kr.co.melvadex.work.data.remote

import retrofit2.http.Body
import retrofit2.http.DELETE
import retrofit2.http.Header
import retrofit2.http.POST
import retrofit2.http.Path

/**
 * Push device tokens on the server; both calls return no body and throw HttpException on non-2xx.
 */
interface NotificationsApi {
    @POST("api/notifications/device-tokens")
    suspend fun registerDeviceToken(@Body request: NotificationDeviceTokenRequest)

    @DELETE("api/notifications/device-tokens/{token}")
    suspend fun deleteDeviceToken(@Path("token") token: String, @Header("Authorization") authorization: String)
}
