/*
 * Callbacks that BHFirebaseManager fans out for token refreshes, received push broadcasts and
 * notification clicks.
 */
package com.welvolor.push

import android.content.Context
import android.content.Intent

interface IFirebaseListener {
    fun onNewToken(token: String)
    fun onReceivedMessage(context: Context, intent: Intent)
    fun onClickNotification(context: Context, intent: Intent)
}
