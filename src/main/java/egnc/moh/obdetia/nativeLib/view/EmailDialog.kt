/*
 * Full-screen dialog that shows a member's nickname and avatar and asks for an email address,
 * passing a valid address to a listener. Callers chain configData and setOnResultListener before
 * the dialog is shown, because onCreate reads the nickname and avatar and confirm reads the
 * listener, and all of these are lateinit. onCreate sizes the window, then finds views, fills them
 * and attaches click handlers in that order, since the later steps use the views found first.
 */
package egnc.moh.obdetia.nativeLib.view

import android.app.Dialog
import android.content.Context
import android.os.Bundle
import android.text.TextUtils
import android.view.Gravity
import android.view.View
import android.view.WindowManager
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import com.blankj.utilcode.util.SizeUtils
import com.bumptech.glide.Glide
import com.bumptech.glide.load.resource.bitmap.CenterCrop
import com.bumptech.glide.load.resource.bitmap.RoundedCorners
import com.bumptech.glide.request.RequestOptions

import egnc.moh.base.compat.ResourceManager
import egnc.moh.obdetia.nativeLib.R
import egnc.moh.obdetia.nativeLib.viewmodel.EmailViewModel

class EmailDialog(context: Context) :
    Dialog(context, R.style.Base_ThemeOverlay_AppCompat_Dialog) {

    private lateinit var mAvatorIv: ImageView
    private lateinit var mNickNameTv: TextView
    private lateinit var mEmailTipsTv: TextView
    private lateinit var mEmailEt: EditText
    private lateinit var mFormatErrorTv: TextView
    private lateinit var mFormatErrorLl: LinearLayout
    private lateinit var mConfirmTv: TextView
    private lateinit var mCancelTv: TextView
    /**
     * These are set only through configData; reading any of them before it runs throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var mNickName: String
    private lateinit var mAvator: String
    private lateinit var mMemberId: String
    private lateinit var mGender: String
    private var mEmailVm: EmailViewModel? = null
    private lateinit var mOnResultListener: OnResultListener

    fun configData(
        memberId: String,
        nickName: String,
        avator: String,
        gender: String
    ): EmailDialog {
        mMemberId = memberId
        mNickName = nickName
        mAvator = avator
        mGender = gender
        return this
    }

    fun setOnResultListener(onResultListener: OnResultListener): EmailDialog {
        mOnResultListener = onResultListener
        return this
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.dialog_email)

        val win = window
        if (win != null) {
            var lp = win.attributes
            lp.width = WindowManager.LayoutParams.MATCH_PARENT
            // The window fills the screen with no background drawable and no dim, so only
            // dialog_email's own views cover the activity.
            lp.height = WindowManager.LayoutParams.MATCH_PARENT

            //设置窗口位置
            win.attributes = lp
            win.setGravity(Gravity.CENTER)
            win.setBackgroundDrawable(null)
            win.setDimAmount(0f)
        }
        setCanceledOnTouchOutside(false)

        initView()

        initData()

        setListener()
    }

    /**
     * Back presses are swallowed and outside touches do not cancel, so only cancel or a valid
     * confirm closes the dialog.
     */
    override fun onBackPressed() {
        //do nothing.
    }

    private fun initView() {
        mAvatorIv = findViewById(R.id.iv_avator)
        mNickNameTv = findViewById(R.id.tv_nickname)
        mEmailEt = findViewById(R.id.et_email)
        mFormatErrorLl = findViewById(R.id.ll_format_error)
        mCancelTv = findViewById(R.id.tv_left_opt)
        mConfirmTv = findViewById(R.id.tv_right_opt)
        mEmailTipsTv = findViewById(R.id.tv_email_tips)
        mFormatErrorTv = findViewById(R.id.tv_format_error)
    }

    private fun initData() {
        mEmailVm = EmailViewModel()

        mEmailEt.maxLines = 1
        mEmailEt.isSingleLine = true
        mNickNameTv.text = mNickName

        // An empty avatar URL shows the bundled face picture; otherwise Glide loads the URL,
        // center-cropped with 20 dp rounded corners.
        if (TextUtils.isEmpty(mAvator)) {
            mAvatorIv.setImageResource( R.mipmap.face_pic)
        } else {
            val corners = RoundedCorners(SizeUtils.dp2px(20f))
            val options = RequestOptions()
                .transform(CenterCrop(), corners)
            Glide.with(context).load((mAvator)).apply(options).into(mAvatorIv)
        }

        mEmailTipsTv.text = ResourceManager.getString(context, R.string.ocr_email_tips)
        mEmailEt.hint = ResourceManager.getString(context, R.string.please_enter_email)
        mFormatErrorTv.text = ResourceManager.getString(context, R.string.format_error)
        mCancelTv.text = ResourceManager.getString(context, R.string.cancel)
        mConfirmTv.text = ResourceManager.getString(context, R.string.confirm)
    }

    private fun setListener() {
        mCancelTv.setOnClickListener { dismiss() }
        mConfirmTv.setOnClickListener { handleConfirm() }
    }

    private fun checkEmail(): Boolean {
        val value = mEmailEt.text.toString().trim()
        val pattern = "^\\s*\\w+(?:\\.{0,1}[\\w-]+)*@[a-zA-Z0-9]+(?:[-.][a-zA-Z0-9]+)*\\.[a-zA-Z]+\\s*\$"
        return pattern.toRegex().matches(value)
    }

    private fun handleConfirm() {
        // Success clears the error row and the red border before reporting; failure shows both and
        // keeps the dialog open.
        if (checkEmail()) {
            mFormatErrorLl.visibility = View.GONE
            mEmailEt.status(false)
            commitEmail()
        } else {
            mFormatErrorLl.visibility = View.VISIBLE
            mEmailEt.status(true)
        }
    }

    private fun commitEmail() {
        // The listener gets the trimmed text, the same value checkEmail validated.
        mOnResultListener.onResult(mEmailEt.text.toString().trim())
        dismiss()
    }

    interface OnResultListener {
        fun onResult(email: String)
    }
}
