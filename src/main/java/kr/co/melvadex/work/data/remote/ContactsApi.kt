package kr.co.melvadex.work.data.remote

import retrofit2.http.GET
import retrofit2.http.Query

interface ContactsApi {
    /**
     * Retrofit leaves out a null page or pageSize, but always sends keyword.
     */
    @GET("api/mobile/contacts")
    suspend fun getContacts(
        @Query("keyword") keyword: String,
        @Query("page") page: Int?,
        @Query("pageSize") pageSize: Int?,
    ): ContactListResponse

}
