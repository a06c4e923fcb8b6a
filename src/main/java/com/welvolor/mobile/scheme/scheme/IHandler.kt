package com.welvolor.mobile.scheme.scheme

/**
 * Shared contract for dispatchers and any other request handlers.
 */
interface IHandler {

    /**
     * @param request
     * @return 是否被处理
     */
    fun handle(request: RouteRequest): Boolean

}
