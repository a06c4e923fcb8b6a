/*
 * Routes a request by its URI host to the dispatcher registered for that host, storing hosts as
 * keys of an internal PathDispatcher. With no match, handleUnknown decides, which is false here
 * but open to override.
 */
package com.welvolor.mobile.scheme.scheme

/**
 * 当前类在处理scheme时，会根据host将请求分发给对应注册的对象
 */
open class HostDispatcher : IDispatcher {

    private val handler: PathDispatcher = PathDispatcher()

    override fun register(host: String, handler: IDispatcher) {
        this.handler.register(host, handler)
    }

    override fun unRegister(host: String) {
        handler.unRegister(host)
    }

    override fun handle(request: RouteRequest): Boolean {
        val host = request.uri.host
        // handleUnknown runs only when no host matches; a matched handler's false result is
        // returned as is.
        return handler.handlers[host]?.handle(request) ?: handleUnknown(host, request)
    }

    override fun listUris(): Array<String> {
        val list = ArrayList<String>()
        handler.handlers.run {
            for (key in this.keys) {
                val value = this[key]
                value?.listUris()?.let { uris ->
                    val subKeys = uris.map { "$key/$it" }
                    list.addAll(subKeys)
                }
            }
        }

        return list.toTypedArray()
    }

    override fun find(request: RouteRequest): IDispatcher? {
        val key = request.uri.host
        return handler.handlers[key]?.find(request)
    }

    override fun handleUnknown(path: String, request: RouteRequest): Boolean {
        return false
    }
}
