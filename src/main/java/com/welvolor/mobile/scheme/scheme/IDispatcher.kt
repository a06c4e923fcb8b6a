package com.welvolor.mobile.scheme.scheme

/**
 * A node in the routing tree. Each level routes on one URI component.
 */
interface IDispatcher : IHandler {

    /**
     * list all the uris which has registered in router
     */
    fun listUris(): Array<String>

    fun register(path: String, handler: IDispatcher)

    /**
     * find dispatcher by path
     */
    fun find(request: RouteRequest): IDispatcher?

    fun unRegister(path: String)

    /**
     * Called when no handler matches path. Its result becomes handle's result.
     */
    fun handleUnknown(path: String, request: RouteRequest): Boolean
}
