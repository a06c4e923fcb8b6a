/*
 * Compresses one image in two stages: the source is first turned into an upright JPEG, then shrunk
 * with Luban, and the result is moved into the imCompress directory. compressImage stores the
 * context and listener in companion fields that convertToJpegType and compress read, so it must
 * set them first, and each call replaces them for the one shared instance. The intermediate JPEG
 * is deleted afterwards unless it is the caller's own file. Errors before Luban come back as a
 * null file, which compress turns into onFailure; success reports path, elapsed time, size, MIME
 * type and dimensions.
 */
package com.welvolor.core.multipicker.compress

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Matrix
import android.media.ExifInterface
import com.welvolor.core.multipicker.compress.util.CompressFileUtils
import com.welvolor.core.multipicker.event.EventLogReport
import com.welvolor.core.multipicker.selectpic.util.FileUtils
import com.welvolor.core.multipicker.selectpic.util.Utils
import com.welvolor.log.EvydLog
import top.zibin.luban.Luban
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.util.Locale

class ImageCompressor private constructor() {

    companion object {

        /**
         * Set by each compressImage call; read when the intermediate JPEG is written and when
         * Luban and FileUtils resolve paths.
         */
        lateinit var context: Context
        /**
         * Set by each compressImage call; compress reports its outcome here.
         */
        lateinit var listener: CompressListener

        /**
         * Lazily created singleton, so every caller shares it and the context and listener fields
         * above.
         */
        @JvmStatic
        val instance: ImageCompressor by lazy { ImageCompressor() }
        /**
         * Passed to Luban's ignoreBy in compress.
         */
        const val DEFAULT_COMPRESS_SIZE = 200
        /**
         * Extension of the intermediate file that convertToJpegType writes.
         */
        const val IMAGE_DEFAULT_TYPE = "jpeg"
        /**
         * Subdirectory name for intermediate and final files; VideoCompressor also builds its
         * output folder from it.
         */
        const val dir = "imCompress"
    }

    /**
     * 转换为jpeg类型
     */
    private fun convertToJpeg(sourceFilePath: String): File? {

        // A missing path still reaches convertToJpegType as a File and is rejected by its exists
        // check.
        return convertToJpegType(File(sourceFilePath))
    }

