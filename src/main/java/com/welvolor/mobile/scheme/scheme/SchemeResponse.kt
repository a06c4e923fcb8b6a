/*
 * Holds the data returned to an ISchemeCallback when a route succeeds.
 */
package com.welvolor.mobile.scheme.scheme

data class SchemeResponse(
        val data:Any?
)
