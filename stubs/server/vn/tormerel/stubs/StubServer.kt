/*
 * Replacement servers, stand-in (stubs/): the app's backend, smart-code, map-services, sign-in and
 * app-store servers can't be had here. This is their shared HTTPS front on this machine: a self-signed
 * certificate for localhost made at start (keytool), trusted by this JVM, and one route per server
 * host. It sets the app's setting (ServerSetting, system property tormerel.server), so an address
 * https://host/path of the code reaches route `host` with path `/path`.
 */
package vn.tormerel.stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.io.File
import java.io.FileInputStream
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.security.KeyStore
import java.util.concurrent.Executors
import javax.net.ssl.HttpsURLConnection
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import javax.net.ssl.TrustManagerFactory

class Request(val exchange: HttpExchange, val path: String) {
    val method: String get() = exchange.requestMethod
    val query: Map<String, String> = parseForm(exchange.requestURI.rawQuery)
    val body: ByteArray by lazy { exchange.requestBody.readBytes() }
    val form: Map<String, String> by lazy { parseForm(String(body)) }
    fun header(name: String): String? = exchange.requestHeaders.getFirst(name)
}

class Response(val status: Int, val body: String, val type: String = "application/json", val bytes: ByteArray = body.toByteArray()) {
    val headers = mutableMapOf<String, String>()
}

fun parseForm(raw: String?): Map<String, String> =
    raw.orEmpty().split('&').filter { it.isNotEmpty() }.associate {
        URLDecoder.decode(it.substringBefore('='), "UTF-8") to URLDecoder.decode(it.substringAfter('=', ""), "UTF-8")
    }

object StubServer {
    private val routes = mutableMapOf<String, (Request) -> Response>()
    private var server: HttpsServer? = null
    private var base = ""
    lateinit var sslContext: SSLContext
        private set

    /** Adds the server that answers for [host] (the host of the address the code gives). */
    fun route(host: String, handler: (Request) -> Response) {
        routes[host] = handler
    }

    /** Starts once; returns the base URL that the setting now holds. */
    @Synchronized
    fun start(): String {
        // Each Robolectric sandbox has its own copy of this object: the setting follows the one started last
        server?.let { System.setProperty("tormerel.server", base); return base }
        // one certificate for the JVM, so every sandbox's server is trusted
        val store = File(System.getProperty("java.io.tmpdir"), "tormerel-stub-${ProcessHandle.current().pid()}.p12")
        val password = "stubstore"
        if (!store.exists()) {
            ProcessBuilder(
                File(System.getProperty("java.home"), "bin/keytool").path, "-genkeypair", "-alias", "localhost",
                "-keyalg", "RSA", "-keysize", "2048", "-validity", "2", "-dname", "CN=localhost",
                "-ext", "san=dns:localhost,ip:127.0.0.1", "-keystore", store.path, "-storetype", "PKCS12",
                "-storepass", password, "-keypass", password
            ).inheritIO().start().waitFor()
            store.deleteOnExit()
        }
        val keyStore = KeyStore.getInstance("PKCS12").apply { FileInputStream(store).use { load(it, password.toCharArray()) } }
        val kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm()).apply { init(keyStore, password.toCharArray()) }
        val tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm()).apply { init(keyStore) }
        sslContext = SSLContext.getInstance("TLS").apply { init(kmf.keyManagers, tmf.trustManagers, null) }
        // This JVM (the app under Robolectric) trusts the certificate
        SSLContext.setDefault(sslContext)
        HttpsURLConnection.setDefaultSSLSocketFactory(sslContext.socketFactory)
        System.setProperty("javax.net.ssl.trustStore", store.path)
        System.setProperty("javax.net.ssl.trustStorePassword", password)
        System.setProperty("javax.net.ssl.trustStoreType", "PKCS12")
        val https = HttpsServer.create(InetSocketAddress("localhost", 0), 0)
        https.httpsConfigurator = HttpsConfigurator(sslContext)
        https.executor = Executors.newCachedThreadPool { Thread(it).apply { isDaemon = true } }
        https.createContext("/") { exchange -> serve(exchange) }
        https.start()
        server = https
        base = "https://localhost:${https.address.port}"
        System.setProperty("tormerel.server", base)
        return base
    }

    private fun serve(exchange: HttpExchange) {
        val path = exchange.requestURI.rawPath.removePrefix("/")
        val handler = routes[path.substringBefore('/')]
        val response = try {
            handler?.invoke(Request(exchange, "/" + path.substringAfter('/', "")))
                ?: Response(404, """{"code":"not_found","message":"no route"}""")
        } catch (e: Exception) {
            Response(500, """{"code":"error","message":"${e.javaClass.simpleName}"}""")
        }
        val bytes = response.bytes
        exchange.responseHeaders.add("Content-Type", "${response.type}; charset=utf-8")
        response.headers.forEach { (k, v) -> exchange.responseHeaders.add(k, v) }
        exchange.sendResponseHeaders(response.status, if (bytes.isEmpty()) -1 else bytes.size.toLong())
        if (bytes.isNotEmpty()) exchange.responseBody.use { it.write(bytes) } else exchange.close()
    }
}
