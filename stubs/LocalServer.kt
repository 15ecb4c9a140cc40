/*
 * Stand-in for the backend and the presigned-upload target: one small HTTPS server on localhost,
 * with a self-signed certificate for `localhost` made at run time by the JDK's keytool.
 * `POST /sdk/push-token` checks the JSON body (token, platform, plugin_key) and keeps it with the
 * `X-Session-Token` header; `PUT /upload/…` keeps the bytes and the headers. Anything else is 404.
 * [trustIt] makes this JVM's HTTPS clients trust the certificate.
 */
package ai.evvetia.zerotalk.stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.io.File
import java.net.InetSocketAddress
import java.nio.file.Files
import java.security.KeyStore
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import javax.net.ssl.HttpsURLConnection
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import javax.net.ssl.TrustManagerFactory
import org.json.JSONObject

class LocalServer : AutoCloseable {

    class PushToken(val body: JSONObject, val sessionTokenHeader: String?)

    class Upload(val bytes: ByteArray, val headers: Map<String, String>)

    private val pushTokens = LinkedBlockingQueue<PushToken>()
    private val uploads = ConcurrentHashMap<String, Upload>()
    private val sslContext = selfSignedContext()
    private val server = HttpsServer.create(InetSocketAddress("localhost", 0), 0).apply {
        httpsConfigurator = HttpsConfigurator(sslContext)
        createContext("/") { exchange -> exchange.use { answer(it) } }
        start()
    }

    val baseUrl = "https://localhost:${server.address.port}"

    fun trustIt() {
        SSLContext.setDefault(sslContext)
        HttpsURLConnection.setDefaultSSLSocketFactory(sslContext.socketFactory)
    }

    /** The next push token the backend got, or null when none comes within [seconds]. */
    fun awaitPushToken(seconds: Long = 10): PushToken? = pushTokens.poll(seconds, TimeUnit.SECONDS)

    fun upload(path: String): Upload? = uploads[path]

    override fun close() = server.stop(0)

    private fun answer(exchange: HttpExchange) {
        val path = exchange.requestURI.path
        val body = exchange.requestBody.readBytes()
        val status = when {
            exchange.requestMethod == "POST" && path == "/sdk/push-token" -> {
                val json = try { JSONObject(String(body, Charsets.UTF_8)) } catch (_: Exception) { null }
                if (json == null || listOf("token", "platform", "plugin_key").any { json.optString(it).isEmpty() }) {
                    400
                } else {
                    pushTokens.add(PushToken(json, exchange.requestHeaders.getFirst("X-Session-Token")))
                    204
                }
            }
            exchange.requestMethod == "PUT" && path.startsWith("/upload/") -> {
                uploads[path] = Upload(body, exchange.requestHeaders.mapValues { it.value.joinToString(",") })
                200
            }
            else -> 404
        }
        exchange.sendResponseHeaders(status, -1)
    }

    private fun selfSignedContext(): SSLContext {
        val dir = Files.createTempDirectory("zerotalk-stub").toFile()
        val store = File(dir, "localhost.p12")
        val keytool = File(System.getProperty("java.home"), "bin/keytool").path
        val made = ProcessBuilder(
            keytool, "-genkeypair", "-alias", "localhost", "-keyalg", "RSA", "-keysize", "2048",
            "-validity", "2", "-dname", "CN=localhost", "-ext", "san=dns:localhost",
            "-storetype", "PKCS12", "-keystore", store.path, "-storepass", PASSWORD, "-keypass", PASSWORD,
        ).redirectErrorStream(true).start()
        check(made.waitFor() == 0) { "keytool: " + made.inputStream.bufferedReader().readText() }
        val keys = KeyStore.getInstance("PKCS12").apply {
            store.inputStream().use { load(it, PASSWORD.toCharArray()) }
        }
        dir.deleteRecursively()
        val kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm()).apply {
            init(keys, PASSWORD.toCharArray())
        }
        val tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm()).apply { init(keys) }
        return SSLContext.getInstance("TLS", "SunJSSE").apply { init(kmf.keyManagers, tmf.trustManagers, null) }
    }

    private companion object {
        const val PASSWORD = "stub-only"
    }
}
