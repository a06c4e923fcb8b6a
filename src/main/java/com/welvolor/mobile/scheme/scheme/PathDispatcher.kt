/*
 * Keeps a tree of dispatchers keyed by path segment, building nested PathDispatchers for
 * multi-segment registrations. handle and find share the request's paths iterator, each level
 * consuming one segment before passing the request down.
 */
package com.welvolor.mobile.scheme.scheme

/**
 * 按路径逐段分发请求，多段路径由嵌套的PathDispatcher继续处理
 */
open class PathDispatcher : IDispatcher {

    /**
     * Returns a fresh copy on each read; changing it leaves the registry untouched.
     */
    val handlers: MutableMap<String, IDispatcher>
        get() = handlerMap.toMutableMap()

    private val handlerMap: MutableMap<String, IDispatcher> = mutableMapOf()

    override fun register(path: String, handler: IDispatcher) {
        val paths = parsePath(path)
        when (paths.size) {
            0 -> handlerMap[""] = handler
            1 -> handlerMap[paths[0]] = handler
            else -> {
                // For "a/b/c", "b/c" goes to the entry under "a", created if absent; an existing
                // handler there receives it instead.
                val key = paths.removeAt(0)
                handlerMap.getOrPut(key) { PathDispatcher() }
                    .register(paths.joinToString("/"), handler)
            }
        }
    }

    /**
     * Strips one leading and one trailing slash; "" or "/" becomes [""], registered under the
     * empty key.
     */
    private fun parsePath(path: String): MutableList<String> {
        var url = path
        if (url.startsWith("/")) {
            url = url.substring(1)
        }
        if (url.endsWith("/")) {
            url = url.substring(0, url.length - 1)
        }
        return url.split("/").toMutableList()
    }

    /**
     * Removes only the last segment's entry; emptied nested dispatchers stay.
     */
    override fun unRegister(path: String) {
        val paths = parsePath(path)
        when (paths.size) {
            0 -> handlerMap.remove("")
            1 -> handlerMap.remove(paths[0])
            else -> handlerMap[paths.removeAt(0)]?.unRegister(paths.joinToString("/"))
        }
    }

    override fun handle(request: RouteRequest): Boolean {
        if (!request.paths.hasNext()) {
            return false
        }
        val key = request.paths.next()
        return handlerMap[key]?.handle(request) ?: handleUnknown(key, request)
    }

    override fun listUris(): Array<String> {
        val list = ArrayList<String>()
        handlerMap.keys.forEach { key ->
            val handler = handlerMap[key]
            handler?.listUris()?.map { "/$it" }?.run {
                if (isEmpty()) {
                    list.add("$key -> ${handler.javaClass.name}")
                } else {
                    // Registering "a/b" to X, with X listing nothing, yields "a/b -> " followed by
                    // X's class name.
                    list.addAll(map { "$key$it" })
                }
            }
        }
        return list.toTypedArray()
    }

    override fun find(request: RouteRequest): IDispatcher? {
        if(!request.paths.hasNext()) {
            return this
        }
        val key = request.paths.next()
        return handlerMap[key]?.find(request)
    }

    override fun handleUnknown(path: String, request: RouteRequest): Boolean {
        return false
    }

}
