/*
 * Keeps one process-wide registry of IFirebaseListener objects and fans push events out to them:
 * new tokens, received broadcast messages and notification clicks. A token can be fetched on
 * demand with registerPushToken or arrive from the messaging service, and both paths end in
 * onNewToken.
 */
package com.welvolor.push

import android.content.Context
import android.content.Intent
import com.google.firebase.messaging.FirebaseMessaging

class BHFirebaseManager {

    private val list: ArrayList<IFirebaseListener> = arrayListOf()

    /**
     * The holder object is initialized on first access to instance, which creates the single
     * manager lazily.
     */
    private object SingletonHolder {
        val holder = BHFirebaseManager()
    }

    companion object {
        private const val TAG = "BHFirebaseManager"

        @get:JvmName("instance")
        val instance = SingletonHolder.holder
        @JvmStatic fun getInstance() = instance
    }

    fun register(listener: IFirebaseListener) {
        // 如果集合中没有就添加
        synchronized(list) {
            // Registering the same listener twice is ignored, so each listener is notified once
            // per event.
            if (!list.contains(listener)) {
                list.add(listener)
            }
        }
    }

    fun unRegister(listener: IFirebaseListener) {
        // 如果集合中存在就移除
        synchronized(list) {
            if (list.contains(listener)) {
                list.remove(listener)
            }
        }
    }

    /**
     * 注册push token
     */
    fun registerPushToken() {
        FirebaseMessaging.getInstance()
            .token
            .addOnCompleteListener { task ->
                if (!task.isSuccessful) {
                    return@addOnCompleteListener
                }
                val token = task.result
                token?.let {
                    onNewToken(it)
                }
            }
    }

    fun onNewToken(token: String) {
        // This iterates a copy taken under the lock, so a listener may register or unregister from
        // inside its own callback.
        for (listener in synchronized(list) { list.toList() }) {
            listener.onNewToken(token)
        }
    }

    fun onReceivedMessage(
        context: Context,
        intent: Intent
    ) {
        for (listener in list) {
            listener.onReceivedMessage(context, intent)
        }
    }

    fun onClickNotification(context: Context, intent: Intent) {
        for (listener in list) {
            listener.onClickNotification(context, intent)
        }
    }
}
