/*
 * Retrofit suspend endpoints that POST authentication requests.
 */
package kr.co.melvadex.work.data.remote

import retrofit2.http.Body
import retrofit2.http.POST

internal interface AuthService {
    @POST("auth/login")
    suspend fun login(@Body request: AuthLoginRequest): AuthLoginResponse

    /**
     * Refresh yields the same response type as login.
     */
    @POST("auth/refresh")
    suspend fun refresh(@Body request: AuthRefreshRequest): AuthLoginResponse
}
