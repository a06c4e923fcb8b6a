/*
 * Creates an SSL socket factory whose one trust manager forwards client and server chain checks to
 * the platform's default X509 trust manager and reports no accepted issuers. Any failure while
 * building the context is rethrown as a RuntimeException. The object also holds helpers that pull
 * the CN out of a distinguished-name string and test it against CaWhiteListManager's list, where
 * an empty list admits any name.
 */
package egnc.moh.base.net

import android.util.Log
import egnc.moh.base.config.EvydEnvWrapper
import java.security.KeyStore
import java.security.SecureRandom
import java.security.cert.CertificateException
import java.security.cert.X509Certificate
import javax.net.ssl.SSLContext
import javax.net.ssl.SSLSocketFactory
import javax.net.ssl.TrustManager
import javax.net.ssl.TrustManagerFactory
import javax.net.ssl.X509TrustManager

object EvydSSLClient {

    @JvmStatic
    fun getSSLSocketFactory(): SSLSocketFactory {
        log("getSSLSocketFactory()------>")
        try {
            val sslContext = SSLContext.getInstance("SSL")
            // Passing null key managers means no client certificate is offered.
            sslContext.init(null, getTrustManager(), SecureRandom())

            return sslContext.socketFactory
        } catch (e: Exception) {
            log("getSSLSocketFactory()---exception--->")
            // The original exception is kept as the cause.
            throw RuntimeException(e)
        }
    }

    @JvmStatic
    private fun newX505TrustManager(): X509TrustManager {
        log("newX505TrustManager()------>")
        // Certificate checks are delegated to the platform's default trust store
        val trustManagerFactory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm())
        // A null KeyStore makes the factory use the system's default trusted CAs.
        trustManagerFactory.init(null as KeyStore?)
        // first() throws if no X509 manager exists; because getTrustManager runs inside the try in
        // getSSLSocketFactory, that error gets wrapped there.
        val defaultTrustManager = trustManagerFactory.trustManagers.filterIsInstance<X509TrustManager>().first()
        val trustManager = object : X509TrustManager {

            @Throws(CertificateException::class)
            override fun checkClientTrusted(chain: Array<X509Certificate>, authType: String) {
                defaultTrustManager.checkClientTrusted(chain, authType)
            }

            @Throws(CertificateException::class)
            override fun checkServerTrusted(chain: Array<X509Certificate>, authType: String) {
                // A CertificateException thrown here for an untrusted chain fails the handshake.
                defaultTrustManager.checkServerTrusted(chain, authType)
            }

            // Returns no accepted issuers, while chain checks still go to the default manager.
            override fun getAcceptedIssuers(): Array<X509Certificate?> {
                return arrayOf()
            }
        }
        return trustManager
    }

    @JvmStatic
    fun getTrustManager(): Array<TrustManager?> {
        return arrayOf(newX505TrustManager())
    }

    private fun getCNValueFromName(issuerName: String): String {
        log("getCNValueFromName()------>issuerName:$issuerName")
        var cn = ""

        // For example, "CN=Foo Root,O=Bar" yields "Foo Root"; the first item starting with CN=
        // wins, and no match returns an empty string.
        val den = issuerName.split(",")
        loop@ for (item in den) {
            if (item.startsWith("CN=")) {
                cn = item.substring(3)
                log("getCNValueFromName()------>证书颁发机构CN:$cn")
                break@loop
            }
        }

        return cn
    }

    private fun isValidCN(cnName: String): Boolean {
        val whiteList = CaWhiteListManager.instance.loadWhiteList()
        // An empty list accepts every name, so a missing config entry lets any CN pass.
        if (whiteList.isEmpty()) return true
        return whiteList.contains(cnName)
    }

    private fun log(log: String) {
        if (!EvydEnvWrapper.isProd()) {
            Log.e("EvydSSLClient", log)
        }
    }
}
