/*
 * Process-wide singleton that owns one PushFirebaseListener for its whole lifetime. initPush
 * registers that listener with BHFirebaseManager, and registerPushToken asks BHFirebaseManager to
 * register the device token.
 */
package egnc.moh.obdetia.push

import com.welvolor.push.BHFirebaseManager

class PushManager {

    private val firebaseListener: PushFirebaseListener = PushFirebaseListener()

    fun initPush() {
        BHFirebaseManager.getInstance().register(firebaseListener)
    }

    fun registerPushToken() {
        BHFirebaseManager.getInstance().registerPushToken()
    }

    companion object {
        private const val TAG = "PushManager"
        private val instance: PushManager = SingletonHolder.holder

        fun getInstance(): PushManager {
            return instance
        }
    }

    private object SingletonHolder {
        val holder = PushManager()
    }
}