    /**
     * Returns the source unchanged when it is already an upright JPEG; otherwise it decodes,
     * rotates by the EXIF angle and re-encodes at quality 100 into a new timestamped file. Returns
     * null for a missing file, an unreadable header, or a caught IOException or OutOfMemoryError.
     */
    private fun convertToJpegType(sourceFile: File?): File? {
        if (sourceFile == null) {
            EvydLog.e("ImageCompressor", "convertToJpegType sourceFile is null", null)
            EventLogReport.getInstance().report("ImageCompressor,convertToJpegType sourceFile is null")
            return null
        }
        if (!sourceFile.exists()) {
            EvydLog.e("ImageCompressor", "convertToJpegType sourceFile not exist", null)
            EventLogReport.getInstance().report("ImageCompressor,convertToJpegType sourceFile not exist")
            return null
        }

        val options = getPictureOptions(sourceFile.path)
        val rotateDegree = getRotateDegree(sourceFile.path)
        EvydLog.d("ImageCompressor", "type == ${options?.outMimeType}")
        EvydLog.d("ImageCompressor", "height = ${options?.outHeight} ${options?.outWidth} ${sourceFile.length() / (1024.0 * 1024.0)}Mb")

        // outMimeType is null when the header cannot be decoded, such as for a non-image file, so
        // such input returns null here.
        val type = options?.outMimeType?.lowercase(Locale.ROOT) ?: return null
        // Lowercased first, so "image/JPEG" and "image/jpeg" both count as JPEG.
        val isJpg = type.contains("jpg") || type.contains("jpeg")

        //解码为bitmap

        if (rotateDegree == 0 && isJpg) {
            // No decode is needed, and compressImage's cleanup keeps this file because its path
            // equals the source path.
            return sourceFile
        }

        var sourceBitmap: Bitmap? = null
        var resultBitmap: Bitmap? = null
        var fos : FileOutputStream?
        try {
            sourceBitmap = BitmapFactory.decodeFile(sourceFile.path)
            EvydLog.d("ImageCompressor", "decode sourceBitmap $sourceBitmap ${sourceBitmap != null}")
            //6, 3, 8
            resultBitmap = if (rotateDegree != 0) {
                // createBitmap with a rotation matrix sizes the result to the rotated bounds, so a
                // 4000x3000 bitmap rotated 90 degrees comes out 3000x4000.
                val matrix = Matrix()
                matrix.postRotate(rotateDegree.toFloat())
                Bitmap.createBitmap(sourceBitmap, 0, 0, sourceBitmap.width, sourceBitmap.height, matrix, false)
            } else {
                // With no rotation the decoded bitmap is written as it is, which turns PNG or WebP
                // input into JPEG.
                sourceBitmap
            }
            // Written under the imCompress directory with a millisecond-timestamp name.
            var resultPath : File? = createAndroidDataDirFile(context, IMAGE_DEFAULT_TYPE)
            if (resultPath == null) {
                EvydLog.d("ImageCompressor", "createAndroidDataDirFile jpeg is null")
                EventLogReport.getInstance().report("ImageCompressor,createAndroidDataDirFile jpeg is null")
                return null
            }

            fos = FileOutputStream(resultPath)
            // Quality 100 keeps re-encoding loss small; the real size reduction is left to Luban
            // in compress.
            resultBitmap?.compress(Bitmap.CompressFormat.JPEG, 100, fos)
            fos.flush()
            fos.close()
            EvydLog.d("ImageCompressor", "compress ${resultPath.path} - ${resultPath.length()}")
            return resultPath
        } catch (e: IOException) {
            EvydLog.d("ImageCompressor", ExceptionUtils.convert(e))
            EventLogReport.getInstance().report("ImageCompressor,convertToJpegType:" + ExceptionUtils.convert(e))
        } catch (e: OutOfMemoryError) {
            EvydLog.d("ImageCompressor", ExceptionUtils.convert(e))
            EventLogReport.getInstance().report("ImageCompressor,convertToJpegType:" + ExceptionUtils.convert(e))
        }

        // Reached only after a caught error, since every other path has already returned. When no
        // rotation was applied both variables hold the same bitmap, and the isRecycled check stops
        // a second recycle.
        try {
            if (resultBitmap != null && !resultBitmap.isRecycled) {
                resultBitmap.recycle()
            }

            if (sourceBitmap != null && !sourceBitmap.isRecycled) {
                sourceBitmap.recycle()
            }
        } catch (e: Exception) {
            EvydLog.e("ImageCompressor", ExceptionUtils.convert(e), null)
            EventLogReport.getInstance().report("ImageCompressor,convertToJpegType:" + ExceptionUtils.convert(e))
        }

        return null
    }

    /**
     * 获取height width mimetype
     */
    private fun getPictureOptions(imgPath: String): BitmapFactory.Options? {
        // inJustDecodeBounds reads only the header, filling outWidth, outHeight and outMimeType
        // without allocating pixels; decodeFile then returns null, which is why the result is
        // ignored.
        return try{
            val opts = BitmapFactory.Options()
            opts.inJustDecodeBounds = true
            BitmapFactory.decodeFile(imgPath, opts)
            opts

        } catch (e: Exception) {
            EventLogReport.getInstance().report("ImageCompressor,getPictureOptions" + ExceptionUtils.convert(e))
            return null
        }
    }

