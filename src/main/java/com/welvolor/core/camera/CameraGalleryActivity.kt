/*
 * Takes a photo with the camera or lets the user pick one from the gallery, turns it into an
 * upright JPEG, compresses it with Luban and uploads it, then reports the outcome to a
 * caller-supplied Result. The companion start method stores that Result statically and launches
 * the activity with extras. onCreate reads the extras and calls takePhoto or openGallery after a
 * permission check. onActivityResult hands the camera file, or a gallery copy made on a worker
 * thread, to convertToJpegType, then compress, then uploadImage. failCallBack, responseNone and
 * successCallBack run on the UI thread, notify the Result if it is an ISchemeCallback, hide the
 * loading view and finish without animation.
 */
package com.welvolor.core.camera

import android.Manifest
import android.app.Activity
import android.app.Application
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Matrix
import android.media.ExifInterface
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Looper
import android.provider.MediaStore
import android.view.View
import android.widget.ImageView

import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.FileProvider

import com.bumptech.glide.Glide
import com.welvolor.core.permission.PermissionManager
import com.welvolor.log.EvydLog
import com.welvolor.mobile.scheme.scheme.ISchemeCallback
import com.welvolor.mobile.scheme.scheme.Result
import com.welvolor.mobile.scheme.scheme.SchemeResponse

import java.io.File
import java.io.FileOutputStream
import java.io.IOException

import kotlin.concurrent.thread
import kotlin.jvm.JvmStatic

import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response

import top.zibin.luban.Luban
import top.zibin.luban.OnCompressListener

/**
 * @description: 相机相册拍摄
 */
open class CameraGalleryActivity : AppCompatActivity() {

    //相机拍摄回调
    val CAMERA_RESULT_CODE = 1001

    //相册选择回调
    val GALLERY_RESULT_CODE = 1002

    /**
     * Module name from the launching intent, empty when the extra is missing; uploadImage sends it
     * as the "module" field of the upload.
     */
    var moduleParam: String = ""

    /**
     * When true, compress reports success right after the JPEG step, with an empty fileKey and the
     * local path, and neither Luban nor the upload runs.
     */
    private var mSkipCompressAndUpload: Boolean = false

    companion object {
        //调用拍摄/相册选择通用方法时的参数
        const val INTENT_TYPE = "type"
        const val INTENT_TYPE_CAMERA = "camera"
        const val INTENT_TYPE_GALLERY = "gallery"
        const val INTENT_MODULE = "module"
        const val INTENT_SKIP_COMPRESS_AND_UPLOAD = "skipCompressAndUpload"

        const val TAG = "CGA"

        //上传地址
        const val UPLOAD_API = "api/routines/app/file/upload"

        // 返回码：成功
        const val CODE_SUCCESS = 0

        // 返回码:压缩异常
        const val CODE_COMPRESS_ERROR = 100

        // 返回码: 上传服务异常
        const val CODE_UPLOAD_ERROR = 101

        // 返回码: 权限异常
        const val CODE_PERMISSIONS_ERROR = 102

        // 返回码: 未选择照片
        const val CODE_NOT_CHOOSE_ERROR = 103

        /**
         * Static so the launched activity can reach the caller's callback. start sets it before
         * startActivity and onDestroy clears it, so a second start before the first request ends
         * replaces the pending callback.
         */
        var schemeResult: Result? = null

        /**
         * type should be INTENT_TYPE_CAMERA or INTENT_TYPE_GALLERY; onCreate ends any other value
         * in failCallBack with code -1.
         */
        @JvmStatic
        fun start(context: Context, type: String, module: String, result: Result?, skipCompressAndUpload: Boolean = false) {
            val intent = Intent(context, CameraGalleryActivity::class.java)
            intent.putExtra(INTENT_TYPE, type)
            intent.putExtra(INTENT_MODULE, module)
            intent.putExtra(INTENT_SKIP_COMPRESS_AND_UPLOAD, skipCompressAndUpload)
            EvydLog.d("CameraGalleryActivity_LOG", "start : type:$type module:$module result:$result skipCompressAndUpload:$skipCompressAndUpload")
            // An Application context has no task of its own to start an activity in, so NEW_TASK
            // is added; other non-Activity contexts are not checked here.
            if (context is Application) {
                intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
            }
            schemeResult = result
            context.startActivity(intent)
        }

        /**
         * Size threshold handed to Luban.ignoreBy; Luban leaves images below this many KB
         * uncompressed.
         */
        const val DEFAULT_COMPRESS_SIZE = 200
        /**
         * Fallback extension when the content resolver reports no MIME type for a gallery URI.
         */
        const val IMAGE_DEFAULT_TYPE = "jpeg"
    }

