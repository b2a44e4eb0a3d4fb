package vn.tormerel.app

import android.app.Application

import com.bumptech.glide.Glide
import com.bumptech.glide.integration.okhttp3.OkHttpUrlLoader
import com.bumptech.glide.load.model.GlideUrl
import java.io.InputStream
import okhttp3.Call
import okhttp3.OkHttpClient

import vn.tormerel.app.networks.BaseService
import vn.tormerel.app.utils.NetworkUtils

/**
 * Listens to connectivity changes for as long as the app runs, so NetworkUtils.isConnected() tells
 * every screen whether the device is offline. Glide loads images through OkHttp with the interceptor
 * of BaseService, so image addresses follow ServerSetting as the app's other requests do.
 */
class MapApplication : Application() {
    override fun onCreate() {
        super.onCreate()
        NetworkUtils.getInstance(this).registerConnectionReceiver()
        // Built at the first image load, as the services build theirs at their first call
        val client by lazy { OkHttpClient.Builder().addInterceptor(BaseService.serverInterceptor).build() }
        Glide.get(this).registry.replace(GlideUrl::class.java, InputStream::class.java, OkHttpUrlLoader.Factory(Call.Factory { client.newCall(it) }))
    }
}
