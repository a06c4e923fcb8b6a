/*
 * Renames a file after the MD5 of its content inside a given directory, and deletes intermediate
 * files that still exist.
 */
package com.welvolor.core.multipicker.compress.util

import com.welvolor.core.multipicker.selectpic.util.FileUtils
import java.io.File

object CompressFileUtils {

    fun renameFile(file: File, parentPath: String): File {
        val md5 = FileUtils.getFileMd5(file)
        val newFile = File(parentPath, md5 + "." + FileUtils.getFormatName(file.absolutePath))
        val success = file.renameTo(newFile)
        // When renameTo returns false, the caller gets back the original, unmoved file rather than
        // the new path.
        return if (success) newFile else file
    }

    fun deleteMidFile(file: File) {
        if (file.exists()) {
            file.delete()
        }
    }


}
