package app.welnoro.android.share

import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import java.security.KeyPairGenerator
import java.security.KeyStore
import java.security.MessageDigest
import java.security.SecureRandom
import java.util.Date
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import javax.net.ssl.SSLServerSocketFactory
import javax.security.auth.x500.X500Principal

/**
 * This device's TLS identity: an EC key and self-signed certificate made once in the platform's
 * AndroidKeyStore and kept there. Peers pin the certificate's SHA-256.
 */
object Tls {
    private const val ALIAS = "welnoro-tls"

    private val keyStore: KeyStore by lazy {
        KeyStore.getInstance("AndroidKeyStore").apply {
            load(null)
            if (!containsAlias(ALIAS)) {
                val now = System.currentTimeMillis()
                KeyPairGenerator.getInstance(KeyProperties.KEY_ALGORITHM_EC, "AndroidKeyStore").apply {
                    initialize(
                        KeyGenParameterSpec.Builder(ALIAS, KeyProperties.PURPOSE_SIGN)
                            .setDigests(KeyProperties.DIGEST_SHA256, KeyProperties.DIGEST_NONE)
                            .setCertificateSubject(X500Principal("CN=welnoro"))
                            .setCertificateNotBefore(Date(now - 86_400_000L))
                            .setCertificateNotAfter(Date(now + 3650 * 86_400_000L))
                            .build()
                    )
                }.generateKeyPair()
            }
        }
    }

    /** SHA-256 of this device's certificate, lowercase hex. */
    fun fingerprint(): String = sha256Hex(keyStore.getCertificate(ALIAS).encoded)

    /** Serves TLS with this device's key and certificate. */
    fun serverSocketFactory(): SSLServerSocketFactory {
        val kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm()).apply { init(keyStore, null) }
        return SSLContext.getInstance("TLS").apply { init(kmf.keyManagers, null, null) }.serverSocketFactory
    }
}

internal fun ByteArray.hex(): String = joinToString("") { "%02x".format(it) }

internal fun sha256Hex(bytes: ByteArray): String = MessageDigest.getInstance("SHA-256").digest(bytes).hex()

/** [n] random bytes as hex, for ids, secrets and nonces. */
internal fun randomHex(n: Int): String = ByteArray(n).also { SecureRandom().nextBytes(it) }.hex()
