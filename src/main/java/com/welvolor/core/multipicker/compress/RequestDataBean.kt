/*
 * Serializable request fields: channel and member ids, media type, file path and thumbnail path.
 */
package com.welvolor.core.multipicker.compress

import java.io.Serializable

class RequestDataBean : Serializable {
    var channelId: String? = null
    var memberId: String? = null
    var type: String? = null
    var path: String? = null
    var thumbPath: String? = null
}
