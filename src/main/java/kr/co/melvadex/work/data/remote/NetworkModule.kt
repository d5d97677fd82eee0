/*
 * Every service is created from one lazily built Retrofit, so all of them share the OkHttp client,
 * the JSON converter and the base URL. The system property is read only once, when the first
 * service is used, so setting it later has no effect. The interceptor reads accessToken on each
 * request, so assigning the token changes the header of later calls without rebuilding anything.
 */
package kr.co.melvadex.work.data.remote

import kotlinx.serialization.json.Json
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import retrofit2.Retrofit
import retrofit2.converter.kotlinx.serialization.asConverterFactory

/**
 * Builds the Retrofit services on first use and holds the access token that every request sends
 * as a Bearer Authorization header. The base URL is the company server unless the system property
 * [SERVER_URL_PROPERTY] points elsewhere (runs and tests point it at the stub server).
 */
object NetworkModule {
    const val SERVER_URL_PROPERTY = "work.server.url"
    private const val DEFAULT_BASE_URL = "https://work.company.example:7729/"

    /** A null or blank token sends requests without the Authorization header. */
    @Volatile
    var accessToken: String? = null

    /**
     * ignoreUnknownKeys lets responses carry fields the DTOs lack without failing deserialization.
     */
    private val json = Json { ignoreUnknownKeys = true }

    private val retrofit: Retrofit by lazy {
        val client = OkHttpClient.Builder()
            .addInterceptor { chain ->
                val token = accessToken
                val request = if (token.isNullOrBlank()) {
                    chain.request()
                } else {
                    // header replaces rather than adds, so a request that already carries
                    // Authorization, such as deleteDeviceToken's, goes out with this token's value
                    // while a token is set.
                    chain.request().newBuilder().header("Authorization", "Bearer $token").build()
                }
                chain.proceed(request)
            }
            .build()
        Retrofit.Builder()
            .baseUrl(System.getProperty(SERVER_URL_PROPERTY) ?: DEFAULT_BASE_URL)
            .client(client)
            .addConverterFactory(json.asConverterFactory("application/json".toMediaType()))
            .build()
    }

    internal val authService: AuthService by lazy { retrofit.create(AuthService::class.java) }
    val contractsApi: ContractsApi by lazy { retrofit.create(ContractsApi::class.java) }
    val contactsApi: ContactsApi by lazy { retrofit.create(ContactsApi::class.java) }
    val materialQrApi: MaterialQrApi by lazy { retrofit.create(MaterialQrApi::class.java) }
    val notificationsApi: NotificationsApi by lazy { retrofit.create(NotificationsApi::class.java) }
}
