/*
 * Serializable pairing of a request bean with its result callback.
 */
package com.welvolor.core.multipicker.compress

import java.io.Serializable

class RequestData : Serializable{
    var data: RequestDataBean? = null
    var callback: OnFileCallback? = null
}
