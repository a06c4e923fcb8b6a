/*
 * Holds at most one pending notification intent in a process-wide singleton, and each new
 * assignment replaces the previous one. processCache replays the held intent through
 * NotificationDispatcherManager and then clears it, so each cached intent is dispatched once. With
 * nothing held, it only logs.
 */
package egnc.moh.obdetia.push

import android.content.Context
import android.content.Intent

import com.welvolor.log.EvydLog

import egnc.moh.obdetia.push.dispatcher.NotificationDispatcherManager

class PushCacheManager {

    var intent: Intent? = null

    fun processCache(context: Context) {
        EvydLog.d2File(TAG, "processCache()------->intent:$intent")
        intent?.let { intent ->
            NotificationDispatcherManager.getInstance().onClickNotification(context, intent)
            clear()
        }
    }

    fun clear() {
        intent = null
    }

    companion object {
        private const val TAG = "PushCacheManager"
        private val instance: PushCacheManager = SingletonHolder.holder

        fun getInstance(): PushCacheManager {
            return instance
        }
    }

    private object SingletonHolder {
        val holder = PushCacheManager()
    }
}
