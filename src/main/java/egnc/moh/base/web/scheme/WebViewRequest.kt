/*
 * Extends RouteRequest with an optional IWebDelegate, so handlers can reach the hosting Activity
 * and its title. Both constructors pass their other arguments to RouteRequest unchanged.
 */
package egnc.moh.base.web.scheme

import com.welvolor.mobile.scheme.scheme.Result
import com.welvolor.mobile.scheme.scheme.RouteRequest

class WebViewRequest : RouteRequest {

    var delegate: IWebDelegate? = null

    constructor(uri: String, result: Result?, delegate: IWebDelegate?) : super(uri, result) {
        this.delegate = delegate
    }

    constructor(uri: String, uuid: String?, isNative: Boolean, result: Result?, delegate: IWebDelegate?) : super(
        uri,
        uuid,
        isNative,
        result
    ) {
        this.delegate = delegate
    }

}
