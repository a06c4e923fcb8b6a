package egnc.moh.obdetia.nativeLib.utils

import androidx.camera.core.CameraSelector
import androidx.camera.core.ImageCapture
import androidx.camera.core.ImageCaptureException
import androidx.camera.core.Preview
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.camera.view.PreviewView
import androidx.core.content.ContextCompat
import com.welvolor.log.EvydLog
import egnc.moh.obdetia.nativeLib.activities.CameraActivity

/**
 * Runs the camera of the photo page: preview into the page's view, still capture into the
 * page's photo file, and the switch between back and front lens.
 */
class CameraManager {
    private var activity: CameraActivity? = null
    private var previewView: PreviewView? = null
    private var imageCapture: ImageCapture? = null
    private var lensFacing = CameraSelector.LENS_FACING_BACK

    fun setUpCamera(activity: CameraActivity, previewView: PreviewView) {
        this.activity = activity
        this.previewView = previewView
        bindCamera()
    }

    private fun bindCamera() {
        val activity = activity ?: return
        val previewView = previewView ?: return
        // Throws at once where CameraX has no camera implementation configured (no device camera).
        val providerFuture = try {
            ProcessCameraProvider.getInstance(activity)
        } catch (e: IllegalStateException) {
            EvydLog.e(LOG_TAG, "no camera: ${e.message}")
            return
        }
        providerFuture.addListener({
            try {
                val provider = providerFuture.get()
                val preview = Preview.Builder().build()
                preview.surfaceProvider = previewView.surfaceProvider
                val capture = ImageCapture.Builder()
                    .setCaptureMode(ImageCapture.CAPTURE_MODE_MINIMIZE_LATENCY)
                    .build()
                val selector = CameraSelector.Builder().requireLensFacing(lensFacing).build()
                provider.unbindAll()
                provider.bindToLifecycle(activity, selector, preview, capture)
                imageCapture = capture
            } catch (e: Exception) {
                EvydLog.e(LOG_TAG, "bind camera failed: ${e.message}")
            }
        }, ContextCompat.getMainExecutor(activity))
    }

    /**
     * Takes a photo into the page's photo file; onSaved runs on the main thread once it is written.
     */
    fun takePhoto(onSaved: () -> Unit) {
        val activity = activity ?: return
        pictureSource?.let {
            it(activity.photoFile)
            onSaved()
            return
        }
        val capture = imageCapture ?: return
        val options = ImageCapture.OutputFileOptions.Builder(activity.photoFile).build()
        capture.takePicture(options, ContextCompat.getMainExecutor(activity),
            object : ImageCapture.OnImageSavedCallback {
                override fun onImageSaved(outputFileResults: ImageCapture.OutputFileResults) {
                    onSaved()
                }

                override fun onError(exception: ImageCaptureException) {
                    EvydLog.e(LOG_TAG, "take photo failed: ${exception.message}")
                }
            })
    }

    fun switchCamera() {
        lensFacing = if (lensFacing == CameraSelector.LENS_FACING_BACK) {
            CameraSelector.LENS_FACING_FRONT
        } else {
            CameraSelector.LENS_FACING_BACK
        }
        bindCamera()
    }

    companion object {
        private const val LOG_TAG = "CameraManager"

        /**
         * Where there is no camera device (a host without one), writes into the given file the
         * picture a capture would have written; the page then goes on as after a capture.
         */
        @JvmStatic
        var pictureSource: ((java.io.File) -> Unit)? = null
    }
}
