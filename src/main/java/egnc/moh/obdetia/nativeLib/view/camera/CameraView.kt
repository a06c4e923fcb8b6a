/*
 * Builds a document-photo camera screen: it inflates R.layout.view_camera into this FrameLayout,
 * then sizes a guide frame, tip text, corner markers and an overlay image to suit the chosen
 * PhotoReminderType. The host must call setCameraType after inflation and measurement. That call
 * stores the type, derives landscape mode, and then runs switch-camera visibility, corner
 * visibility, rotation, sizing and tips in that order. Panel clicks go to CameraViewListener, and
 * the shutter only forwards once isClick is true. showPreviewPic scales a captured bitmap into
 * mPreviewBitmap, which surePreview crops to the frame and hands on; accepting or cancelling
 * recycles it.
 */
package egnc.moh.obdetia.nativeLib.view.camera

import android.content.Context
import android.graphics.Bitmap
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.camera.view.PreviewView
import androidx.core.content.res.ResourcesCompat
import com.blankj.utilcode.util.ImageUtils
import com.blankj.utilcode.util.ScreenUtils
import com.blankj.utilcode.util.SizeUtils
import com.blankj.utilcode.util.ThreadUtils
import egnc.moh.obdetia.nativeLib.R
import egnc.moh.obdetia.nativeLib.utils.BitmapUtils
import egnc.moh.obdetia.nativeLib.utils.CameraCertificateManager
import egnc.moh.obdetia.nativeLib.view.PhotoRemiderDialog
import kotlin.math.roundToInt

/**
 * Must be inflated from XML, because the child views are only looked up in onFinishInflate;
 * created in code, the lateinit views stay unset and setCameraType throws.
 */
