package egnc.moh.obdetia.nativeLib.utils

import android.graphics.Bitmap
import android.graphics.Matrix
import com.blankj.utilcode.util.Utils
import java.io.File
import java.io.FileOutputStream

/**
 * Bitmap helpers of the identity photos.
 */
object BitmapUtils {

    /**
     * A copy turned clockwise by degrees; the same bitmap when there is nothing to turn.
     */
    fun rotateBitmap(bitmap: Bitmap, degrees: Float): Bitmap {
        if (degrees % 360f == 0f) return bitmap
        val matrix = Matrix()
        matrix.postRotate(degrees)
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.width, bitmap.height, matrix, true)
    }

    /**
     * Writes the bitmap as a JPEG named name.jpg into the cache folder and returns its path.
     */
    fun saveBitmap2File(bitmap: Bitmap, name: String = "photo_${System.currentTimeMillis()}"): String {
        val file = File(Utils.getApp().cacheDir, "$name.jpg")
        FileOutputStream(file).use {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, it)
        }
        return file.absolutePath
    }
}
