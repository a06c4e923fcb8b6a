/*
 * Builds a fixed-width reward dialog with the same fields as CoinsRewardDialog plus an optional
 * tip line and subtitle, each hidden when empty. onCreate sets the layout, sizes the window, binds
 * views in initView, then wires clicks in initListener. Both of those steps depend on
 * setContentView having run first. Results go out as 1 or 2 through OnCoinsRewardDialogCallback,
 * which CoinsRewardDialog also uses.
 */
package egnc.moh.obdetia.compose

import android.annotation.SuppressLint
import android.app.Dialog
import android.content.Context
import android.os.Bundle
import android.text.TextUtils
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.core.text.HtmlCompat
import com.bumptech.glide.Glide
import egnc.moh.obdetia.nativeLib.R

class CoinsRewardDialogV2(
    context: Context,
    themeResId: Int,
    title: String,
    msg: String,
    sure: String,
    quantity:String,
    icon:String,
    customTips:String,
    customSubTitle:String,
    var callback: OnCoinsRewardDialogCallback? = null) :
    Dialog(context, themeResId) {

    var title: String? = title
    var msg: String? = msg
    var sure: String? = sure
    var quantity: String? = quantity
    var icon: String? = icon
    var link: String? = icon
    var customTips: String? = customTips
    var customSubTitle: String? = customSubTitle
    lateinit var textTitle: TextView
    lateinit var textDesc: TextView
    lateinit var textBtn: TextView
    lateinit var quantityText: TextView
    lateinit var iconImage: ImageView
    lateinit var customTipsText: TextView
    lateinit var customSubTitleText: TextView

    @SuppressLint("SetTextI18n", "NotifyDataSetChanged")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.dialog_coins_reward_v2)
        // For example, on a screen 1080 px wide the window becomes (1080 × 0.8266…).toInt() = 892
        // px wide. The height is not changed.
        setDialogWidthRatio(0.82666666666666666666666666666667F)
        setCanceledOnTouchOutside(false)
        initView()
        initListener()
    }

    private fun setDialogWidthRatio(ratio: Float) {
        val window = window
        if (window != null) {
            val metrics = context.resources.displayMetrics
            val screenWidth = metrics.widthPixels
            val params = window.attributes
            // toInt truncates, so the width is rounded down to a whole pixel.
            params.width = (screenWidth * ratio).toInt()
            // Assigning the attributes back is the step that applies the new width to the window.
            window.attributes = params
        }
    }


    private fun initListener(){
        // Here only tv_right_opt reports 1, unlike the container click in CoinsRewardDialog.
        // initView has already bound this same view to textBtn.
        findViewById<View>(R.id.tv_right_opt)!!.setOnClickListener {
            callback?.onResult(1)
            dismiss()
        }

        findViewById<View>(R.id.iv_close)!!.setOnClickListener {
            callback?.onResult(2)
            dismiss()
        }
    }


    @SuppressLint("SetTextI18n")
    private fun initView() {
        textTitle = findViewById(R.id.tv_title)!!
        textDesc = findViewById(R.id.tv_desc)!!
        textBtn = findViewById(R.id.tv_right_opt)!!
        iconImage = findViewById(R.id.icon_iv)!!
        quantityText = findViewById(R.id.iv_auth_state)!!
        customTipsText = findViewById(R.id.tv_custom_tips)!!
        customSubTitleText = findViewById(R.id.tv_sub_title)!!

        // Glide loads the icon into the view asynchronously. A null or empty icon hides the view.
        if (!icon.isNullOrEmpty()){
            Glide.with(context).load(icon).into(iconImage)
        }else{
            iconImage.visibility = View.GONE
        }

        if (TextUtils.isEmpty(title)) {
            textTitle.visibility = View.GONE
        } else {
            textTitle.visibility = View.VISIBLE
            textTitle.text = title
        }
        if (TextUtils.isEmpty(msg)) {
            textDesc.visibility = View.GONE
        } else {

            textDesc.visibility = View.VISIBLE
            // msg is rendered as HTML, while the tip and subtitle below are set as plain text.
            textDesc.text = HtmlCompat.fromHtml(msg ?: "", HtmlCompat.FROM_HTML_MODE_LEGACY)
        }

        // Null and empty both hide the line, so an optional tip can be passed as "".
        if (TextUtils.isEmpty(customTips)) {
            customTipsText.visibility = View.GONE
        } else {

            customTipsText.visibility = View.VISIBLE
            customTipsText.text = customTips
        }

        if (TextUtils.isEmpty(customSubTitle)) {
            customSubTitleText.visibility = View.GONE
        } else {

            customSubTitleText.visibility = View.VISIBLE
            customSubTitleText.text = customSubTitle
        }

        // No emptiness check here: a null value shows as empty text and the view stays visible.
        textBtn.text = sure
        quantityText.text = quantity
    }

    /**
     * Both dialogs call onResult before dismiss, so the dialog is still showing when the callback
     * runs.
     */
    interface OnCoinsRewardDialogCallback{
        /**
         * 1 点击确定
         * 2 点击取消
         */
        fun onResult(result: Int)
    }
}
