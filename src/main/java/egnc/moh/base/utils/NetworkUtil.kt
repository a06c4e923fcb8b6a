/*
 * Tells whether the device has a network that can reach the internet, with a null-safe lookup of
 * the connectivity service.
 */
package egnc.moh.base.utils

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities

object NetworkUtil {

    /**
     * True when the active network can reach the internet.
     */
    @JvmStatic
    fun isNetworkAvailable(context: Context): Boolean {
        // A missing service or no active network gives false instead of throwing.
        val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager ?: return false
        val capabilities = cm.getNetworkCapabilities(cm.activeNetwork) ?: return false
        // This checks that the network claims internet access; it does not test whether a server
        // answers.
        return capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
    }
}
