// Stand-in for every remote host the app names (*.example): one local HTTPS server that the
// app's HTTP clients reach through a loopback proxy setting. It is not the real backend; each
// answer is computed by the handlers beside this file (Accounts.kt, Speech.kt, Tools.kt, Assets.kt)
// from the request and what the server keeps in memory.
//
// Pointing the app at it (no URL in the code changes): every client the code uses (OkHttp's
// default proxy selector, HttpURLConnection, URL.openStream) honours the JVM proxy properties, and
// the JVM trusts the stand-in's certificate through javax.net.ssl.trustStore:
//   -Dhttps.proxyHost=127.0.0.1 -Dhttps.proxyPort=<port> -Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort=<port>
//   -Djavax.net.ssl.trustStore=<file> -Djavax.net.ssl.trustStorePassword=standin -Djavax.net.ssl.trustStoreType=PKCS12
// [StandInServer.start] sets exactly these on the running JVM (tests), and `main` serves them to
// another JVM: it writes the trust store to the given file and prints the flags.
package standin

import java.io.File
import java.net.InetAddress
import java.security.KeyStore
import mockwebserver3.Dispatcher
import mockwebserver3.MockResponse
import mockwebserver3.MockWebServer
import mockwebserver3.RecordedRequest
import okhttp3.Protocol
import okhttp3.tls.HandshakeCertificates
import okhttp3.tls.HeldCertificate

class StandInServer {
    val accounts = Accounts()
    private val speech = Speech(accounts)
    private val tools = Tools(accounts)
    private val assets = Assets()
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
                accounts.handle(call) ?: speech.handle(call) ?: tools.handle(call) ?: assets.handle(call)
                    ?: Reply.json(404, """{"error":"no such endpoint: ${call.method} $host${call.path}"}""")
            } catch (e: Exception) {
                Reply.json(500, """{"error":"stand-in failed: ${e.javaClass.simpleName}"}""")
            }
        }
    }

    /** Serves on loopback at [port] (0 = any free port), writing the CA into [trustStore]. */
    fun serve(port: Int, trustStore: File) {
        val ca = HeldCertificate.Builder().certificateAuthority(0).commonName("stand-in CA").build()
        val cert = HeldCertificate.Builder().signedBy(ca).commonName("stand-in").apply {
            HOSTS.forEach { addSubjectAlternativeName(it) }
        }.build()
        val tls = HandshakeCertificates.Builder().heldCertificate(cert, ca.certificate).build()
        trustStore.parentFile?.mkdirs()
        KeyStore.getInstance("PKCS12").apply {
            load(null, null)
            setCertificateEntry("stand-in-ca", ca.certificate)
            trustStore.outputStream().use { store(it, PASSWORD.toCharArray()) }
        }
        server.useHttps(tls.sslSocketFactory())
        server.protocols = listOf(Protocol.HTTP_1_1)
        server.dispatcher = dispatcher
        server.start(InetAddress.getLoopbackAddress(), port)
    }

    fun close() = server.close()

    companion object {
        const val PASSWORD = "standin"

        /** Every host the app names; the certificate covers each. */
        val HOSTS = listOf(
            "api.example", "app.example", "app-site.example", "pay.example", "carpool.example",
            "onboard-api.example", "uploads.example", "matte.example", "graphics.example", "service.example",
            "functions.example", "translate-service.example", "font-proxy.example", "previews.example",
            "static.video-app.example", "assets.example", "sounds.example", "studio.example",
            "fonts.studio.example", "site.example", "project-ref.supabase.example",
        )

        @Volatile private var running: StandInServer? = null

        /**
         * The server for this JVM, started once, with the proxy and trust properties set so every
         * HTTP client built from now on reaches it.
         */
        @Synchronized
        fun start(): StandInServer = running ?: StandInServer().also { s ->
            val store = System.getProperty("javax.net.ssl.trustStore")?.let(::File)
                ?: File.createTempFile("standin-trust", ".p12").apply { deleteOnExit() }
            s.serve(0, store)
            flags(s.port, store).forEach { (k, v) -> System.setProperty(k, v) }
            running = s
        }

        fun flags(port: Int, store: File): List<Pair<String, String>> = listOf(
            "https.proxyHost" to "127.0.0.1", "https.proxyPort" to "$port",
            "http.proxyHost" to "127.0.0.1", "http.proxyPort" to "$port",
            "javax.net.ssl.trustStore" to store.absolutePath,
            "javax.net.ssl.trustStorePassword" to PASSWORD,
            "javax.net.ssl.trustStoreType" to "PKCS12",
        )
    }
}

/** `main [port] [trust-store file]`: serves until killed and prints the flags for the app's JVM. */
fun main(args: Array<String>) {
    val port = args.getOrNull(0)?.toInt() ?: 8877
    val store = File(args.getOrNull(1) ?: "target/standin-truststore.p12")
    val s = StandInServer()
    s.serve(port, store)
    println(StandInServer.flags(s.port, store).joinToString(" ") { (k, v) -> "-D$k=$v" })
    Thread.currentThread().join()
}
