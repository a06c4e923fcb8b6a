/*
 * Checks that a given host name equals exactly the host of the current environment base URL. It
 * logs each step and returns the comparison result.
 */
package egnc.moh.base.net

import android.net.Uri
import android.util.Log

import egnc.moh.base.config.EvydEnvironment

object HostNameChecker {
    @JvmStatic
    fun validate(cnName: String): Boolean {
        Log.e("HostNameChecker", "validate()------>cnName:$cnName")
        val baseUrl = EvydEnvironment.getBaseUrl()
        Log.e("HostNameChecker", "validate()------>baseUrl:$baseUrl")
        val host = Uri.parse(baseUrl).host
        Log.e("HostNameChecker", "validate()------>uri.host:$host")
        val result = host == cnName
        Log.e("HostNameChecker", "validate()------>result:$result")
        return result
    }
}
