/*
 * Lets the user pick a single image through the system photo picker. start puts the launch options
 * into the intent and stores the result handler in schemeResult. The activity then registers the
 * picker callback during init, and openGallery launches the picker. A chosen image goes to
 * handlerGalleryResult, and a cancelled pick goes to responseNone.
 */
package com.welvolor.core.camera

import android.app.Application
import android.content.Context
import android.content.Intent
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import com.welvolor.log.EvydLog
import com.welvolor.mobile.scheme.scheme.Result
import kotlin.jvm.JvmStatic

class GalleryPickerActivity : CameraGalleryActivity() {
    private var mSinglePickMedia: ActivityResultLauncher<PickVisualMediaRequest>? = null

    override fun init() {
        super.init()
        // The picker callback has to be registered before openGallery can launch it.
        initResultCallback()
    }

    private fun initResultCallback() {
        try {
            // If registration throws, mSinglePickMedia stays null and the safe call in
            // openSingleMediaPicker makes opening the gallery a no-op.
            mSinglePickMedia =
                registerForActivityResult(ActivityResultContracts.PickVisualMedia()) { uri ->
                    // 选中图片则处理结果，未选择则返回空结果
                    uri?.let {
                        handlerGalleryResult(it)
                    } ?: run {
                        responseNone()
                    }
                }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    override fun openGallery() {
        openSingleMediaPicker()
    }

    private fun openSingleMediaPicker() {
        try {
            mSinglePickMedia?.launch(
                PickVisualMediaRequest(
                    ActivityResultContracts.PickVisualMedia.ImageOnly
                )
            )
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    companion object {
        @JvmStatic
        fun start(
            context: Context, type: String,
            module: String,
            result: Result?,
            skipCompressAndUpload: Boolean = false
        ) {
            val intent = Intent(context, GalleryPickerActivity::class.java)
            intent.putExtra("type", type)
            intent.putExtra("module", module)
            // Defaults to false when callers omit it, so compression and upload happen unless a
            // caller opts out.
            intent.putExtra("skipCompressAndUpload", skipCompressAndUpload)
            EvydLog.d(
                "GalleryPickerActivity_LOG",
                "start : type:$type module:$module result:$result skipCompressAndUpload:$skipCompressAndUpload"
            )
            if (context is Application) {
                // An Application context has no task of its own, and startActivity needs
                // FLAG_ACTIVITY_NEW_TASK to start an activity from it.
                intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
            }
            // The handler is not put into the intent; it is stored in schemeResult before the
            // activity starts.
            schemeResult = result
            context.startActivity(intent)
        }
    }
}
