package kr.co.melvadex.work.data.remote

import retrofit2.http.GET
import retrofit2.http.Query

interface ContactsApi {
    /**
     * Retrofit leaves out a null keyword, page or pageSize.
     */
    @GET("api/mobile/contacts")
    suspend fun getContacts(
        @Query("keyword") keyword: String?,
        @Query("page") page: Int?,
        @Query("pageSize") pageSize: Int?,
    ): ContactListResponse

}
