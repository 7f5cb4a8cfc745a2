package app.network

import okhttp3.OkHttpClient
import retrofit2.Retrofit
import retrofit2.converter.jackson.JacksonConverterFactory
import java.util.concurrent.TimeUnit

class ApiClient {
    companion object {
        val instance by lazy (mode = LazyThreadSafetyMode.SYNCHRONIZED) { ApiClient("http://api.example:8124/") }
    }

    val connectTimeout: Long = 15
    val readTimeout: Long = 15
    val writeTimeout: Long = 15

    lateinit var client: OkHttpClient
    lateinit var mRetrofit: Retrofit
    val apiService: ApiService

    constructor(pBaseUrl: String) {

        client = OkHttpClient().newBuilder()
                .connectTimeout(connectTimeout, TimeUnit.SECONDS)
                .readTimeout(readTimeout, TimeUnit.SECONDS)
                .writeTimeout(writeTimeout, TimeUnit.SECONDS)
                .build()

        mRetrofit = Retrofit.Builder()
                .baseUrl(pBaseUrl)
                .addConverterFactory(JacksonConverterFactory.create())
                .client(client)
                .build()

        apiService = mRetrofit.create(ApiService::class.java)
    }
}
