/*
 * RSA-encrypts the UTF-8 bytes of a field value with the embedded Base64 public key (512-bit,
 * PKCS#1 padding) and returns the ciphertext as unwrapped Base64.
 */
package egnc.moh.base.utils;

import android.util.Base64;

import com.blankj.utilcode.util.EncryptUtils;

public class FieldEncryption {
    private static final String PublicKey = "MFwwDQYJKoZIhvcNAQEBBQADSwAwSAJBAOHyzVUN1Jh3x+7mgCdQDdniWcg0NE2YBS4NTU5Fve5XFAQTA4SvaXF7Wd4fpUp5vHNv9xISOQa1/VSN5+XIk58CAwEAAQ==";
    public static String encryption(String filedValue){
        String target="";
        try {
            byte[] tag =EncryptUtils.encryptRSA(filedValue.getBytes("utf-8"),Base64.decode(PublicKey,Base64.NO_WRAP),512,"RSA/ECB/PKCS1Padding");

            target= Base64.encodeToString(tag,Base64.NO_WRAP);

        } catch (Exception e) {
            e.printStackTrace();
        }
        // Any failure, including null input, returns the empty string.
        return target;

    }
}
