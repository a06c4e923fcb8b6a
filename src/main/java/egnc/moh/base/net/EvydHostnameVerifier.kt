/*
 * Checks an HTTPS host name by passing it and the session to the platform's default verifier, and
 * returns false for a null host name without calling that verifier.
 */
package egnc.moh.base.net

import android.util.Log
import egnc.moh.base.config.EvydEnvWrapper
import javax.net.ssl.HostnameVerifier
import javax.net.ssl.HttpsURLConnection
import javax.net.ssl.SSLSession

class EvydHostnameVerifier : HostnameVerifier {

    override fun verify(hostname: String?, session: SSLSession?): Boolean {
        log("verify()------>hostname:$hostname")
        log("verify()------>session:$session")

        // Stays false when hostname is null, so such connections are rejected.
        var result = false

        // Host names are checked against the certificate by the platform's default verifier
        hostname?.let {
            result = HttpsURLConnection.getDefaultHostnameVerifier().verify(it, session)
        }

        log("verify()------>result:$result")

        return result
    }

    /**
     * Uses error-level logging, but only when the build is not production.
     */
    private fun log(log: String) {
        if (!EvydEnvWrapper.isProd()) {
            Log.e("EvydHostnameVerifier", log)
        }
    }
}