    /**
     * Output file handed to the camera app by takePhoto and read back in onActivityResult when the
     * capture succeeds.
     */
    private var cameraFile: File? = null

    private var loadingView: ImageView? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.camera_gallery_activity)
        loadingView = findViewById(R.id.loading_iv)
        val type = intent.getStringExtra(INTENT_TYPE)
        moduleParam = intent.getStringExtra(INTENT_MODULE) ?: ""
        mSkipCompressAndUpload = intent.getBooleanExtra(INTENT_SKIP_COMPRESS_AND_UPLOAD, false)
        log("onCreate type:$type moduleParam:$moduleParam mSkipCompressAndUpload:$mSkipCompressAndUpload")
        // Subclass hook that runs before the capture or pick is started.
        init()
        if (type == INTENT_TYPE_CAMERA) {
            takePhoto()
        } else if (type == INTENT_TYPE_GALLERY) {
            openGallery()
        } else {
            failCallBack("unknown type:$type")
        }
    }

    private fun showLoading() {
        loadingView?.apply {
            visibility = View.VISIBLE
            this.parent?.apply {
                // The parent is made visible as well, in case the layout hides the container;
                // hideLoading only hides the image view itself.
                if (this is View) this.visibility = View.VISIBLE
            }
            Glide.with(this@CameraGalleryActivity).asGif().load(R.mipmap.loading_n).into(this)
        }
    }

    private fun hideLoading() {
        // Checks the looper so it can be called from any thread; off the main thread the change is
        // posted with runOnUiThread.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            loadingView?.visibility = View.GONE
        } else {
            runOnUiThread { loadingView?.visibility = View.GONE }
        }
    }

    protected open fun init() {

    }

    /**
     * READ_MEDIA_IMAGES replaces the legacy storage permissions from API 33. If the check fails,
     * the activity ends with CODE_PERMISSIONS_ERROR and the picker never opens.
     */
    protected open fun openGallery() {
        val permission: Array<String> =
            if (Build.VERSION.SDK_INT >= 33) arrayOf(Manifest.permission.READ_MEDIA_IMAGES)
            else arrayOf(
                Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_EXTERNAL_STORAGE
            )
        val arePermissionsGranted = PermissionManager.checkMulti(this, permission)
        if (!arePermissionsGranted) {
            failCallBack("storage permission is not granted", CODE_PERMISSIONS_ERROR)
            return
        }
        // ACTION_PICK on the images collection returns the chosen item's content URI in data.data,
        // which onActivityResult passes to handlerGalleryResult.
        val intent = Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI)
        startActivityForResult(intent, GALLERY_RESULT_CODE)
    }

    private fun getPackageNameWithName(name: String): String {
        // For example, package com.example.app and name "camera_gallery_file_provider" give the
        // FileProvider authority "com.example.app.camera_gallery_file_provider".
        return "${this.packageName}.$name"
    }

    private fun takePhoto() {
        val arePermissionsGranted = PermissionManager.checkSingle(this, Manifest.permission.CAMERA)
        if (!arePermissionsGranted) {
            failCallBack("camera permission is not granted", CODE_PERMISSIONS_ERROR)
            return
        }
        val intent = Intent(MediaStore.ACTION_IMAGE_CAPTURE)
        // A fresh timestamped path with no file yet; the camera app writes the picture there.
        val cameraFile = createAndroidDataDirFile("uploadCamera", "jpeg")
        val cameraUri: Uri = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_GRANT_WRITE_URI_PERMISSION)
            FileProvider.getUriForFile(
                this,
                getPackageNameWithName("camera_gallery_file_provider"),
                cameraFile
            )
                .also {
                    // 授予目录临时共享权限
                    val resInfoList = this.packageManager.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY)
                    // Grants read and write on the URI to every activity that can handle the
                    // capture intent, because whichever camera app the user picks writes the photo
                    // there.
                    for (resolveInfo in resInfoList) {
                        val packageName = resolveInfo.activityInfo.packageName
                        grantUriPermission(
                            packageName, it,
                            Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_GRANT_WRITE_URI_PERMISSION
                        )
                    }
                }
        } else Uri.fromFile(cameraFile)
        intent.putExtra(MediaStore.EXTRA_OUTPUT, cameraUri)
        // Stored so that onActivityResult converts this same file once the camera returns.
        this.cameraFile = cameraFile
        startActivityForResult(intent, CAMERA_RESULT_CODE)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        log("onActivityResult requestCode:$requestCode resultCode:$resultCode")
        // Cancelling either the camera or the picker ends the activity with CODE_NOT_CHOOSE_ERROR
        // before any loading is shown.
        if (resultCode == Activity.RESULT_CANCELED) {
            failCallBack("cancelled", CODE_NOT_CHOOSE_ERROR)
            return
        }
        showLoading()
        if (requestCode == CAMERA_RESULT_CODE && resultCode == RESULT_OK) {
            compress(convertToJpegType(cameraFile, "uploadCamera"))
        } else if (requestCode == GALLERY_RESULT_CODE && resultCode == Activity.RESULT_OK) {
            val selectedImage = data?.data
            handlerGalleryResult(selectedImage)
        }
    }

    /**
     * Returns dir/<millis>.<type> from DirProviders, for example <millis>.png for dir
     * "uploadGallery" and type "png". It creates the parent directories when the file is absent
     * and deletes any existing file with that name, so callers always start from a missing file.
     */
    private fun createAndroidDataDirFile(dir: String, type: String): File {
        val androidDataDir = File(
            DirProviders.getFilePathStr(
                this,
                dir,
                "${System.currentTimeMillis()}.$type"
            )
        )
        if (androidDataDir.exists().not()) {
            androidDataDir.parentFile?.mkdirs()
        } else if (androidDataDir.exists()) {
            androidDataDir.delete()
        }
        return androidDataDir
    }

    /**
     * Copies the picked content into app storage on a worker thread, then runs the JPEG conversion
     * and compress from that thread. The callbacks it reaches post their work to the UI thread.
     */
    protected fun handlerGalleryResult(uri: Uri?) {
        if (uri == null) {
            failCallBack("handlerGalleryResult uri == null", CODE_NOT_CHOOSE_ERROR)
            return
        }
        thread {
            val inputStream = try {
                contentResolver.openInputStream(uri)
            } catch (e: Exception) {
                EvydLog.e("CGA", "handlerGalleryResult openInputStream", e)
                null
            }
            if (inputStream == null) {
                failCallBack(
                    "handlerGalleryResult inputStream == null",
                    CODE_NOT_CHOOSE_ERROR
                )
                return@thread
            }
            try {
                // The extension comes from the MIME subtype, but convertToJpegType decides from
                // the decoded bounds, not from this name.
                val androidDataDir =
                    createAndroidDataDirFile("uploadGallery", getImageTypeFromUri(uri))
                FileOutputStream(androidDataDir).use { fileOutputStream ->
                    val buf = ByteArray(1024)
                    var len: Int
                    // read returns -1 at end of stream, so the loop copies 1 KB chunks until then;
                    // a read of 0 writes nothing.
                    while (inputStream.read(buf).also { len = it } >= 0) {
                        fileOutputStream.write(buf, 0, len)
                    }
                }
                // The input stream is not inside use, so it is closed here on success and again in
                // the catch on failure.
                inputStream.close()
                compress(convertToJpegType(androidDataDir, "uploadGallery"))
            } catch (e: Exception) {
                EvydLog.e("CGA", "handlerGalleryResult", e)
                try {
                    inputStream.close()
                } catch (ignored: IOException) {
                }
                failCallBack("handlerGalleryResult copy failed")
            }
        }
    }

    /**
     * 从uri获取数据类型 比如jpeg png
     */
    private fun getImageTypeFromUri(imageUri: Uri): String {
        return contentResolver.getType(imageUri)?.let {
            // "image/png" gives "png". A string with no slash gives itself, because lastIndexOf
            // returns -1 and substring starts at 0.
            it.substring(it.lastIndexOf("/") + 1)
        } ?: IMAGE_DEFAULT_TYPE
    }

    private fun log(msg: String?) {
        if (!msg.isNullOrEmpty()) {
            EvydLog.d(TAG, msg)
        }
    }

    /**
     * Code -1 marks generic failures such as an unknown type or a failed copy. The callback fires
     * only if schemeResult implements ISchemeCallback, and hideLoading and finish run either way.
     */
    private fun failCallBack(msg: String, code: Int = -1) {
        runOnUiThread {
            (schemeResult as? ISchemeCallback)?.onError(code, msg)
            hideLoading()
            finish()
            overridePendingTransition(0, 0)
        }
    }

    /**
     * Reports success with an empty result map, for subclasses that end the flow without a file.
     */
    protected fun responseNone() {
        runOnUiThread {
            (schemeResult as? ISchemeCallback)?.onResult(SchemeResponse(mapOf<String, Any>()))
            hideLoading()
            finish()
            overridePendingTransition(0, 0)
        }
    }

    /**
     * The result map carries fileKey, the uploaded id or empty in skip mode, and localPath, the
     * file that was uploaded or kept.
     */
    private fun successCallBack(fileKey: String, localPath: String) {
        runOnUiThread {
            log("successCallBack:$fileKey localPath:$localPath")
            (schemeResult as? ISchemeCallback)?.onResult(SchemeResponse(mapOf("fileKey" to fileKey, "localPath" to localPath)))
            hideLoading()
            finish()
            overridePendingTransition(0, 0)
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Drops the static reference so the companion does not keep the caller's callback after
        // this activity is gone.
        schemeResult = null
    }

    override fun onPause() {
        super.onPause()
        overridePendingTransition(0, 0)
        // Android 14 起需单独关闭进出场动画
        if (Build.VERSION.SDK_INT >= 34) {
            // From API 34, overrideActivityTransition sets the open and close animations
            // separately, so both are set to none.
            overrideActivityTransition(Activity.OVERRIDE_TRANSITION_CLOSE, 0, 0)
            overrideActivityTransition(Activity.OVERRIDE_TRANSITION_OPEN, 0, 0)
        }
    }

    // 获取图片参数
    private fun getPictureOptions(path: String): BitmapFactory.Options? {
        // inJustDecodeBounds fills outWidth, outHeight and outMimeType without allocating pixels.
        // For an undecodable file, outMimeType stays null, and convertToJpegType then returns
        // null.
        return try {
            val options = BitmapFactory.Options()
            options.inJustDecodeBounds = true
            BitmapFactory.decodeFile(path, options)
            options
        } catch (e: Exception) {
            null
        }
    }

    /**
     * 转换为jpeg图片（按需旋转）
     * @param sourceFile
     * @return 如果是未旋转的jpg jpeg原始文件 不用转
     */
    private fun convertToJpegType(sourceFile: File?, dir: String): File? {
        // An upright JPEG is returned unchanged. Any other image is decoded, rotated by its EXIF
        // angle and re-encoded as a new JPEG under dir. The result is null for a missing file, an
        // unknown type, an IOException or an OutOfMemoryError. For example, a PNG with orientation
        // 1 is only re-encoded, and a JPEG with orientation 6 is turned 90 degrees and re-encoded.
        if (sourceFile == null) return null
        log("convertToJpegType sourceFile:" + sourceFile.path)
        if (sourceFile.exists().not()) return null
        //图片的长宽高以及类型
        val options = getPictureOptions(sourceFile.path)
        val rotateDegree = getRotateDegree(sourceFile.path)
        log("type == " + options?.outMimeType)
        val imgHeight = options?.outHeight ?: null
        val imgWidth = options?.outWidth ?: null
        log("height = $imgHeight $imgWidth ${sourceFile.length().toDouble() / (1024 * 1024)}Mb")
        // Despite its name, this holds the lowercased MIME type, such as "image/jpeg", or null
        // when bounds decoding gave no type.
        val filePath: String? = options?.outMimeType?.lowercase()
        //jpeg、jpg不需要转换
        val typeJpegOrJpg =
            filePath != null && (filePath.contains("jpg") || filePath.contains("jpeg"))
        // An unknown type gives null, which compress reports as CODE_COMPRESS_ERROR.
        if (filePath == null) return null
        if (rotateDegree == 0 && typeJpegOrJpg) return sourceFile
        var sourceBitmap: Bitmap? = null
        var targetBitmap: Bitmap? = null
        try {
            sourceBitmap = BitmapFactory.decodeFile(sourceFile.path)
            log("decode sourceBitmap $sourceBitmap ${sourceBitmap != null}")
            targetBitmap = if (rotateDegree != 0) {
                //根据角度旋转图片 获取到的图片恢复到正常的产品图 1 保持原样 6顺时针旋转90 8逆时针旋转90 3旋转180
                val matrix = Matrix()
                matrix.postRotate(rotateDegree.toFloat())

                // Builds a full-size rotated copy. filter false means rotations in right angles
                // keep exact pixels.
                Bitmap.createBitmap(
                    sourceBitmap!!,
                    0,
                    0,
                    sourceBitmap.width,
                    sourceBitmap.height,
                    matrix,
                    false
                )
            } else {
                sourceBitmap
            }
            // 创建文件
            val targetFile = createAndroidDataDirFile(dir, "jpeg")
            val fos = FileOutputStream(targetFile)
            // Quality 100 keeps this step lossless in intent and leaves size reduction to Luban.
            targetBitmap?.compress(Bitmap.CompressFormat.JPEG, 100, fos)
            fos.flush()
            fos.close()
            log("compress " + targetFile.path + " - " + targetFile.length())
            return targetFile
        } catch (e: IOException) {
            log(ExceptionUtils.convert(e))
        } catch (e: OutOfMemoryError) {
            log(ExceptionUtils.convert(e))
        }
        //Bitmap可能申请失败 手动回收
        try {
            // Reached only after an IOException or OutOfMemoryError was caught; the successful
            // path returns before this, with the bitmaps left to the garbage collector.
            if (sourceBitmap != null && !sourceBitmap.isRecycled) {
                sourceBitmap.recycle()
            }
            if (targetBitmap != null && !targetBitmap.isRecycled) {
                targetBitmap.recycle()
            }
        } catch (e: Exception) {
            log(ExceptionUtils.convert(e))
        }
        return null
    }

    /**
     * 获取图片旋转角度
     */
    private fun getRotateDegree(imgPath: String): Int {
        // Maps EXIF orientation to clockwise degrees: 6 gives 90, 8 gives 270, 3 gives 180. A
        // missing tag is read as NORMAL, and it, mirrored values and read errors all give 0, so no
        // rotation is done.
        var rotateRes = 0
        try {
            //根据图片的filepath获取到一个ExifInterface的对象
            val exif = ExifInterface(imgPath)
            val orientation = exif.getAttributeInt(
                ExifInterface.TAG_ORIENTATION,
                ExifInterface.ORIENTATION_NORMAL
            )
            when (orientation) {
                1 -> {} //照片无须转向处理
                6 -> rotateRes = 90 //照片需向右转90度
                8 -> rotateRes = 270 //照片需向左转90度
                3 -> rotateRes = 180 //照片需旋转180度
            }
        } catch (e: IOException) {
        } catch (e: java.lang.OutOfMemoryError) {
        }
        return rotateRes
    }

    private fun compress(file: File?) {
        // Gets null when convertToJpegType failed; the file must exist before Luban or the
        // skip-mode callback may use it.
        if (file == null) {
            failCallBack("compress failed path null", CODE_COMPRESS_ERROR)
            return
        }
        if (file.exists().not()) {
            failCallBack("compress failed path not exist, ${file.path}", CODE_COMPRESS_ERROR)
            return
        }
        if (mSkipCompressAndUpload) {
            log("compress skip")
            successCallBack("", file.path)
            return
        }

        // Luban writes its output into the app's "compress" directory from DirProviders.
        val targetDir = DirProviders.getFileDir(this, "compress").path
        log("compress start targetDir:$targetDir")
        if (file.path.isNullOrEmpty()) {
            failCallBack("compress failed by file path isNullOrEmpty", CODE_COMPRESS_ERROR)
            return
        }

        Luban.with(this).load(file.path)
            .ignoreBy(DEFAULT_COMPRESS_SIZE)
            .setTargetDir(targetDir)
            .setCompressListener(object : OnCompressListener {

                override fun onStart() {
                    log("compress start sourcePath:" + file.path)
                }

                // This parameter shadows the outer file: here it is Luban's output, which is what
                // gets uploaded.
                override fun onSuccess(file: File) {
                    log("compress success targetPath:" + file.path)
                    uploadImage(file)
                }

                override fun onError(e: Throwable) {
                    EvydLog.e("CGA", "compress failed", e)
                    // Inside onError, file is the outer source file, so the message names the
                    // input that failed to compress.
                    failCallBack("compress failed, file:" + file.path, CODE_COMPRESS_ERROR)
                }
            }).launch()
    }

    /**
     * Runs only when CameraConfigManager supplies an api. okhttp calls the callback on its own
     * thread, so every outcome goes through the runOnUiThread callbacks.
     */
    private fun uploadImage(file: File) {
        val api = CameraConfigManager.getInstance().api
        api?.apply {
            api.upload(
                UPLOAD_API,
                file,
                mapOf(INTENT_MODULE to moduleParam),
                object : Callback {
                    override fun onFailure(call: Call, e: IOException) {
                        EvydLog.e("CGA", "upload failed", e)
                        failCallBack("upload failed IOException", CODE_UPLOAD_ERROR)
                    }

                    override fun onResponse(call: Call, response: Response) {
                        // Success needs HTTP 200, a body whose code equals 0 and a data value that
                        // is a map. The id from that map becomes the fileKey, and every other case
                        // reports CODE_UPLOAD_ERROR.
                        if (response.code == 200) {
                            val responseData: Map<String, Any> = api.parseResponseDataToMap(response)
                            if (responseData["code"] == 0) {
                                val dataStr = responseData["data"]
                                if (dataStr is Map<*, *>) {
                                    // Keys and values are turned into strings, so data {"id": 42}
                                    // gives fileKey "42"; a missing id gives an empty fileKey.
                                    val realData = dataStr.entries.associate { it.key.toString() to it.value }
                                    val fileKey = realData.mapValues { it.value.toString() }
                                    successCallBack(fileKey["id"] ?: "", file.path)
                                } else {
                                    failCallBack(
                                        "upload failed responseData data is not map",
                                        CODE_UPLOAD_ERROR
                                    )

                                }
                            } else {
                                failCallBack(
                                    "upload failed responseData:$responseData",
                                    CODE_UPLOAD_ERROR
                                )
                            }
                        } else {
                            failCallBack(
                                "upload failed response code:${response.code} response msg:${response.message}",
                                CODE_UPLOAD_ERROR
                            )
                        }
                        // Closed after every branch so the connection's body is released once it
                        // has been read.
                        response.close()
                    }
                })
        }
    }
}
