/*
 * Serializable holder pairing a path with a file id or error message.
 */
package com.welvolor.core.multipicker.compress

import java.io.Serializable

class TokenInfo : Serializable {
    var path: String? = null
    var fileId: String? = null
    var errMsg: String? = null
}
