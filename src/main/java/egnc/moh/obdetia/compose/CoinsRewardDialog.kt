/*
 * Shows a reward dialog whose title, message, icon, quantity and button text come from the
 * constructor strings, and reports which control was pressed through the callback declared in
 * CoinsRewardDialogV2. onCreate sets the layout before initView binds the lateinit views, so those
 * fields stay unset until the dialog is first shown.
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
import egnc.moh.obdetia.compose.CoinsRewardDialogV2.OnCoinsRewardDialogCallback
import egnc.moh.obdetia.nativeLib.R

class CoinsRewardDialog(
    context: Context,
    themeResId: Int,
    title: String,
    msg: String,
    sure: String,
    quantity:String,
    icon:String,
    var callback: OnCoinsRewardDialogCallback? = null) :
    Dialog(context, themeResId) {

    var title: String? = title
    var msg: String? = msg
    var sure: String? = sure
    var quantity: String? = quantity
    var icon: String? = icon
    var link: String? = icon
    lateinit var textTitle: TextView
    lateinit var textDesc: TextView
    lateinit var textBtn: TextView
    lateinit var quantityText: TextView
    lateinit var iconImage: ImageView

    @SuppressLint("SetTextI18n", "NotifyDataSetChanged")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.dialog_coins_reward)
        setCanceledOnTouchOutside(false)
        initView()
    }

    @SuppressLint("SetTextI18n")
    private fun initView() {
        // Each lookup uses !!, so a layout missing one of these ids throws here. The fields are
        // read only in this one pass, so changing title or msg after the dialog is created does
        // not update the views.
        textTitle = findViewById(R.id.tv_title)!!
        textDesc = findViewById(R.id.tv_desc)!!
        quantityText = findViewById(R.id.iv_auth_state)!!
        textBtn = findViewById(R.id.tv_right_opt)!!
        iconImage = findViewById(R.id.icon_iv)!!

        // A null or empty icon hides the image view instead of leaving a blank area.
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
            // msg is parsed as HTML, so tags in it render as formatting; the ?: fallback only
            // satisfies the type, since emptiness was ruled out above.
            textDesc.text = HtmlCompat.fromHtml(msg ?: "", HtmlCompat.FROM_HTML_MODE_LEGACY)
        }

        // Set without an emptiness check: a null sure or quantity shows empty text and the view
        // stays visible.
        textBtn.text = sure
        quantityText.text = quantity

        // The whole ll_double_opt container reports 1, not just the button text. A null callback
        // still dismisses.
        findViewById<View>(R.id.ll_double_opt)!!.setOnClickListener {
            callback?.onResult(1)
            dismiss()
        }

        findViewById<View>(R.id.iv_close)!!.setOnClickListener {
            callback?.onResult(2)
            dismiss()
        }
    }

}
