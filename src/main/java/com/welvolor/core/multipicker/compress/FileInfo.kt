/*
 * Serializable holder for a file's name, type and length.
 */
package com.welvolor.core.multipicker.compress

import java.io.Serializable

class FileInfo : Serializable {

    var fileName: String? = null
    var fileType: String? = null
    var length: Int? = null
}
