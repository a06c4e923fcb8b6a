/*
 * Opens the system photo picker as soon as the activity is first created and returns what the user
 * chose. A configured max count of one or less selects the single-item launcher; anything higher
 * selects the multi-item launcher. Chosen URIs are turned into GalleryBean items by the view
 * model, then serialized to JSON. That JSON is returned both as the "mediaData" result extra and
 * through the ImagePicker listener. Every exit path notifies the listener once, with JSON or an
 * empty string, and resets the shared picker configuration before finishing.
 */
package com.welvolor.core.multipicker

import android.content.Intent
import android.os.Bundle
import android.os.Looper
import android.view.View
import android.widget.ImageView
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.lifecycleScope
import com.bumptech.glide.Glide
import com.welvolor.core.multipicker.selectpic.bean.GalleryBean
import com.welvolor.core.multipicker.selectpic.config.ConfigManager
import com.welvolor.core.multipicker.selectpic.config.ImagePicker
import com.welvolor.core.multipicker.vm.MultiPickerNewViewModel
import com.google.gson.Gson
import kotlinx.coroutines.launch

class MultiPickerActivityNew : AppCompatActivity() {

    private var mLoadingView: ImageView? = null

    private var mIsShowImage: Boolean = false
    private var mIsShowVideo: Boolean = false

    private var mMaxCount: Int = 1

    private var mSinglePickMedia: ActivityResultLauncher<PickVisualMediaRequest>? = null
    private var mMultiPickMedia: ActivityResultLauncher<PickVisualMediaRequest>? = null

    internal var mViewModel: MultiPickerNewViewModel? = null

    /**
     * True only when onCreate received saved state, meaning the activity was recreated; init uses
     * it to avoid opening a second picker.
     */
    private var mIsRestored: Boolean = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.new_gallery_activity_multi)
        mViewModel = ViewModelProvider(this)[MultiPickerNewViewModel::class.java]
        mIsRestored = savedInstanceState != null
        init()
    }

    private fun showLoading() {
        mLoadingView?.apply {
            visibility = View.VISIBLE
            (parent as? View)?.visibility = View.VISIBLE
            Glide.with(this@MultiPickerActivityNew)
                .asGif()
                .load(R.mipmap.loading_n)
                .into(this)
        }
    }

    /**
     * Safe to call from a background callback: on the main thread it hides directly, otherwise it
     * posts to the UI thread. Only the view itself is hidden, not its parent.
     */
    private fun hideLoading() {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            mLoadingView?.visibility = View.GONE
        } else {
            runOnUiThread {
                mLoadingView?.visibility = View.GONE
            }
        }
    }

    private fun init() {
        mIsShowImage = ConfigManager.showImage
        mIsShowVideo = ConfigManager.showVideo
        mMaxCount = ConfigManager.maxCount

        // Launchers are registered on every creation, including recreation, because a pending
        // picker result is delivered only to launchers registered again before the activity
        // starts.
        initResultCallback()

        // After recreation the picker is already showing; its result arrives through the launchers.
        if (mIsRestored) return

        // For example, a max count of 1 or 0 uses the single picker, while 5 uses the multi picker
        // limited to 5 items.
        if (mMaxCount <= 1) {
            openSingleMediaPicker()
        } else {
            openMultiMediaPicker()
        }
    }

    private fun initResultCallback() {
        try {
            mSinglePickMedia = registerForActivityResult(ActivityResultContracts.PickVisualMedia()) { uri ->
                lifecycleScope.launch {
                    if (uri == null) {
                        responseNone()
                    } else {
                        // A missing view model yields null, which onDataPicked treats the same as
                        // no selection.
                        val list = mViewModel?.handleMediaResult(applicationContext, listOf(uri))
                        onDataPicked(list)
                    }
                }
            }
            mMultiPickMedia = registerForActivityResult(ActivityResultContracts.PickMultipleVisualMedia(mMaxCount)) { uris ->
                lifecycleScope.launch {
                    // On cancel, the multi-item contract returns an empty list, so that case
                    // reaches onDataPicked and is caught by its empty check.
                    if (uris == null){
                        responseNone()
                    } else {
                        val list = mViewModel?.handleMediaResult(applicationContext, uris)
                        onDataPicked(list)
                    }
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    private fun openSingleMediaPicker() {
        try {
            mSinglePickMedia?.launch(PickVisualMediaRequest(getMediaType()))
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * When both flags are true or both are false, the picker falls back to ImageAndVideo.
     */
    private fun getMediaType(): ActivityResultContracts.PickVisualMedia.VisualMediaType {
        return if (mIsShowImage && !mIsShowVideo) {
            ActivityResultContracts.PickVisualMedia.ImageOnly
        } else if (!mIsShowImage && mIsShowVideo) {
            ActivityResultContracts.PickVisualMedia.VideoOnly
        } else {
            ActivityResultContracts.PickVisualMedia.ImageAndVideo
        }
    }

    private fun openMultiMediaPicker() {
        try {
            mMultiPickMedia?.launch(PickVisualMediaRequest(getMediaType()))
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    internal fun onDataPicked(dataList: List<GalleryBean>?) {
        // No result is set here, so the caller sees the activity's default RESULT_CANCELED.
        if (dataList.isNullOrEmpty()) {
            responseNone()
        } else {
            val gson = Gson().toJson(dataList)
            val intent = Intent()
            intent.putExtra("mediaData", gson)
            setResult(RESULT_OK, intent)

            if (ImagePicker.getInstance().listener != null) {
                ImagePicker.getInstance().listener.onPick(gson)
            }
            clearAndFinish()
        }
    }

    internal fun responseNone() {
        // An empty string tells the listener that nothing was picked.
        if (ImagePicker.getInstance().listener != null) {
            ImagePicker.getInstance().listener.onPick("")
        }
        clearAndFinish()
    }

    private fun clearAndFinish() {
        // Shared config and the ImagePicker singleton are reset before finishing, so the next
        // session starts from fresh settings.
        clear()
        finish()
    }

    override fun onBackPressed() {
        // Back press reports the same empty outcome as a cancelled pick, but sets RESULT_CANCELED
        // explicitly.
        setResult(RESULT_CANCELED, Intent())
        if (ImagePicker.getInstance().listener != null) {
            ImagePicker.getInstance().listener.onPick("")
        }
        clear()
        super.onBackPressed()
    }

    private fun clear() {
        ConfigManager.clear()
        ImagePicker.getInstance().destroy()
    }
}
