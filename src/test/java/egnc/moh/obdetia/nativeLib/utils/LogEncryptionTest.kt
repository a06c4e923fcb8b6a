/*
 * Encrypts one JSON log line twice with the same passphrase and decrypts both results with a
 * separate Java implementation of OpenSSL's salted format, so the test fails if the encryptor's
 * output layout or key derivation changes. Equal plaintext must still give different ciphertexts.
 */
package egnc.moh.obdetia.nativeLib.utils

import java.security.MessageDigest
import java.util.Base64
import javax.crypto.Cipher
import javax.crypto.spec.IvParameterSpec
import javax.crypto.spec.SecretKeySpec
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Log encryption: EvydEncryptUtil runs enc/aes.js in Rhino (CallJSExt); the same key reads the text back. */
@RunWith(RobolectricTestRunner::class)
class LogEncryptionTest {

    /** OpenSSL's "Salted__" format: key and IV from EVP_BytesToKey(MD5) over the passphrase and salt. */
    private fun decrypt(text: String, passphrase: String): String {
        // The layout is 8 bytes of "Salted__", then 8 bytes of salt, then the ciphertext; the
        // header is checked before anything else is used.
        val raw = Base64.getDecoder().decode(text)
        assertEquals("Salted__", String(raw, 0, 8, Charsets.US_ASCII))
        val salt = raw.copyOfRange(8, 16)
        var derived = ByteArray(0)
        var block = ByteArray(0)
        // Each MD5 round hashes the previous digest, the passphrase and the salt into 16 more
        // bytes; three rounds give 48 bytes, the first 32 being the AES-256 key and the last 16
        // the IV.
        while (derived.size < 48) {
            block = MessageDigest.getInstance("MD5").digest(block + passphrase.toByteArray() + salt)
            derived += block
        }
        val cipher = Cipher.getInstance("AES/CBC/PKCS5Padding")
        cipher.init(Cipher.DECRYPT_MODE, SecretKeySpec(derived.copyOf(32), "AES"), IvParameterSpec(derived.copyOfRange(32, 48)))
        return String(cipher.doFinal(raw.copyOfRange(16, raw.size)), Charsets.UTF_8)
    }

    @Test
    fun aLogLineEncryptsToTextThatTheSameKeyDecrypts() {
        // The check mark makes the line cover multi-byte UTF-8, which decrypt rebuilds with
        // Charsets.UTF_8.
        val line = """{"level":"E","msg":"upload failed ✓"}"""
        val first = EvydEncryptUtil.encrypt(line, "YOUR_AES_KEY")!!
        val second = EvydEncryptUtil.encrypt(line, "YOUR_AES_KEY")!!
        assertEquals(line, decrypt(first, "YOUR_AES_KEY"))
        assertNotEquals(first, second) // a fresh salt each time
        assertEquals(line, decrypt(second, "YOUR_AES_KEY"))
    }
}
