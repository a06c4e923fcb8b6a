/*
 * A Firebase messaging service that relays refreshed registration tokens to BHFirebaseManager's
 * listeners.
 */
package com.welvolor.push

import com.welvolor.log.EvydLog
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage

class BHMessagingService : FirebaseMessagingService() {
    companion object {
        private const val TAG = "BHMessagingService"
    }

    override fun onNewToken(registrationToken: String) {
        super.onNewToken(registrationToken)
        EvydLog.d(TAG, "onNewToken()---PUSH---> registrationToken$registrationToken")
        BHFirebaseManager.instance.onNewToken(registrationToken)
    }
    /**
     * This only logs the data payload. The onReceivedMessage listeners are reached through
     * BHFirebaseMessagingReceiver, not from this method.
     */
    override fun onMessageReceived(remoteMessage: RemoteMessage) {
        EvydLog.d(TAG, "onMessageReceived()---PUSH---> remoteMessage.data${remoteMessage.data}")
    }
}
