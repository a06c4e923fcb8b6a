/*
 * Shows a camera screen for photographing a document whose kind arrives in the intent as a
 * PhotoReminderType, and finishes at once when that extra is missing. initData reads the type,
 * initView picks the tip text for it, and setListener sets up CameraManager on the view's texture
 * view and wires the CameraView callbacks. A captured photo is decoded from photoFile, rotated by
 * its EXIF orientation and shown as a preview. Confirming it saves the bitmap and returns the
 * result of saveBitmap2File under RESULT_PHOTO. Once the first layout pass has run, the view
 * receives the type and tips.
 */
package egnc.moh.obdetia.nativeLib.activities

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.media.ExifInterface
import android.view.ViewTreeObserver
import com.blankj.utilcode.util.Utils
import com.gyf.immersionbar.ImmersionBar
import egnc.moh.base.compat.ResourceManager
import egnc.moh.base.pages.EmptyActivity
import egnc.moh.obdetia.nativeLib.R
import egnc.moh.obdetia.nativeLib.utils.BitmapUtils
import egnc.moh.obdetia.nativeLib.utils.CameraManager
import egnc.moh.obdetia.nativeLib.view.PhotoRemiderDialog
import egnc.moh.obdetia.nativeLib.view.camera.CameraView
import java.io.File

class CameraActivity : EmptyActivity() {

    private var mCameraManager: CameraManager? = null
    /**
     * Set in initView; every use is null-safe except the !! in setListener.
     */
    internal var mCameraView: CameraView? = null

    /**
     * Assigned in initData only when the intent extra is present.
     */
    private lateinit var mReminderType: PhotoRemiderDialog.PhotoReminderType
    private lateinit var mRenderTips: String
    /**
     * A fixed name in the app cache dir, so each capture uses the same path; the takePhoto
     * callback decodes the image from here.
     */
    internal val photoFile = File(Utils.getApp().cacheDir, "tmp.jpg")


    companion object {
        private const val TAG = "CameraActivity"
        // Passed to setResult instead of RESULT_OK, so the caller must compare the result code
        // with 0x1001 (4097).
        private const val RESULT_CODE = 0x1001

        const val REMINDER_TYPE = "reminder_type"
        const val RESULT_PHOTO = "photo"
    }

    override fun getLayoutId(): Int {
        return R.layout.activity_camera
    }

    override fun initImmersionBar() {
        ImmersionBar.with(this)
                .statusBarDarkFont(false)
                .navigationBarColor(R.color.cFF262626)
                .statusBarColor(R.color.cFF262626)
                .fitsSystemWindows(true)
                .init()
    }

    override fun initData() {
        super.initData()
        // The cast below throws ClassCastException if the extra holds some other Serializable.
        val reminder = intent.getSerializableExtra(REMINDER_TYPE)
        if (reminder != null) {
            mReminderType = reminder as PhotoRemiderDialog.PhotoReminderType
        }else{
            finishPage()
        }
    }

    override fun initView() {
        super.initView()
        mCameraView = findViewById(R.id.view_camera)
        handleTakeTips()
    }

    private fun handleTakeTips() {
        // Starts empty, so any type not listed in a branch leaves the tips as "".
        mRenderTips = ""
        when (mReminderType) {
            PhotoRemiderDialog.PhotoReminderType.IC_1,
            PhotoRemiderDialog.PhotoReminderType.IC_2,
            PhotoRemiderDialog.PhotoReminderType.IC_3,
            PhotoRemiderDialog.PhotoReminderType.IC_1_NEW,
            PhotoRemiderDialog.PhotoReminderType.IC_2_NEW,
            PhotoRemiderDialog.PhotoReminderType.IC_3_NEW-> {
                mRenderTips = ResourceManager.getString(this, R.string.camera_take_ic_tips)
            }
            PhotoRemiderDialog.PhotoReminderType.Birth_1,
            PhotoRemiderDialog.PhotoReminderType.Birth_2,
            PhotoRemiderDialog.PhotoReminderType.Birth_3,
            PhotoRemiderDialog.PhotoReminderType.Birth_1_NEW,
            PhotoRemiderDialog.PhotoReminderType.Birth_3_NEW -> {
                mRenderTips = ResourceManager.getString(this, R.string.camera_take_birth_tips)
            }
            PhotoRemiderDialog.PhotoReminderType.Passport_1,
            PhotoRemiderDialog.PhotoReminderType.Passport_2 -> {
                mRenderTips = ResourceManager.getString(this, R.string.camera_take_passport_tips)
            }
            else -> {
            }

        }

    }

    override fun setListener() {
        super.setListener()
        mCameraManager = CameraManager()
        // The !! throws if mCameraView or its texture view is null, so this must run after
        // initView has found the view.
        mCameraManager?.setUpCamera(this, mCameraView?.mAutoFitTextureView!!)
        mCameraView?.mOnCameraViewListener = object :
                CameraView.CameraViewListener {
            override fun onTakePhoto() {
                //拍照
                mCameraManager?.takePhoto {
                    // decodeFile returns null for a missing or unreadable file; the callback then
                    // returns without a preview.
                    val decodeFile = BitmapFactory.decodeFile(photoFile.absolutePath)
                    if (decodeFile == null) {
                        return@takePhoto
                    }
                    val exif = ExifInterface(photoFile.absolutePath)
                    // Maps the EXIF tag to clockwise degrees: ROTATE_90 gives 90F, and normal,
                    // missing or flipped values give 0F, which leaves the bitmap unrotated.
                    val orientation: Float = when (exif.getAttributeInt(
                            ExifInterface.TAG_ORIENTATION,
                            ExifInterface.ORIENTATION_NORMAL
                    )) {
                        ExifInterface.ORIENTATION_ROTATE_90 -> {
                            90F
                        }
                        ExifInterface.ORIENTATION_ROTATE_180 -> {
                            180F
                        }
                        ExifInterface.ORIENTATION_ROTATE_270 -> {
                            270F
                        }
                        else -> 0F
                    }
                    val rotateBitmap: Bitmap = BitmapUtils.rotateBitmap(decodeFile, orientation)
                    mCameraView?.showPreviewPic(rotateBitmap)
                }

            }

            override fun onSurePhoto(bitmap: Bitmap) {
                //保存相片地址
                val data = Intent()
                data.putExtra(
                        RESULT_PHOTO,
                        BitmapUtils.saveBitmap2File(bitmap, "camera${mReminderType.ordinal}")
                )
                setResult(RESULT_CODE, data)
                finishPage()
            }

            override fun onClose() {
                finishPage()
            }

            override fun onSwitchCamera() {
                mCameraManager?.switchCamera()
            }

        }
        // The listener removes itself on its first call, so setCameraType runs once, after the
        // view has been laid out.
        mCameraView?.viewTreeObserver?.addOnGlobalLayoutListener(object :
                ViewTreeObserver.OnGlobalLayoutListener {
            override fun onGlobalLayout() {
                mCameraView?.viewTreeObserver?.removeOnGlobalLayoutListener(this)
                mCameraView?.setCameraType(mReminderType, mRenderTips)
            }

        })
    }
    private fun finishPage(){
        finish()
        // Called right after finish, this turns off the exit animation.
        overridePendingTransition(0,0)
    }

}
