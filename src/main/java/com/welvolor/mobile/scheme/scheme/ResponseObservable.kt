/*
 * Keeps a process-wide, lazily created registry of callbacks grouped by request id, delivering one
 * response or error per id. All methods lock the instance, and callbacks run while the lock is
 * held.
 */
package com.welvolor.mobile.scheme.scheme

import androidx.collection.ArrayMap

class ResponseObservable private constructor() {
    companion object {
        @JvmStatic
        @get:JvmName("instance")
        val instance by lazy { ResponseObservable() }
        @JvmStatic fun getInstance() = instance
    }
    private val observers = ArrayMap<String, MutableList<ISchemeCallback>?>()

    @Synchronized
    fun addObserver(uniqueId: String, observer: ISchemeCallback) {
        // Starts a fresh list for a new or null entry; an observer already present, by equality,
        // is not added twice.
        if (!observers.containsKey(uniqueId) || observers[uniqueId] == null) {
            observers[uniqueId] = mutableListOf(observer)
            return
        }

        observers[uniqueId]?.firstOrNull { it == observer }?.run {
            return
        }
        observers[uniqueId]?.add(observer)
    }

    @Synchronized
    fun removeObserver(uniqueId: String, observer: ISchemeCallback) {
        if (!observers.containsKey(uniqueId)) {
            return
        }
        // The id keeps its entry even if the filtered list is empty.
        observers[uniqueId] = observers[uniqueId]?.filter {
            it != observer
        }?.toMutableList()
    }

    @Synchronized
    fun reportResponse(uniqueId: String, response: SchemeResponse): Boolean {
        // Notifies every observer, then drops the id, so a later report for it returns false.
        if (observers.isNotEmpty() && !observers[uniqueId].isNullOrEmpty()) {
            observers[uniqueId]?.map {
                it.onResult(response)
            }
            observers.remove(uniqueId)
            return true
        }
        return false
    }

    /**
     * 用于Observer
     */
    @Synchronized
    fun reportError(uniqueId: String, error: String): Boolean {
        if (observers.isNotEmpty() && !observers[uniqueId].isNullOrEmpty()) {
            observers[uniqueId]?.map {
                it.onError(SCHEMEErrorCode.unkown, error)
            }
            observers.remove(uniqueId)
            return true
        }
        return false
    }
}
