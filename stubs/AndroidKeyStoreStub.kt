// Stands in for the device's Android Keystore under Robolectric: a JCA provider named "AndroidKeyStore"
// that keeps AES keys in memory. The start and the tests call install() before the app first needs a key.
package stubs

import android.security.keystore.KeyGenParameterSpec
import java.io.InputStream
import java.io.OutputStream
import java.security.Key
import java.security.KeyStore
import java.security.KeyStoreSpi
import java.security.Provider
import java.security.SecureRandom
import java.security.Security
import java.security.cert.Certificate
import java.security.spec.AlgorithmParameterSpec
import java.util.Date
import java.util.Enumeration
import java.util.concurrent.ConcurrentHashMap
import javax.crypto.KeyGenerator
import javax.crypto.KeyGeneratorSpi
import javax.crypto.SecretKey
import javax.crypto.spec.SecretKeySpec

object AndroidKeyStoreStub {

    private const val NAME = "AndroidKeyStore"

    // KeyStore.getInstance makes a new Store each time; all of them share these keys.
    private val keys = ConcurrentHashMap<String, SecretKey>()

    fun install() {
        // A new Robolectric sandbox loads this class again, and its provider must see that sandbox's
        // KeyGenParameterSpec, so a provider from another class loader is replaced.
        val old = Security.getProvider(NAME)
        if (old is KeyStoreProvider) return
        if (old != null) Security.removeProvider(NAME)
        Security.addProvider(KeyStoreProvider())
    }

    class KeyStoreProvider : Provider(NAME, "1.0", "In-memory AES keys for tests") {
        init {
            put("KeyStore.$NAME", Store::class.java.name)
            put("KeyGenerator.AES", Generator::class.java.name)
        }
    }

    class Store : KeyStoreSpi() {
        // Nothing to read: the keys live in memory only.
        override fun engineLoad(stream: InputStream?, password: CharArray?) {}

        override fun engineGetKey(alias: String, password: CharArray?): Key? = keys[alias]

        override fun engineGetEntry(alias: String, protParam: KeyStore.ProtectionParameter?): KeyStore.Entry? =
            keys[alias]?.let { KeyStore.SecretKeyEntry(it) }

        override fun engineSetEntry(alias: String, entry: KeyStore.Entry, protParam: KeyStore.ProtectionParameter?) {
            keys[alias] = (entry as KeyStore.SecretKeyEntry).secretKey
        }

        override fun engineSetKeyEntry(alias: String, key: Key, password: CharArray?, chain: Array<out Certificate>?) {
            keys[alias] = key as SecretKey
        }

        override fun engineContainsAlias(alias: String): Boolean = keys.containsKey(alias)

        override fun engineIsKeyEntry(alias: String): Boolean = keys.containsKey(alias)

        override fun engineDeleteEntry(alias: String) {
            keys.remove(alias)
        }

        override fun engineAliases(): Enumeration<String> = keys.keys()

        override fun engineSize(): Int = keys.size

        // Only secret keys are kept: there are no certificates, dates or encoded key entries.
        override fun engineGetCertificateChain(alias: String): Array<Certificate>? = null

        override fun engineGetCertificate(alias: String): Certificate? = null

        override fun engineGetCreationDate(alias: String): Date? = null

        override fun engineIsCertificateEntry(alias: String): Boolean = false

        override fun engineGetCertificateAlias(cert: Certificate): String? = null

        override fun engineSetKeyEntry(alias: String, key: ByteArray, chain: Array<out Certificate>?) {
            throw UnsupportedOperationException("only SecretKey entries")
        }

        override fun engineSetCertificateEntry(alias: String, cert: Certificate) {
            throw UnsupportedOperationException("only SecretKey entries")
        }

        override fun engineStore(stream: OutputStream?, password: CharArray?) {
            throw UnsupportedOperationException("the keys live in memory only")
        }
    }

    class Generator : KeyGeneratorSpi() {
        private var spec: KeyGenParameterSpec? = null

        override fun engineInit(params: AlgorithmParameterSpec?, random: SecureRandom?) {
            spec = params as KeyGenParameterSpec
        }

        // As on a device, a key needs a KeyGenParameterSpec (it names the alias).
        override fun engineInit(random: SecureRandom?) {
            throw UnsupportedOperationException("KeyGenParameterSpec required")
        }

        override fun engineInit(keysize: Int, random: SecureRandom?) {
            throw UnsupportedOperationException("KeyGenParameterSpec required")
        }

        override fun engineGenerateKey(): SecretKey {
            val s = spec ?: throw IllegalStateException("KeyGenParameterSpec required")
            // The JDK's own AES generator makes the bytes; a plain SecretKeySpec is what the JDK's
            // Cipher accepts. The spec's key size is -1 when not set.
            val jdk = KeyGenerator.getInstance("AES")
            jdk.init(s.keySize.takeIf { it > 0 } ?: 256)
            val key = SecretKeySpec(jdk.generateKey().encoded, "AES")
            keys[s.keystoreAlias] = key
            return key
        }
    }
}
