package app.welnoro.android.share

import java.io.IOException
import java.net.URL
import java.security.cert.CertificateException
import java.security.cert.X509Certificate
import java.util.concurrent.ExecutorCompletionService
import java.util.concurrent.Executors
import javax.net.ssl.HostnameVerifier
import javax.net.ssl.HttpsURLConnection
import javax.net.ssl.SSLContext
import javax.net.ssl.X509TrustManager
import kotlinx.serialization.json.Json

/** Sends lists to a [ShareServer] over HTTPS pinned to the receiver's certificate SHA-256. */
object ShareClient {

    /** How the sender proves it may send: the scanned session token, or a paired device's secret. */
    sealed interface Auth {
        data class Session(val token: String) : Auth
        data class Known(val id: String, val secret: String, val nonce: String) : Auth
    }

    /** A paired device found on the LAN, with the nonce it gave for the next send. */
    data class Located(val host: String, val nonce: String)

    /** Posts [list]; a refusal throws IOException, a certificate that isn't [certSha256] an SSLException. */
    fun send(host: String, port: Int, list: SharedList, auth: Auth, certSha256: String): MergeResult {
        val conn = open(host, port, "/share", certSha256, 5000)
        conn.requestMethod = "POST"
        conn.doOutput = true
        conn.setRequestProperty("Content-Type", "application/json; charset=utf-8")
        when (auth) {
            is Auth.Session -> conn.setRequestProperty("X-Token", auth.token)
            is Auth.Known -> {
                conn.setRequestProperty("X-Id", auth.id)
                conn.setRequestProperty("X-Nonce", auth.nonce)
                conn.setRequestProperty("X-Proof", proof(auth.secret, auth.nonce))
            }
        }
        conn.outputStream.use { it.write(Json.encodeToString(list).toByteArray()) }
        if (conn.responseCode != HttpsURLConnection.HTTP_OK) {
            throw IOException("The other phone refused the list (HTTP ${conn.responseCode}). Scan its code again to re-pair.")
        }
        return Json.decodeFromString(conn.inputStream.use { it.reader().readText() })
    }

    /**
     * Asks every host of this Wi-Fi, in parallel, for /hello over TLS pinned to [certSha256], and
     * returns the one that is [installId]. Null without a LAN or when none answers as it.
     */
    fun findDeviceOnLan(installId: String, port: Int, certSha256: String): Located? {
        val hosts = Lan.subnetHosts() ?: return null
        val pool = Executors.newFixedThreadPool(64)
        try {
            val answers = ExecutorCompletionService<Located?>(pool)
            for (host in hosts) answers.submit {
                runCatching {
                    val hello = Json.decodeFromString<Hello>(open(host, port, "/hello", certSha256, 1500).inputStream.use { it.reader().readText() })
                    if (hello.id == installId) Located(host, hello.nonce) else null
                }.getOrNull()
            }
            repeat(hosts.size) { answers.take().get()?.let { return it } }
            return null
        } finally {
            pool.shutdownNow()
        }
    }

    private fun open(host: String, port: Int, path: String, certSha256: String, timeoutMs: Int): HttpsURLConnection {
        val pin = object : X509TrustManager {
            override fun checkClientTrusted(chain: Array<X509Certificate>, authType: String) = throw CertificateException()
            override fun checkServerTrusted(chain: Array<X509Certificate>, authType: String) {
                if (!sha256Hex(chain[0].encoded).equals(certSha256, ignoreCase = true)) throw CertificateException("Not the paired certificate")
            }
            override fun getAcceptedIssuers() = arrayOf<X509Certificate>()
        }
        return (URL("https://$host:$port$path").openConnection() as HttpsURLConnection).apply {
            sslSocketFactory = SSLContext.getInstance("TLS").apply { init(null, arrayOf(pin), null) }.socketFactory
            hostnameVerifier = HostnameVerifier { _, _ -> true }   // the pinned certificate is the check
            connectTimeout = timeoutMs
            readTimeout = timeoutMs
        }
    }
}
