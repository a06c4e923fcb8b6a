/*
 * Looks up, dispatches, registers and removes handlers by URI string or prepared request.
 */
package com.welvolor.mobile.scheme.scheme

interface IRouter {

    fun find(uri: String): IDispatcher?

    fun handle(request: RouteRequest): Boolean

    fun handle(uri: String, result: Result?): Boolean

    fun register(uri: String, handler: IDispatcher)

    fun unRegister(uri: String)
}
