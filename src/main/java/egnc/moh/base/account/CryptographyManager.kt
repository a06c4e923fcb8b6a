/*
 * Builds AES/CBC/PKCS7 ciphers in encrypt mode from a 256-bit key kept in the Android keystore
 * under an alias the caller names, and makes that key on first use.
 * getInitializedCipherForEncryption gets the key through getOrCreateSecretKey. deleteKey removes
 * the alias, so the next request makes a new key. Each call loads the keystore again, and no state
 * is kept between calls.
 */
package egnc.moh.base.account

import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import java.security.KeyStore
import javax.crypto.Cipher
import javax.crypto.KeyGenerator
import javax.crypto.SecretKey

/**
 * Ties a biometric prompt to an AndroidKeyStore key that enrolling a new biometric invalidates.
 */
class CryptographyManager {

    /**
     * Throws KeyPermanentlyInvalidatedException once the biometrics changed since the key was made.
     */
    fun getInitializedCipherForEncryption(keyAlias: String): Cipher {
        // The block mode and padding must match those the key is made with in
        // getOrCreateSecretKey, or init rejects the key.
        val cipher = Cipher.getInstance("${KeyProperties.KEY_ALGORITHM_AES}/${KeyProperties.BLOCK_MODE_CBC}/${KeyProperties.ENCRYPTION_PADDING_PKCS7}")
        // With no IV passed, the provider picks a random one, which the caller must keep from
        // cipher.iv to decrypt later.
        cipher.init(Cipher.ENCRYPT_MODE, getOrCreateSecretKey(keyAlias))
        return cipher
    }

    fun deleteKey(keyAlias: String) {
        val keyStore = KeyStore.getInstance(ANDROID_KEYSTORE)
        // The Android keystore must be loaded with null before any lookup or delete.
        keyStore.load(null)
        keyStore.deleteEntry(keyAlias)
    }

    private fun getOrCreateSecretKey(keyAlias: String): SecretKey {
        val keyStore = KeyStore.getInstance(ANDROID_KEYSTORE)
        keyStore.load(null)
        (keyStore.getKey(keyAlias, null) as? SecretKey)?.let { return it }
        // A missing alias, or an entry that is not a SecretKey, gets here; each use of the new key
        // first needs the user to authenticate.
        val spec = KeyGenParameterSpec.Builder(keyAlias, KeyProperties.PURPOSE_ENCRYPT or KeyProperties.PURPOSE_DECRYPT)
            .setBlockModes(KeyProperties.BLOCK_MODE_CBC)
            .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_PKCS7)
            .setKeySize(256)
            .setUserAuthenticationRequired(true)
            .setInvalidatedByBiometricEnrollment(true)
            .build()
        val keyGenerator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, ANDROID_KEYSTORE)
        keyGenerator.init(spec)
        return keyGenerator.generateKey()
    }

    companion object {
        private const val ANDROID_KEYSTORE = "AndroidKeyStore"
    }
}
