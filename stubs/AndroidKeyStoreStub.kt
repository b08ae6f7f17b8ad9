// Stands in for the device's "AndroidKeyStore", which Robolectric lacks: a key store kept in memory
// for the JVM's life, and an EC key pair generator that reads the KeyGenParameterSpec and stores the
// key with a self-signed certificate (made with BouncyCastle), as the platform does.
package app.welnoro.android.stubs

import android.security.keystore.KeyGenParameterSpec
import app.welnoro.android.share.sha256Hex
import java.io.InputStream
import java.io.OutputStream
import java.math.BigInteger
import java.security.Key
import java.security.KeyPair
import java.security.KeyPairGenerator
import java.security.KeyPairGeneratorSpi
import java.security.KeyStore
import java.security.KeyStoreSpi
import java.security.Provider
import java.security.SecureRandom
import java.security.Security
import java.security.cert.Certificate
import java.security.cert.X509Certificate
import java.security.spec.AlgorithmParameterSpec
import java.util.Date
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import javax.net.ssl.SSLServerSocketFactory
import javax.security.auth.x500.X500Principal
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder

/**
 * Shares one PKCS12 store, kept under a fixed password for the JVM's life, between every Spi and
 * Gen instance. Once install has run, a key that Gen makes under the spec's alias can be read back
 * through KeyStore.getInstance("AndroidKeyStore") with that same alias.
 */
private val PW = "stub".toCharArray()
private val store = KeyStore.getInstance("PKCS12").apply { load(null, PW) }

class AndroidKeyStoreStub : Provider("AndroidKeyStore", "1.0", "Stand-in for the device key store") {
    init {
        put("KeyStore.AndroidKeyStore", Spi::class.java.name)
        put("KeyPairGenerator.EC", Gen::class.java.name)
    }

    companion object {
        /** Installs the stand-in; again is a no-op (a copy from another Robolectric sandbox is replaced). */
        fun install() {
            if (Security.getProvider("AndroidKeyStore")?.javaClass != AndroidKeyStoreStub::class.java) {
                Security.removeProvider("AndroidKeyStore")
                Security.addProvider(AndroidKeyStoreStub())
            }
        }

        /** Another phone's TLS: a fresh key and certificate, as its server socket factory and SHA-256 hex. */
        fun otherPhone(): Pair<SSLServerSocketFactory, String> {
            val now = System.currentTimeMillis()
            val pair = KeyPairGenerator.getInstance("EC").apply { initialize(256) }.generateKeyPair()
            val cert = selfSigned(pair, X500Principal("CN=other"), Date(now - 86_400_000L), Date(now + 86_400_000L))
            val ks = KeyStore.getInstance("PKCS12").apply { load(null, PW); setKeyEntry("tls", pair.private, PW, arrayOf(cert)) }
            val kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm()).apply { init(ks, PW) }
            return SSLContext.getInstance("TLS").apply { init(kmf.keyManagers, null, null) }.serverSocketFactory to sha256Hex(cert.encoded)
        }

        private fun selfSigned(pair: KeyPair, subject: X500Principal, from: Date, to: Date): X509Certificate =
            JcaX509CertificateConverter().getCertificate(
                JcaX509v3CertificateBuilder(subject, BigInteger.valueOf(System.nanoTime()), from, to, subject, pair.public)
                    .build(JcaContentSignerBuilder("SHA256withECDSA").build(pair.private))
            )
    }

    /** The key store, over one in-memory PKCS12 store; passwords are ignored, as on the device. */
    class Spi : KeyStoreSpi() {
        /**
         * The key comes from PKCS12, so its encoded bytes can be read; on a device, an
         * AndroidKeyStore private key gives null from getEncoded.
         */
        override fun engineGetKey(alias: String, password: CharArray?): Key? = store.getKey(alias, PW)
        override fun engineGetCertificateChain(alias: String): Array<Certificate>? = store.getCertificateChain(alias)
        override fun engineGetCertificate(alias: String): Certificate? = store.getCertificate(alias)
        override fun engineGetCreationDate(alias: String): Date? = store.getCreationDate(alias)
        override fun engineSetKeyEntry(alias: String, key: Key, password: CharArray?, chain: Array<Certificate>?) = store.setKeyEntry(alias, key, PW, chain)
        override fun engineSetKeyEntry(alias: String, key: ByteArray, chain: Array<Certificate>?) = store.setKeyEntry(alias, key, chain)
        override fun engineSetCertificateEntry(alias: String, cert: Certificate) = store.setCertificateEntry(alias, cert)
        override fun engineDeleteEntry(alias: String) = store.deleteEntry(alias)
        override fun engineAliases() = store.aliases()
        override fun engineContainsAlias(alias: String) = store.containsAlias(alias)
        override fun engineSize() = store.size()
        override fun engineIsKeyEntry(alias: String) = store.isKeyEntry(alias)
        override fun engineIsCertificateEntry(alias: String) = store.isCertificateEntry(alias)
        override fun engineGetCertificateAlias(cert: Certificate): String? = store.getCertificateAlias(cert)
        override fun engineStore(stream: OutputStream?, password: CharArray?) {}
        override fun engineLoad(stream: InputStream?, password: CharArray?) {}
    }

    /** EC key generation into the store under the spec's alias, with its subject and validity. */
    class Gen : KeyPairGeneratorSpi() {
        private lateinit var spec: KeyGenParameterSpec
        override fun initialize(keysize: Int, random: SecureRandom?) = throw UnsupportedOperationException("needs a KeyGenParameterSpec")
        override fun initialize(params: AlgorithmParameterSpec, random: SecureRandom?) { spec = params as KeyGenParameterSpec }
        override fun generateKeyPair(): KeyPair {
            // Always 256 bits, whatever key size, purposes or digests the spec holds; the platform
            // generator uses the spec's key size.
            val pair = KeyPairGenerator.getInstance("EC").apply { initialize(256) }.generateKeyPair()
            val cert = selfSigned(pair, spec.certificateSubject, spec.certificateNotBefore, spec.certificateNotAfter)
            store.setKeyEntry(spec.keystoreAlias, pair.private, PW, arrayOf(cert))
            return pair
        }
    }
}
