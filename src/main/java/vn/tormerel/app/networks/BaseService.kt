package vn.tormerel.app.networks

import android.os.Handler
import android.os.Looper
import com.google.gson.GsonBuilder
import okhttp3.Interceptor
import okhttp3.OkHttpClient
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory
import vn.tormerel.app.configs.ServerSetting

abstract class BaseService<S>(private val serviceType: Class<S>) {
    private var cachedService: S? = null
    private lateinit var retrofit: Retrofit

    protected abstract fun baseUrl(): String

    private fun getOkHttpClient(): OkHttpClient {
        val okHttpClientBuilder = OkHttpClient.Builder()
        okHttpClientBuilder.addInterceptor(serverInterceptor)
        return okHttpClientBuilder.build()
    }

    companion object {
        // Each request goes to the server that ServerSetting names for its address. Applied to
        // the whole URL, since the slash-prefixed paths of the interfaces drop a base URL's path.
        // Glide's image loads go through it too (MapApplication).
        val serverInterceptor = Interceptor { chain ->
            val request = chain.request()
            chain.proceed(request.newBuilder().url(ServerSetting.url(request.url().toString())).build())
        }
    }

    private fun getGsonBuilder(): GsonBuilder {
        return GsonBuilder()
    }

    /**
     * Builds the Retrofit client on the first call and reuses it afterwards, so baseUrl() is read
     * only once. Retrofit rejects a base URL whose path does not end in a slash.
     */
    protected val service: S get() {
        if (cachedService != null) {
            return cachedService as S
        }
        val builder = Retrofit.Builder().baseUrl(baseUrl())
            .addConverterFactory(GsonConverterFactory.create(getGsonBuilder().create()))
            // Callbacks touch views, so they come on the main thread.
            .callbackExecutor { Handler(Looper.getMainLooper()).post(it) }
        builder.client(getOkHttpClient())
        retrofit = builder.build()
        cachedService = retrofit.create(serviceType)
        return cachedService as S
    }
}
