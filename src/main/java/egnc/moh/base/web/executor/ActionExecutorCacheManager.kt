/*
 * Keeps ActionExecutor objects by integer id in one shared cache, forwarding each put and remove
 * to an adapter picked once at initialization. Remove both returns and drops the entry.
 */
package egnc.moh.base.web.executor

import android.os.Build
import java.lang.ref.SoftReference
import java.util.concurrent.ConcurrentHashMap

object ActionExecutorCacheManager : CacheAdapter<ActionExecutor> {

    // Soft references above API 23, strong references on older devices
    private var adapter: CacheAdapter<ActionExecutor> =
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.M) {
            SoftAdapter()
        } else {
            StrongAdapter()
        }

    override fun put(id: Int, executor: ActionExecutor?): Boolean {
        return adapter.put(id, executor)
    }

    override fun remove(id: Int): ActionExecutor? {
        return adapter.remove(id)
    }

    class SoftAdapter : CacheAdapter<ActionExecutor> {
        val cache: ConcurrentHashMap<Int, SoftReference<ActionExecutor>> =
            ConcurrentHashMap()

        override fun put(id: Int, executor: ActionExecutor?): Boolean {
            // True only when a non-null executor replaced an earlier entry for the id: the first
            // put for id 5 gives false, and a second put for id 5 gives true. A null executor
            // stores nothing.
            return executor != null && cache.put(id, SoftReference(executor)) != null
        }

        override fun remove(id: Int): ActionExecutor? {
            // Null if the id is absent or the executor was already reclaimed; the entry is dropped
            // either way.
            return cache.remove(id)?.get()
        }
    }

    class StrongAdapter : CacheAdapter<ActionExecutor> {
        val cache: ConcurrentHashMap<Int, ActionExecutor> = ConcurrentHashMap()

        override fun put(id: Int, executor: ActionExecutor?): Boolean {
            return executor != null && cache.put(id, executor) != null
        }

        override fun remove(id: Int): ActionExecutor? {
            return cache.remove(id)
        }
    }

}
