/*
 * Replaces the Android keystore with an in-memory one on the test JVM. install registers a
 * provider under "AndroidKeyStore" that maps that KeyStore type to Store and AES key generation to
 * AesGenerator. Both classes share the keys PKCS12 store: AesGenerator writes each new key under
 * its spec's alias, and Store reads, lists and deletes those entries. Whatever password a caller
 * passes is ignored, and the empty NO_PASSWORD is used for every entry. A key can only be
 * generated after init with a KeyGenParameterSpec.
 */
package egnc.moh.base.account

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
import java.util.Collections
import java.util.Date
import java.util.Enumeration
import javax.crypto.KeyGenerator
import javax.crypto.KeyGeneratorSpi
import javax.crypto.SecretKey

/**
 * The device's Android keystore, played by the test: a JCA provider named "AndroidKeyStore" whose key store keeps
 * its keys in a normal in-memory KeyStore and whose AES key generator makes a normal AES key under the alias of
 * the KeyGenParameterSpec. The app's CryptographyManager runs on it unchanged. TestApp installs it for every run.
 */
object HostKeyStore {
    private const val NAME = "AndroidKeyStore"
    private val NO_PASSWORD = CharArray(0)
    /**
     * load(null) creates an empty store, which a KeyStore needs before any entry call. The object
     * lives as long as the JVM, so keys stay between tests run in the same process.
     */
    val keys: KeyStore = KeyStore.getInstance("PKCS12").apply { load(null) }

    fun install() {
        // The name check keeps a repeated install from adding a second HostProvider.
        if (Security.getProvider(NAME) == null) Security.addProvider(HostProvider()) // last, as on a device
    }

    class HostProvider : Provider(NAME, "1.0", "the test's Android keystore") {
        init {
            // JCA creates these classes by reflection from their names, so Store and AesGenerator
            // must stay public with no-argument constructors.
            put("KeyStore.$NAME", Store::class.java.name)
            put("KeyGenerator.AES", AesGenerator::class.java.name)
        }
    }

    class Store : KeyStoreSpi() {
        /**
         * The caller's password is ignored; an unknown alias gives null, as KeyStore.getKey does.
         */
        override fun engineGetKey(alias: String, password: CharArray?): Key? = keys.getKey(alias, NO_PASSWORD)
        /**
         * No certificates are ever stored, so chain and certificate lookups answer null, and
         * certificate entries are refused below.
         */
        override fun engineGetCertificateChain(alias: String): Array<Certificate>? = null
        override fun engineGetCertificate(alias: String): Certificate? = null
        override fun engineGetCreationDate(alias: String): Date? = keys.getCreationDate(alias)
        override fun engineSetKeyEntry(alias: String, key: Key, password: CharArray?, chain: Array<out Certificate>?) =
            keys.setKeyEntry(alias, key, NO_PASSWORD, chain)
        override fun engineSetKeyEntry(alias: String, key: ByteArray, chain: Array<out Certificate>?) =
            throw UnsupportedOperationException()
        override fun engineSetCertificateEntry(alias: String, cert: Certificate) = throw UnsupportedOperationException()
        override fun engineDeleteEntry(alias: String) = keys.deleteEntry(alias)
        /**
         * The aliases are copied into a list, so deleting entries while walking the enumeration
         * does not disturb it.
         */
        override fun engineAliases(): Enumeration<String> = Collections.enumeration(keys.aliases().toList())
        override fun engineContainsAlias(alias: String) = keys.containsAlias(alias)
        override fun engineSize() = keys.size()
        override fun engineIsKeyEntry(alias: String) = keys.isKeyEntry(alias)
        override fun engineIsCertificateEntry(alias: String) = false
        override fun engineGetCertificateAlias(cert: Certificate): String? = null
        /**
         * Nothing is persisted. store and load are no-ops, so a caller's load(null) on
         * "AndroidKeyStore" leaves keys made earlier in place.
         */
        override fun engineStore(stream: OutputStream?, password: CharArray?) = Unit
        override fun engineLoad(stream: InputStream?, password: CharArray?) = Unit
    }

    class AesGenerator : KeyGeneratorSpi() {
        private var spec: KeyGenParameterSpec? = null

        /**
         * Only spec-based init is accepted; a bare or size-only init throws.
         */
        override fun engineInit(random: SecureRandom?) = throw IllegalStateException("a KeyGenParameterSpec is needed")
        override fun engineInit(params: AlgorithmParameterSpec, random: SecureRandom?) {
            // A spec of any other type fails this cast with ClassCastException.
            spec = params as KeyGenParameterSpec
        }
        override fun engineInit(keysize: Int, random: SecureRandom?) = throw IllegalStateException("a KeyGenParameterSpec is needed")
        override fun engineGenerateKey(): SecretKey {
            // Generating before a spec-based init throws NullPointerException here.
            val spec = spec!!
            // The JDK provider is named explicitly, so the key comes from it at the size the spec
            // asks for (for example, 256 gives a 256-bit AES key).
            val key = KeyGenerator.getInstance("AES", "SunJCE").apply { init(spec.keySize) }.generateKey()
            // Stored with no chain under keystoreAlias, so a later getKey on that alias returns
            // this key; generating again under the same alias replaces it.
            keys.setKeyEntry(spec.keystoreAlias, key, NO_PASSWORD, null)
            return key
        }
    }
}
