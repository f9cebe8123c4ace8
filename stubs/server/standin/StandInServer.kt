// Stand-in for every remote host the app names (*.example): one local HTTPS server that the
// app's HTTP clients reach through a loopback proxy setting. It is not the real backend; each
// answer is computed by the handlers beside this file (Accounts.kt, Speech.kt, Tools.kt, AcademyMedia.kt, Assets.kt)
// from the request and what the server keeps in memory.
//
// Pointing the app at it (no URL in the code changes): every client the code uses (OkHttp's
// default proxy selector, HttpURLConnection, URL.openStream) honours the JVM proxy properties,
// and the JVM trusts the stand-in's local test CA through javax.net.ssl.trustStore:
//   -Dhttps.proxyHost=127.0.0.1 -Dhttps.proxyPort=<port> -Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort=<port>
//   -Djavax.net.ssl.trustStore=stubs/server/standin-trust.p12 -Djavax.net.ssl.trustStorePassword=standin
// standin.p12 holds the server's key and certificate (every host below, signed by that CA; the
// CA's own key was thrown away after signing), standin-trust.p12 the CA certificate alone.
// [StandInServer.start] serves in the running JVM (tests) and sets the properties on it; `main`
// serves another JVM and prints the flags it needs.
package standin

import java.io.File
import java.net.InetAddress
import java.security.KeyStore
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import mockwebserver3.Dispatcher
import mockwebserver3.MockResponse
import mockwebserver3.MockWebServer
import mockwebserver3.RecordedRequest
import okhttp3.Protocol

class StandInServer {
    val accounts = Accounts()
    private val speech = Speech(accounts)
    private val tools = Tools(accounts)
    private val assets = Assets()
    private val academy = AcademyMedia()
    private val server = MockWebServer()

    /** Set on a connection's thread once its CONNECT is answered, so the TLS that follows is not read as a tunnel request. */
    private val tunnelled = ThreadLocal.withInitial { false }

    val port: Int get() = server.port

    private val dispatcher = object : Dispatcher() {
        override fun peek(): MockResponse =
            if (tunnelled.get()) { tunnelled.set(false); MockResponse.Builder().build() } else MockResponse.Builder().inTunnel().build()

        override fun dispatch(request: RecordedRequest): MockResponse {
            if (request.method == "CONNECT") {
                tunnelled.set(true)
                return MockResponse.Builder().inTunnel().build()
            }
            val host = request.headers["Host"]?.substringBefore(':').orEmpty()
            val call = Call(host, request)
            return try {
                accounts.handle(call) ?: speech.handle(call) ?: tools.handle(call) ?: academy.handle(call) ?: assets.handle(call)
                    ?: Reply.json(404, """{"error":"no such endpoint: ${call.method} $host${call.path}"}""")
            } catch (e: Exception) {
                Reply.json(500, """{"error":"stand-in failed: ${e.javaClass.simpleName}"}""")
            }
        }
    }

    /** Serves on loopback at [port] (0 = any free port). */
    fun serve(port: Int) {
        val keys = KeyStore.getInstance("PKCS12").apply {
            File(DIR, "standin.p12").inputStream().use { load(it, PASSWORD.toCharArray()) }
        }
        val kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm()).apply { init(keys, PASSWORD.toCharArray()) }
        val tls = SSLContext.getInstance("TLS").apply { init(kmf.keyManagers, null, null) }
        server.useHttps(tls.socketFactory)
        server.protocols = listOf(Protocol.HTTP_1_1)
        server.dispatcher = dispatcher
        server.start(InetAddress.getLoopbackAddress(), port)
    }

    fun close() = server.close()

    companion object {
        const val PASSWORD = "standin"

        /** Where the key stores live (the project's stubs/server). */
        val DIR: String = System.getProperty("standin.dir") ?: "stubs/server"

        @Volatile private var running: StandInServer? = null

        /**
         * The server for this JVM, started once, with the proxy and trust properties set so every
         * HTTP client built from now on reaches it. Each Robolectric sandbox loads this class anew
         * and so has its own server: every call points the JVM's properties at the caller's.
         */
        @Synchronized
        fun start(): StandInServer = (running ?: StandInServer().also { s -> s.serve(0); running = s }).also { s ->
            flags(s.port).forEach { (k, v) -> System.setProperty(k, v) }
        }

        fun flags(port: Int): List<Pair<String, String>> = listOf(
            "https.proxyHost" to "127.0.0.1", "https.proxyPort" to "$port",
            "http.proxyHost" to "127.0.0.1", "http.proxyPort" to "$port",
            "javax.net.ssl.trustStore" to File(DIR, "standin-trust.p12").absolutePath,
            "javax.net.ssl.trustStorePassword" to PASSWORD,
        )
    }
}

/** `main [port]`: serves until killed and prints the flags for the app's JVM. */
fun main(args: Array<String>) {
    val s = StandInServer()
    s.serve(args.getOrNull(0)?.toInt() ?: 8877)
    println(StandInServer.flags(s.port).joinToString(" ") { (k, v) -> "-D$k=$v" })
    Thread.currentThread().join()
}
