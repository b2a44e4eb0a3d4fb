package vn.tormerel.app.networks

import com.google.gson.GsonBuilder
import okhttp3.OkHttpClient
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

abstract class BaseService<S>(private val serviceType: Class<S>) {
    private var service: S? = null
    private lateinit var retrofit: Retrofit

    protected abstract fun baseUrl(): String

    private fun getOkHttpClient(): OkHttpClient {
        val okHttpClientBuilder = OkHttpClient.Builder()
        return okHttpClientBuilder.build()
    }

    private fun getGsonBuilder(): GsonBuilder {
        return GsonBuilder()
    }

    /**
     * Builds the Retrofit client on the first call and reuses it afterwards, so baseUrl() is read
     * only once. Retrofit rejects a base URL whose path does not end in a slash.
     */
    protected fun getService(): S {
        if (service != null) {
            return service as S
        }
        val builder = Retrofit.Builder().baseUrl(baseUrl())
            .addConverterFactory(GsonConverterFactory.create(getGsonBuilder().create()))
        builder.client(getOkHttpClient())
        retrofit = builder.build()
        service = retrofit.create(serviceType)
        return service as S
    }
}