class CameraView @JvmOverloads constructor(
  context: Context,
  attrs: AttributeSet? = null,
  defStyleAttributeSet: Int = 0
) : FrameLayout(context, attrs, defStyleAttributeSet) {

  private lateinit var mTipsTv: TextView
  /**
   * Set only by setCameraType and read by handleShowTips, so it is initialised before it is first
   * read.
   */
  private lateinit var mReminderTips: String
  /**
   * Margin in dp kept on each side of the content area; handleSize converts it to pixels.
   */
  private var mMinGap = 24.0f
  private var mRemiderType = PhotoRemiderDialog.PhotoReminderType.IC_1
  private lateinit var mContentRl: RelativeLayout
  private lateinit var mLeftTopIv: ImageView
  private lateinit var mRightTopIv: ImageView
  private lateinit var mLeftBottomIv: ImageView
  private lateinit var mRightBottomIv: ImageView
  private lateinit var mIdentityMarkIv: ImageView
  /**
   * The guide frame: handleSize sets its size, and surePreview uses its screen position and size
   * as the crop rectangle.
   */
  private var mBlanceView: View? = null
  private var mPreviewIv: ImageView? = null
  private var mPreviewBitmap: Bitmap? = null
  /**
   * Cached from the reminder type, not from device orientation, so it only changes when
   * setCameraType runs again.
   */
  private var isLandScap = false
  /**
   * Gates the shutter: false while the 5 second tip is showing, true otherwise.
   */
  private var isClick = false

  /**
   * Public so the host can bind its camera preview output to it.
   */
  var mAutoFitTextureView: PreviewView? = null
  var mControllerPanel: CameraControllerPanel? = null

  var mOnCameraViewListener: CameraViewListener? = null

  override fun onFinishInflate() {
    super.onFinishInflate()
    initView()
    setListener()
  }

  private fun initView() {
    // attachToRoot is true, so the layout's children are added directly to this FrameLayout.
    LayoutInflater.from(context).inflate(R.layout.view_camera, this, true)
    mAutoFitTextureView = findViewById(R.id.view_preview)
    mControllerPanel = findViewById(R.id.view_controller_panel)
    mBlanceView = findViewById(R.id.view_blance)
    mPreviewIv = findViewById(R.id.iv_preview)
    mContentRl = findViewById(R.id.rl_content)
    mTipsTv = findViewById(R.id.tv_tips)
    mIdentityMarkIv = findViewById(R.id.iv_identity_mark)
    mLeftTopIv = findViewById(R.id.iv_left_top)
    mRightTopIv = findViewById(R.id.iv_right_top)
    mLeftBottomIv = findViewById(R.id.iv_left_bottom)
    mRightBottomIv = findViewById(R.id.iv_right_bottom)
  }

  private fun setListener() {
    mControllerPanel?.mSurePhotoIv?.setOnClickListener {
      surePreview()
    }
    mControllerPanel?.mCancelPhotoIv?.setOnClickListener {
      cancelPreview()
    }
    mControllerPanel?.mTakePhotoIv?.setOnClickListener {
      // Taps during the tip period are ignored rather than queued.
      if (isClick) {
        mOnCameraViewListener?.onTakePhoto()
      }
    }
    findViewById<ImageView>(R.id.view_back).setOnClickListener {
      mOnCameraViewListener?.onClose()
    }
    mControllerPanel?.mSwitchCameraIv?.setOnClickListener {
      mOnCameraViewListener?.onSwitchCamera()
    }
  }

  /**
   * Order matters: isLandScap must be set before handleRotateView and handleSize, because
   * setTipsViewSize reads it. handleSize reads mContentRl's measured size, so before the first
   * measure pass every size comes out as 0 or negative.
   */
  fun setCameraType(
    reminderType: PhotoRemiderDialog.PhotoReminderType,
    reminderTips: String
  ) {
    mRemiderType = reminderType
    mReminderTips = reminderTips
    isLandScap = isLandScape()
    handleSwitchCamera()
    setArea()
    handleRotateView()
    handleSize()
    handleShowTips()
  }

  /**
   * Fits the frame to a fixed aspect ratio inside the content area minus mMinGap per side. It then
   * derives ratio, which scales the overlay's reference units to pixels.
   */
  private fun handleSize() {
    val width = mContentRl.measuredWidth
    val height = mContentRl.measuredHeight
    val minWidth = width - SizeUtils.dp2px(mMinGap) * 2
    val minHeight = height - SizeUtils.dp2px(mMinGap) * 2
    var newWidth = 0
    var newHeight = 0
    var ratio = 0.0f

    when (mRemiderType) {
      PhotoRemiderDialog.PhotoReminderType.IC_1,
      PhotoRemiderDialog.PhotoReminderType.IC_2,
      PhotoRemiderDialog.PhotoReminderType.IC_1_NEW,
      PhotoRemiderDialog.PhotoReminderType.IC_2_NEW,
      PhotoRemiderDialog.PhotoReminderType.Passport_1 -> {
        // Example at density 3 in a 1080x1920 area: minWidth is 936, extraGap is 2*108=216 and
        // drawWidth is 720. calWidth is 720*400/255≈1129, which is below 1776, so the frame is
        // 720x1129 and ratio is about 2.82.
        val additional = 60.0f - mMinGap
        val extraGap = SizeUtils.dp2px(additional) * 2
        val drawWidth = minWidth - extraGap
        val calWidth = drawWidth * 400.0f / 255
        if (minHeight > calWidth) {
          newWidth = drawWidth
          newHeight = calWidth.toInt()
        } else {
          // The height-bound case: the width is derived from minHeight to keep the 255:400 shape.
          newWidth = (minHeight * 255 / 400.0f).toInt()
          newHeight = minHeight
        }
        ratio = newWidth / 255.0f
      }
      PhotoRemiderDialog.PhotoReminderType.IC_3,
      PhotoRemiderDialog.PhotoReminderType.IC_3_NEW,
      PhotoRemiderDialog.PhotoReminderType.Passport_2,
      PhotoRemiderDialog.PhotoReminderType.Birth_3,
      PhotoRemiderDialog.PhotoReminderType.Birth_3_NEW -> {
        // These types use the whole content area with no gap, and ratio uses a 215-unit reference
        // width.
        newWidth = width
        ratio = width / 215.0f
        newHeight = height
      }
      PhotoRemiderDialog.PhotoReminderType.Birth_1,
      PhotoRemiderDialog.PhotoReminderType.Birth_2 -> {
        // Fits a 215:502 box, bounded by whichever of minWidth or minHeight runs out first. Ratio
        // still divides by 255.
        val calWidth = minHeight * 215.0f / 502
        if (minWidth > calWidth) {
          newWidth = calWidth.toInt()
          newHeight = minHeight
        } else {
          newWidth = minWidth
          newHeight = (minWidth * 502 / 215.0f).toInt()
        }
        ratio = newWidth / 255.0f
      }
      PhotoRemiderDialog.PhotoReminderType.Birth_1_NEW -> {
        // Same fit as Birth_1, but with a 330:502 shape.
        val calWidth = minHeight * 330.0f / 502
        if (minWidth > calWidth) {
          newWidth = calWidth.toInt()
          newHeight = minHeight
        } else {
          newWidth = minWidth
          newHeight = (minWidth * 502 / 330.0f).toInt()
        }
        ratio = newWidth / 255.0f
      }
      else -> {
      }
    }

    // Any type not matched above leaves width, height and ratio at 0, so the frame is sized 0 by
    // 0.
    setBlanceViewSize(newWidth, newHeight)
    setTipsViewSize(newWidth, newHeight)
    setMarkViewSize(newWidth, newHeight, ratio)

    // Needed so the changed layout params take effect in the next layout pass.
    this.requestLayout()
  }

  private fun setBlanceViewSize(width: Int, height: Int) {
    val layoutParams = mBlanceView?.layoutParams
    if (layoutParams != null) {
      layoutParams.height = height
      layoutParams.width = width
      mBlanceView?.layoutParams = layoutParams
    }
  }

  /**
   * Corner markers appear only for types without the switch-camera button.
   */
  private fun setArea() {
    if (isShowSwitchCamera()) {
      mLeftTopIv.visibility = GONE
      mRightTopIv.visibility = GONE
      mLeftBottomIv.visibility = GONE
      mRightBottomIv.visibility = GONE
    } else {
      mLeftTopIv.visibility = VISIBLE
      mRightTopIv.visibility = VISIBLE
      mLeftBottomIv.visibility = VISIBLE
      mRightBottomIv.visibility = VISIBLE
    }
  }

  private fun setTipsViewSize(
    width: Int,
    height: Int
  ) {
    if (!isShowSwitchCamera()) {
      val layoutParams = mTipsTv.layoutParams
      if (layoutParams != null) {
        // Landscape tips are rotated 90 degrees by handleRotateView, so their width comes from the
        // frame height.
        if (isLandScap) {
          layoutParams.width = height - 2 * SizeUtils.dp2px(56.0f)
        } else {
          layoutParams.width = width - 2 * SizeUtils.dp2px(24.0f)
        }
        mTipsTv.layoutParams = layoutParams
      }
    }
  }

  /**
   * Sizes and places the overlay by multiplying reference values by ratio. Example for IC_1 with
   * ratio 2.82: the size is 232x295 and the margins are left 123, top 810.
   */
  private fun setMarkViewSize(width: Int, height: Int, ratio: Float) {
    if (!isHasMarkView()) {
      return
    }
    // Kept hidden here; handleShowTips shows it once the tips are gone.
    mIdentityMarkIv.visibility = GONE
    // This cast requires the overlay's parent in the layout to be a RelativeLayout.
    val markLP = mIdentityMarkIv.layoutParams as RelativeLayout.LayoutParams
    val size = getSizeByReminderType()
    markLP.width = (size[0] * ratio).roundToInt()
    markLP.height = (size[1] * ratio).roundToInt()
    val location = getLocationByReminderType()
    markLP.leftMargin = (location[0] * ratio).roundToInt()
    markLP.topMargin = (location[1] * ratio).roundToInt()

    when (mRemiderType) {
      PhotoRemiderDialog.PhotoReminderType.IC_1,
      PhotoRemiderDialog.PhotoReminderType.Passport_1 -> {
        mIdentityMarkIv.setImageResource(R.mipmap.ic_camera_user)
        // rotation pivots on the view's centre after layout, so the margins place the unrotated
        // box.
        rotateView(mIdentityMarkIv)
        if (mRemiderType == PhotoRemiderDialog.PhotoReminderType.Passport_1) {
          // Flips the rotated image vertically for Passport_1 only.
          mIdentityMarkIv.rotationX = 180.0f
        }
      }
      PhotoRemiderDialog.PhotoReminderType.IC_2, PhotoRemiderDialog.PhotoReminderType.Birth_1 -> {
        mIdentityMarkIv.setImageResource(R.mipmap.ic_camera_badge)
        if (mRemiderType == PhotoRemiderDialog.PhotoReminderType.IC_2) {
          rotateView(mIdentityMarkIv)
        } else {
          // The centring cases replace the reference left margin with (frame width − overlay
          // width)/2.
          markLP.leftMargin = ((width - markLP.width) / 2.0f).toInt()
        }
      }
      PhotoRemiderDialog.PhotoReminderType.IC_3,
      PhotoRemiderDialog.PhotoReminderType.IC_3_NEW,
      PhotoRemiderDialog.PhotoReminderType.Passport_2,
      PhotoRemiderDialog.PhotoReminderType.Birth_3,
      PhotoRemiderDialog.PhotoReminderType.Birth_3_NEW -> {
        mIdentityMarkIv.setImageResource(R.mipmap.ic_camera_hold)
        markLP.leftMargin = ((width - markLP.width) / 2.0f).toInt()
      }
      PhotoRemiderDialog.PhotoReminderType.IC_1_NEW -> {
        mIdentityMarkIv.setImageResource(R.mipmap.ic_camera_user)
        markLP.leftMargin = ((width - markLP.width) / 2.0f).toInt()
        rotateView(mIdentityMarkIv)
      }
      PhotoRemiderDialog.PhotoReminderType.IC_2_NEW -> {
        mIdentityMarkIv.setImageResource(R.mipmap.ic_camera_user_new_back)
        markLP.leftMargin = ((width - markLP.width) / 2.0f).toInt()
        rotateView(mIdentityMarkIv)
      }
      PhotoRemiderDialog.PhotoReminderType.Birth_1_NEW -> {
        mIdentityMarkIv.setImageResource(R.mipmap.ic_camera_badge)
        markLP.leftMargin = ((width - markLP.width) / 2.0f).toInt()
      }
      else -> {
      }
    }

    mIdentityMarkIv.layoutParams = markLP
  }

  /**
   * Returns [width, height] in reference units for the overlay. Any type not matched returns [0,
   * 0].
   */
  private fun getSizeByReminderType(): FloatArray {
    val size = FloatArray(2)
    val certificateData =
      CameraCertificateManager.getInstance().certificateData
    when (mRemiderType) {
      PhotoRemiderDialog.PhotoReminderType.IC_1 -> {
        size[0] = 82.0f
        size[1] = 104.5f
      }
      PhotoRemiderDialog.PhotoReminderType.IC_2 -> {
        size[0] = 92.0f
        size[1] = 80.64f
      }
      PhotoRemiderDialog.PhotoReminderType.IC_1_NEW -> {
        size[0] = 82.0f
        size[1] = 104.5f
      }
      PhotoRemiderDialog.PhotoReminderType.IC_2_NEW -> {
        size[0] = 71.0f
        size[1] = 71.0f
      }
      PhotoRemiderDialog.PhotoReminderType.IC_3,
      PhotoRemiderDialog.PhotoReminderType.IC_3_NEW,
      PhotoRemiderDialog.PhotoReminderType.Passport_2,
      PhotoRemiderDialog.PhotoReminderType.Birth_3,
      PhotoRemiderDialog.PhotoReminderType.Birth_3_NEW -> {
        size[0] = 82.0f
        size[1] = 404.5f
      }
      PhotoRemiderDialog.PhotoReminderType.Birth_1 -> {
        size[0] = 69.0f
        size[1] = 60.75f
      }
      PhotoRemiderDialog.PhotoReminderType.Birth_1_NEW -> {
        size[0] = 36.0f
        size[1] = 36.0f
      }
      PhotoRemiderDialog.PhotoReminderType.Passport_1 -> {
        // Passport_1 reads its size from the certificate data map; a missing or non-numeric entry
        // makes the cast throw.
        size[0] =
          (certificateData["width"] as Number).toFloat()
        size[1] =
          (certificateData["height"] as Number).toFloat()
      }
      else -> {
      }
    }
    return size
  }

  /**
   * Returns [left, top] margins in reference units. Passport_2 is not matched, so it gets [0, 0],
   * though setMarkViewSize then centres it horizontally.
   */
  private fun getLocationByReminderType(): FloatArray {
    val size = FloatArray(2)
    val certificateData =
      CameraCertificateManager.getInstance().certificateData
    when (mRemiderType) {
      PhotoRemiderDialog.PhotoReminderType.IC_1 -> {
        size[0] = 43.5f
        size[1] = 287.0f
      }
      PhotoRemiderDialog.PhotoReminderType.IC_2 -> {
        size[0] = 124.36f
        size[1] = 154.0f
      }
      PhotoRemiderDialog.PhotoReminderType.IC_1_NEW -> {
        size[0] = 43.5f
        size[1] = 40.0f
      }
      PhotoRemiderDialog.PhotoReminderType.IC_2_NEW -> {
        size[0] = 43.5f
        size[1] = 310.0f
      }
      PhotoRemiderDialog.PhotoReminderType.IC_3,
      PhotoRemiderDialog.PhotoReminderType.IC_3_NEW,
      PhotoRemiderDialog.PhotoReminderType.Birth_3,
      PhotoRemiderDialog.PhotoReminderType.Birth_3_NEW -> {
        size[0] = 10f
        size[1] = 10f
      }
      PhotoRemiderDialog.PhotoReminderType.Birth_1 -> {
        size[0] = 0f
        size[1] = 50f
      }
      PhotoRemiderDialog.PhotoReminderType.Birth_1_NEW -> {
        size[0] = 0f
        size[1] = 16f
      }
      PhotoRemiderDialog.PhotoReminderType.Passport_1 -> {
        // The "bottom" entry is used as the top margin in setMarkViewSize.
        size[0] =
          (certificateData["left"] as Number).toFloat()
        size[1] =
          (certificateData["bottom"] as Number).toFloat()
      }
      else -> {
      }
    }
    return size
  }

  /**
   * Birth_2 is absent from this list, so that type gets no overlay and setMarkViewSize returns
   * early for it.
   */
  private fun isHasMarkView(): Boolean {
    return mRemiderType in
      listOf(
          PhotoRemiderDialog.PhotoReminderType.IC_1,
          PhotoRemiderDialog.PhotoReminderType.IC_2,
          PhotoRemiderDialog.PhotoReminderType.IC_3,
          PhotoRemiderDialog.PhotoReminderType.Passport_1,
          PhotoRemiderDialog.PhotoReminderType.Passport_2,
          PhotoRemiderDialog.PhotoReminderType.Birth_1,
          PhotoRemiderDialog.PhotoReminderType.Birth_3,
          PhotoRemiderDialog.PhotoReminderType.IC_1_NEW,
          PhotoRemiderDialog.PhotoReminderType.IC_2_NEW,
          PhotoRemiderDialog.PhotoReminderType.IC_3_NEW,
          PhotoRemiderDialog.PhotoReminderType.Birth_1_NEW,
          PhotoRemiderDialog.PhotoReminderType.Birth_3_NEW)
  }

  private fun handleSwitchCamera() {
    if (isShowSwitchCamera()) {
      mControllerPanel?.mSwitchCameraIv?.visibility = VISIBLE
    } else {
      mControllerPanel?.mSwitchCameraIv?.visibility = GONE
    }
  }

  /**
   * Switch-camera types skip the tip and enable the shutter at once. Other types show a filled
   * frame and the tip for 5000 ms, then switch to a border-only frame and reveal the overlay.
   */
  private fun handleShowTips() {
    if (isShowSwitchCamera()) {
      mBlanceView?.visibility = INVISIBLE
      mTipsTv.visibility = GONE
      isClick = true
      if (isHasMarkView()) {
        mIdentityMarkIv.visibility = VISIBLE
      }
    } else {
      mBlanceView?.visibility = VISIBLE
      mBlanceView?.background =
        ResourcesCompat.getDrawable(resources, R.drawable.shape_20ffffff_solide_border_3, null)
      mTipsTv.visibility = VISIBLE
      mTipsTv.text = mReminderTips
      isClick = false
      // The delayed task is not tied to later calls; each call to setCameraType posts its own.
      ThreadUtils.runOnUiThreadDelayed({
        isClick = true
        mBlanceView?.background =
          ResourcesCompat.getDrawable(resources, R.drawable.shape_20ffffff_border_3, null)
        mTipsTv.visibility = GONE
        if (isHasMarkView()) {
          mIdentityMarkIv.visibility = VISIBLE
        }
      }, 5000)
    }
  }

  /**
   * In landscape, only these controls are turned 90 degrees; the layout itself stays portrait.
   */
  private fun handleRotateView() {
    if (isLandScap) {
      rotateView(mControllerPanel?.mSurePhotoIv!!)
      rotateView(mControllerPanel?.mTakePhotoIv!!)
      rotateView(mControllerPanel?.mCancelPhotoIv!!)
      rotateView(mTipsTv)
    }
  }

  private fun rotateView(view: View) {
    view.rotation = 90.0f
  }

  private fun isShowSwitchCamera(): Boolean {
    return mRemiderType in listOf(
        PhotoRemiderDialog.PhotoReminderType.IC_3,
        PhotoRemiderDialog.PhotoReminderType.IC_3_NEW,
        PhotoRemiderDialog.PhotoReminderType.Passport_2,
        PhotoRemiderDialog.PhotoReminderType.Birth_3,
        PhotoRemiderDialog.PhotoReminderType.Birth_3_NEW)
  }

  private fun isLandScape(): Boolean {
    return mRemiderType in listOf(
        PhotoRemiderDialog.PhotoReminderType.IC_1,
        PhotoRemiderDialog.PhotoReminderType.IC_2,
        PhotoRemiderDialog.PhotoReminderType.Passport_1,
        PhotoRemiderDialog.PhotoReminderType.IC_1_NEW,
        PhotoRemiderDialog.PhotoReminderType.IC_2_NEW)
  }

  /**
   * Scales the capture so its width matches the screen width. For example, a 1440-wide bitmap on a
   * 1080-wide screen is scaled by 0.75. Afterwards the overlay is hidden and the panel switches to
   * accept and cancel.
   */
  fun showPreviewPic(bitmap: Bitmap) {

    x

    val scale = if (ScreenUtils.getScreenWidth() == bitmap.width) {
      1.0f
    } else {
      ScreenUtils.getScreenWidth() * 1.0f / bitmap.width
    }
    mPreviewBitmap =
      ImageUtils.compressByScale(bitmap, scale, scale)

    mPreviewIv?.setImageBitmap(mPreviewBitmap)

    mPreviewIv?.visibility = VISIBLE
    if (isHasMarkView()) {
      mIdentityMarkIv.visibility = GONE
    }

    showPreviewOpt()
  }

  private fun cancelPreview() {
    mControllerPanel?.mSurePhotoIv?.visibility = GONE
    mControllerPanel?.mCancelPhotoIv?.visibility = GONE
    mControllerPanel?.mTakePhotoIv?.visibility = VISIBLE
    // Restores the switch button only for the types that show it, instead of always making it
    // visible.
    handleSwitchCamera()
    mPreviewIv?.visibility = GONE
    if (isHasMarkView()) {
      mIdentityMarkIv.visibility = VISIBLE
    }

    cancelOpt()
  }

  private fun showPreviewOpt() {
    mControllerPanel?.mSurePhotoIv?.visibility = VISIBLE
    mControllerPanel?.mCancelPhotoIv?.visibility = VISIBLE
    mControllerPanel?.mTakePhotoIv?.visibility = GONE
    mControllerPanel?.mSwitchCameraIv?.visibility = GONE
  }

  /**
   * Crops the preview at the frame's screen coordinates, which assumes the preview bitmap lines up
   * with the screen origin. Example: a frame at (180, 395) sized 720x1129 fits a 1080x1920 bitmap
   * because 900≤1080 and 1524≤1920.
   */
  private fun surePreview() {
    mBlanceView?.let {
      val location = IntArray(2)
      it.getLocationOnScreen(location)
      val left = location[0]
      val top = location[1]
      val width = it.width
      val height = it.height

      mPreviewBitmap?.let { it1 ->
        // Crop to the frame area when it fits inside the preview, otherwise copy the whole preview
        var bitmap = if (left + width <= it1.width && top + height <= it1.height) {
          Bitmap.createBitmap(it1, left, top, width, height)
        } else {
          Bitmap.createBitmap(it1)
        }

        // The preview bitmap is recycled only after the crop has read from it and the preview view
        // no longer holds it.
        mPreviewIv?.setImageBitmap(null)
        cancelOpt()

        // Turns the landscape shot back by 270 degrees so the listener gets it upright relative to
        // the rotated controls.
        if (isLandScap) {
          bitmap = BitmapUtils.rotateBitmap(bitmap, 270.0f)
        }
        mOnCameraViewListener?.onSurePhoto(bitmap)

      }
    }

  }

  /**
   * The null-safe call and reset let repeated cancels or accepts run without touching a recycled
   * bitmap.
   */
  private fun cancelOpt() {
    mPreviewBitmap?.recycle()
    mPreviewBitmap = null
  }

  /**
   * The host's callbacks. onSurePhoto receives the cropped bitmap, rotated when the type is
   * landscape, and onTakePhoto fires only while isClick is true.
   */
  interface CameraViewListener {

    fun onTakePhoto()
    fun onSwitchCamera()
    fun onSurePhoto(bitmap: Bitmap)
    fun onClose()
  }
}
