package com.welvolor.mobile.scheme.scheme

interface IRouteRequestFilter {
    /**
     * Returns a request, so a filter may substitute another one, or null to drop it.
     */
    fun filter(request: RouteRequest): RouteRequest?
}
