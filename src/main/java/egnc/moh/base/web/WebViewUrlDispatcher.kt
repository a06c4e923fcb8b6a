/*
 * Keeps a registry of URL handlers and offers each URL to them in the order they were added,
 * stopping at the first handler that returns true; the result is false when the list is empty or
 * no handler accepts the URL.
 */
package egnc.moh.base.web

import java.util.concurrent.CopyOnWriteArrayList

object WebViewUrlDispatcher {
    interface UrlDispatcher {
        fun dispatch(url: String): Boolean
    }

    /**
     * Copy-on-write lets handlers be added or removed while a dispatch is going through the list.
     */
    private val urlDispatcher = CopyOnWriteArrayList<UrlDispatcher>()

    fun addDispatcher(dispatcher: UrlDispatcher) {
        if (urlDispatcher.contains(dispatcher)) {
            return
        }
        urlDispatcher.add(dispatcher)
    }

    fun removeDispatcher(dispatcher: UrlDispatcher) {
        if (!urlDispatcher.contains(dispatcher)) {
            return
        }
        urlDispatcher.remove(dispatcher)
    }

    fun dispatch(url: String): Boolean  = urlDispatcher.find {
        it?.dispatch(url) ?: false
    } != null
}
