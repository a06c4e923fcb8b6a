/*
 * Adapts an IHandler into a leaf dispatcher. Register and unregister calls do nothing, it lists no
 * URIs, and find returns itself. handle forwards to the handler and gives false when there is no
 * handler.
 */
package com.welvolor.mobile.scheme.scheme

class WrapDispatcher(private val handler: IHandler?, private val dispatcher: IDispatcher = PathDispatcher()) : IDispatcher {

    override fun register(path: String, handler: IDispatcher) {

    }

    override fun unRegister(path: String) {

    }

    override fun handle(request: RouteRequest): Boolean {
           return handler?.handle(request)?:false
    }

    override fun handleUnknown(path: String, request: RouteRequest): Boolean {
        return false
    }

    override fun listUris(): Array<String> {
        return arrayOf()
    }

    override fun find(request: RouteRequest): IDispatcher {
        return this
    }
}
