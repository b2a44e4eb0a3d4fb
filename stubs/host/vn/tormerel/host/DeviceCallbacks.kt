/*
 * Run host, stand-in (stubs/): the thread Android gives Retrofit's callbacks. On a device Retrofit
 * sees the Dalvik VM and hands each answer of an enqueued call to the main thread; on the JVM under
 * Robolectric it calls back on OkHttp's threads, where the app's dialogs and views can't be touched.
 * install() gives Retrofit Android's platform (main-looper callbacks) for the clients built from then
 * on; restore() gives back the JVM's, for code that blocks the main thread waiting for a call.
 */
package vn.tormerel.host

import sun.misc.Unsafe

object DeviceCallbacks {
    private val field = Class.forName("retrofit2.Platform").getDeclaredField("PLATFORM")
    private val unsafe = Unsafe::class.java.getDeclaredField("theUnsafe").apply { isAccessible = true }.get(null) as Unsafe
    private val android = Class.forName("retrofit2.Platform\$Android").getDeclaredConstructor()
        .apply { isAccessible = true }.newInstance()
    private var jvm: Any? = null

    fun install() {
        jvm = jvm ?: platform(android)
    }

    fun restore() {
        jvm?.let { platform(it) }
        jvm = null
    }

    /** Sets Retrofit's platform, giving the one it had. */
    private fun platform(value: Any): Any? {
        val base = unsafe.staticFieldBase(field)
        val offset = unsafe.staticFieldOffset(field)
        return unsafe.getObject(base, offset).also { unsafe.putObject(base, offset, value) }
    }
}
