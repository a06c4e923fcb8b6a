// encrypt(data, key): AES/ECB/PKCS5Padding over the UTF-8 bytes of data, with the 256-bit key
// SHA-256(UTF-8 bytes of key); returns the cipher text as Base64 without line breaks.
// Runs in Rhino (interpreted) and uses the platform's javax.crypto through Rhino's Java access.
function encrypt(data, key) {
    var keyBytes = java.security.MessageDigest.getInstance("SHA-256")
        .digest(new java.lang.String(String(key)).getBytes("UTF-8"));
    var cipher = javax.crypto.Cipher.getInstance("AES/ECB/PKCS5Padding");
    cipher.init(javax.crypto.Cipher.ENCRYPT_MODE, new javax.crypto.spec.SecretKeySpec(keyBytes, "AES"));
    var out = cipher.doFinal(new java.lang.String(String(data)).getBytes("UTF-8"));
    try {
        return String(java.util.Base64.getEncoder().encodeToString(out));
    } catch (e) {
        return String(Packages.android.util.Base64.encodeToString(out, 2));
    }
}