    /**
     * 获取图片旋转信息
     */
    private fun getRotateDegree(scaledImagePath: String) : Int{
        // Only the three pure-rotation EXIF orientations map to degrees; normal, missing, flipped
        // or transposed orientations and read errors all give 0.
        var inputStream : ExifInterface?
        var degree = 0
        try {
            inputStream = ExifInterface(scaledImagePath)
            val orientation = inputStream.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL)
            when (orientation) {
                ExifInterface.ORIENTATION_ROTATE_90 -> degree = 90
                ExifInterface.ORIENTATION_ROTATE_180 -> degree = 180
                ExifInterface.ORIENTATION_ROTATE_270 -> degree = 270
            }
        } catch (e: IOException) {
            EventLogReport.getInstance().report("ImageCompressor,getRotateDegree" + ExceptionUtils.convert(e))
        } catch (e: OutOfMemoryError) {
            EventLogReport.getInstance().report("ImageCompressor,getRotateDegree" + ExceptionUtils.convert(e))
        }
        return degree
    }

    /**
     * Creates missing parent directories, or deletes a leftover file with the same name, so the
     * returned File does not exist yet.
     */
    private fun createAndroidDataDirFile(context: Context, type: String): File? {
        var file: File? = null
        val fileName = "${System.currentTimeMillis()}.$type"
        val path = FileUtils.getFilePathStr(context, dir, fileName)
        file = File(path)
        if (!file.exists()) {
            file.parentFile?.mkdirs()
        } else if (file.exists()) {
            file.delete()
        }
        return file
    }

    /**
     * Runs Luban on one file, moves its first output into the imCompress directory and reports it
     * to the listener. A null or missing input, or an empty Luban result, goes to onFailure, while
     * an IOException from Luban propagates to compressImage's caller.
     */
    @Suppress("TYPE_INFERENCE_ONLY_INPUT_TYPES_WARNING")
    @Throws(IOException::class)
    private fun compress(file: File?) {
        var sourceFile: File? = null
        if (file == null) {
            listener.onFailure("compress failed path null")
            return
        } else if (!file.exists()) {
            listener.onFailure("compress failed path not exist, ${file.path}")
            return
        } else {
            sourceFile = file
        }

        // The directory Luban's result is renamed into, the same one convertToJpegType writes to.
        val targetDir = FileUtils.getFileDir(context, dir)
        EvydLog.d("ImageCompressor", "compress start targetDir:${targetDir.path}")
        if (sourceFile.path.isNullOrEmpty().not()) {
            val list = mutableListOf<String>()
            list.add(sourceFile.path)
            // Timing starts just before Luban, so the reported time leaves out the JPEG
            // conversion.
            val startTime = System.currentTimeMillis()
            // get() blocks until compression ends, so the listener fires on the caller's thread
            // before compressImage returns.
            val data = Luban.with(context)
                .load(list)
                .ignoreBy(DEFAULT_COMPRESS_SIZE)
                .get()

            EvydLog.d("ImageCompressor", "compress data = ${data.size}")
            if (data != null && data.isNotEmpty()) {
                // Only the first output is used because exactly one path was loaded.
                val compressFile = data[0]
                // Size, type and dimensions are read from the renamed file, so they describe
                // Luban's output, not the source.
                val targetFile = CompressFileUtils.renameFile(compressFile, targetDir.path)
                listener?.onSuccess(
                    targetFile.path,
                    System.currentTimeMillis() - startTime,
                    targetFile.length(),
                    FileUtils.getMimeType(targetFile),
                    Utils.getImageWidth(targetFile.path),
                    Utils.getImageHeight(targetFile.path)
                )

            } else {
                EvydLog.d("ImageCompressor", "compress failed", null)
                listener?.onFailure("compress failed.")
            }
        } else {
            listener?.onFailure("compress failed by file path isNullOrEmpty")
        }
    }

    /**
     * 先转换为jpeg（需要时旋转），再用Luban压缩
     */
    @Throws(IOException::class)
    fun compressImage(ctx: Context, sourceFilePath: String, lis: CompressListener) {
        // Must be assigned before convertToJpeg, which reads context when it writes the
        // intermediate file.
        context = ctx
        listener = lis
        val jpegFile = convertToJpeg(sourceFilePath)
        try {
            compress(jpegFile)
        } finally {
            // Runs even when compress throws, deleting the intermediate JPEG but not the caller's
            // file; for an upright JPEG input both paths match, so nothing is deleted.
            if (jpegFile != null && jpegFile.path != File(sourceFilePath).path && jpegFile.exists()) {
                jpegFile.delete()
            }
        }
    }
}
