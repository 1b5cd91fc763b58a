// Stand-in for the device's AndroidKeyStore, which Robolectric does not have: a JCA provider under
// that name with an in-memory key store and an RSA key pair generator that takes KeyGenParameterSpec.
package standin

import android.security.keystore.KeyGenParameterSpec
import java.io.InputStream
import java.io.OutputStream
import java.security.Key
import java.security.KeyPair
import java.security.KeyPairGenerator
import java.security.KeyPairGeneratorSpi
import java.security.KeyStoreSpi
import java.security.Provider
import java.security.PublicKey
import java.security.SecureRandom
import java.security.Security
import java.security.SignatureException
import java.security.cert.Certificate
import java.security.spec.AlgorithmParameterSpec
import java.util.Collections
import java.util.Date
import java.util.Enumeration
import java.util.concurrent.ConcurrentHashMap

class AndroidKeyStoreProvider : Provider(NAME, "1.0", "in-memory stand-in for the device's key store") {
    init {
        put("KeyStore.$NAME", Store::class.java.name)
        put("KeyPairGenerator.RSA", Generator::class.java.name)
    }

    companion object {
        const val NAME = "AndroidKeyStore"
        /**
         * Key pairs live only in memory, for as long as this class is loaded. The device's
         * AndroidKeyStore keeps them across runs.
         */
        private val keyPairs = ConcurrentHashMap<String, KeyPair>()

        /**
         * Providers are JVM-wide while Robolectric loads these classes once per sandbox, so one left
         * by another class loader is replaced.
         */
        fun install() {
            if (Security.getProvider(NAME)?.javaClass != AndroidKeyStoreProvider::class.java) {
                Security.removeProvider(NAME)
                Security.addProvider(AndroidKeyStoreProvider())
            }
        }
    }

    /** What the device's certificate of a key pair gives: its public key. */
    private class KeyPairCertificate(private val key: PublicKey) : Certificate("X.509") {
        override fun getPublicKey() = key
        override fun getEncoded(): ByteArray = key.encoded
        override fun verify(key: PublicKey) = throw SignatureException("the stand-in's certificate is not signed")
        override fun verify(key: PublicKey, sigProvider: String) = verify(key)
        override fun toString() = "KeyPairCertificate($key)"
    }

    class Store : KeyStoreSpi() {
        override fun engineLoad(stream: InputStream?, password: CharArray?) {}
        override fun engineStore(stream: OutputStream?, password: CharArray?) {}
        override fun engineContainsAlias(alias: String) = keyPairs.containsKey(alias)
        override fun engineIsKeyEntry(alias: String) = keyPairs.containsKey(alias)
        override fun engineIsCertificateEntry(alias: String) = false
        override fun engineDeleteEntry(alias: String) {
            keyPairs.remove(alias)
        }
        override fun engineGetKey(alias: String, password: CharArray?): Key? = keyPairs[alias]?.private
        override fun engineGetCertificate(alias: String): Certificate? = keyPairs[alias]?.let { KeyPairCertificate(it.public) }
        override fun engineGetCertificateChain(alias: String) = engineGetCertificate(alias)?.let { arrayOf(it) }
        override fun engineGetCertificateAlias(cert: Certificate) = keyPairs.entries.firstOrNull { it.value.public == cert.publicKey }?.key
        override fun engineAliases(): Enumeration<String> = Collections.enumeration(keyPairs.keys)
        override fun engineSize() = keyPairs.size
        /**
         * Gives null here, whereas the device's store gives the date the key was created.
         */
        override fun engineGetCreationDate(alias: String): Date? = null
        override fun engineSetKeyEntry(alias: String, key: Key, password: CharArray?, chain: Array<out Certificate>?) =
            throw UnsupportedOperationException("keys are made by the key pair generator")
        override fun engineSetKeyEntry(alias: String, key: ByteArray, chain: Array<out Certificate>?) =
            throw UnsupportedOperationException("keys are made by the key pair generator")
        override fun engineSetCertificateEntry(alias: String, cert: Certificate) =
            throw UnsupportedOperationException("keys are made by the key pair generator")
    }

    class Generator : KeyPairGeneratorSpi() {
        private var spec: KeyGenParameterSpec? = null

        override fun initialize(keysize: Int, random: SecureRandom?) =
            throw UnsupportedOperationException("initialize with a KeyGenParameterSpec")

        override fun initialize(params: AlgorithmParameterSpec, random: SecureRandom?) {
            spec = params as KeyGenParameterSpec
        }

        /**
         * Only keySize and keystoreAlias are read from the spec. Purposes, paddings and digests
         * are ignored here, whereas the device's store enforces them on the key.
         */
        override fun generateKeyPair(): KeyPair {
            val spec = spec ?: throw IllegalStateException("not initialized")
            // The JDK's own provider by name, since a plain lookup of "RSA" comes back here.
            val generator = KeyPairGenerator.getInstance("RSA", "SunRsaSign")
            generator.initialize(spec.keySize)
            return generator.generateKeyPair().also { keyPairs[spec.keystoreAlias] = it }
        }
    }
}
