/*
 * Builds the single Retrofit client that every request function in this package uses to reach the
 * passenger API. The constructor first creates an OkHttpClient with 15-second connect, read and
 * write timeouts. It then attaches that client to a Retrofit instance using Jackson for JSON
 * conversion, and creates the PassengerApi service from it.
 */
package app.network

import com.symetro.passenger.KTApplication
import com.symetro.passenger.R
import okhttp3.OkHttpClient
import retrofit2.Retrofit
import retrofit2.converter.jackson.JacksonConverterFactory
import java.util.concurrent.TimeUnit

class ApiClient {
    companion object {
        /**
         * Created on first access, under a lock, so concurrent first callers share one instance.
         * The base URL is read through the application instance, so the application must already
         * exist by then.
         */
        val instance by lazy (mode = LazyThreadSafetyMode.SYNCHRONIZED) { ApiClient(KTApplication.getInstance().getString(R.string.api_base_url)) }
    }

    val connectTimeout: Long = 15
    val readTimeout: Long = 15
    val writeTimeout: Long = 15

    lateinit var client: OkHttpClient
    lateinit var mRetrofit: Retrofit
    val apiService: PassengerApi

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

        apiService = mRetrofit.create(PassengerApi::class.java)
    }
}
