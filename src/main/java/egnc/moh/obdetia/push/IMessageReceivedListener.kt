/*
 * Callback for a received push message string; both arguments nullable.
 */
package egnc.moh.obdetia.push

import android.content.Context

interface IMessageReceivedListener {

    fun onReceivedMessage(context: Context?, message: String?)
}
