package com.welvolor.mobile.scheme.scheme

interface IRouteRequestFilter {
    /**
     * Returns a request, so a filter may substitute another one.
     */
    fun filter(request: RouteRequest): RouteRequest
}
