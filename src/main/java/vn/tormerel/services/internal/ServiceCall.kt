package vn.tormerel.services.internal

import android.net.Uri
import android.os.Handler
import android.os.Looper
import java.util.concurrent.Executors
import javax.net.ssl.HttpsURLConnection
import vn.tormerel.app.configs.ServerSetting
import vn.tormerel.services.MFServiceCallback
import vn.tormerel.services.MFServiceTask

/**
 * How every service call runs: the request URL on the services' address (through ServerSetting,
 * which may point it at another server), ServiceExecute on a worker thread, the callback on the
 * main thread unless the task was aborted.
 */
internal object ServiceCall {
    private const val BASE_URL = "https://services.mapservice.example/v1/"
    private val executor = Executors.newCachedThreadPool()
    private val mainHandler = Handler(Looper.getMainLooper())

    /** Parameters with a null value are left out; the access key goes last. */
    fun url(services: MFServicesImp, path: String, parameters: Map<String, Any?> = emptyMap()): String {
        val builder = Uri.parse(BASE_URL).buildUpon().appendEncodedPath(path)
        parameters.forEach { (name, value) ->
            if (value != null) builder.appendQueryParameter(name, value.toString())
        }
        builder.appendQueryParameter("key", services.accessKey)
        return ServerSetting.url(builder.build().toString())
    }

    /**
     * Success needs a 200 and a parsed response; anything else reaches onError with the status
     * and message ServiceExecute gives.
     */
    fun <R : Any, T> enqueue(
        services: MFServicesImp,
        url: String,
        type: Class<R>,
        callback: MFServiceCallback<T>,
        data: (R) -> T?
    ): MFServiceTask {
        val task = MFServiceTask()
        val signature = services.getSignature()
        task.future = executor.submit {
            val response = ServiceExecute(type).execute(url, signature)
            mainHandler.post {
                if (task.isAborted) return@post
                val result = response.result
                if (response.code == HttpsURLConnection.HTTP_OK && result != null) {
                    callback.onSuccess(data(result))
                } else {
                    callback.onError(response.code.toString(), response.message ?: "")
                }
            }
        }
        return task
    }
}
