/*
 * Shows a card dialog in a transparent full-screen window and fills an icon, title, subtitle,
 * content text and button from string extras, with the "type" extra choosing the layout. onCreate
 * sizes the card, binds the views into the lateinit fields and then calls updateLayout, which
 * needs those fields to be set first. Tapping the close icon or the button finishes the activity
 * and reports {"onTap": "finish"} or {"onTap": "confirm"} once through the static mListener, which
 * is then cleared. The back key only logs.
 */
package egnc.moh.obdetia.scheme.dialogHandler

import android.content.pm.ActivityInfo
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.ColorDrawable
import android.os.Build
import android.os.Bundle
import android.util.Log
import android.util.TypedValue
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.cardview.widget.CardView
import com.squareup.picasso.Picasso
import egnc.moh.obdetia.nativeLib.R

class NativeDialogActivity : AppCompatActivity() {

    /**
     * The transparent background lets the previous activity show around the card.
     */
    private fun configureWindowForTransparency() {
        window.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
    }

    private fun configureStatusBarForFullscreenFlutterExperience() {
        window.run {
            // Making the status bar transparent and allowing the app content to
            // expand to the full height of the screen.
            addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
            // Alpha 0x40 out of 0xFF gives a black status bar tint of about 25%.
            setStatusBarColor(Color.argb(0x40, 0, 0, 0))
            // LAYOUT_FULLSCREEN lets the content draw under the status bar, and LAYOUT_STABLE
            // keeps the insets fixed while the system bars change.
            decorView.systemUiVisibility = (View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                    or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN)

            setLayout(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT
            )
        }
    }

    private fun log(msg: String) {
        Log.d("NativeDialogActivity", msg);

    }

    override fun onCreate(bundle: Bundle?) {
        super.onCreate(bundle)
        // Orientation is locked to portrait on every API level except 26.
        if (Build.VERSION.SDK_INT != Build.VERSION_CODES.O) {
            requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        }
        configureWindowForTransparency()
        setContentView(R.layout.activity_native_dialog)
        // This runs after setContentView, so the window layout applies to the inflated content.
        configureStatusBarForFullscreenFlutterExperience()

        val modalView = findViewById<CardView>(R.id.cv_root)
        val screenWidth = resources.displayMetrics.widthPixels
        var screenHeight = resources.displayMetrics.heightPixels
        log("screenWidth:$screenWidth screenHeight:$screenHeight")
        // The card width is 311/375 of the screen width, using integer arithmetic. For example,
        // 1080 px gives 1080 * 311 / 375 = 895.
        val dialogWidth = screenWidth * 311 / 375
        log("dialogWidth:$dialogWidth")
        modalView.layoutParams.width = dialogWidth

        // 关闭点击事件
        val ivClose = findViewById<ImageView>(R.id.iv_dialog_close)
        // The close icon reports "finish", which differs from the button's "confirm".
        ivClose.setOnClickListener { closeDialog("finish") }

        // 更新文案
        icon = findViewById<ImageView>(R.id.iv_icon)
        title = findViewById<TextView>(R.id.tv_title)
        subTitle = findViewById<TextView>(R.id.tv_sub_title)
        content = findViewById<TextView>(R.id.tv_content)
        btn = findViewById<TextView>(R.id.tv_button)

        // 设置元素的文本和点击事件，根据type控制元素模块的显示
        val dataBundle = intent.extras
        // A missing extra becomes an empty string, and updateLayout then hides the matching title,
        // content or button view.
        val typeString = dataBundle?.getString("type") ?: ""
        val iconString = dataBundle?.getString("icon") ?: ""
        val titleString = dataBundle?.getString("title") ?: ""
        val subTitleString = dataBundle?.getString("subTitle") ?: ""
        val contentString = dataBundle?.getString("content") ?: ""
        val btnString = dataBundle?.getString("btnText") ?: ""
        updateLayout(typeString, iconString, titleString, subTitleString, contentString, btnString)
    }

    /**
     * These fields are assigned in onCreate before updateLayout runs. Reading one earlier throws
     * UninitializedPropertyAccessException.
     */
    lateinit var icon: ImageView
    lateinit var title: TextView
    lateinit var subTitle: TextView
    lateinit var content: TextView
    lateinit var btn: TextView

    /**
     * Any failure, such as a missing font asset, is swallowed. The style steps after the failing
     * call are then skipped.
     */
    private fun setBoldStyle(tv: TextView) {
        // 修改字体和行间距
        try {
            tv.typeface = Typeface.createFromAsset(assets, "fonts/Lato-Bold.ttf")
            tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20.0f)
            tv.setLineSpacing(0.0f, 1.0f)
        } catch (ignore: Throwable) {
        }
    }

    private fun updateLayout(
        typeString: String,
        iconUrl: String,
        titleString: String,
        subTitleString: String,
        contentString: String,
        btnString: String
    ) {
        // An empty URL skips loading, so the icon keeps whatever the layout gives it.
        if (iconUrl.isNotEmpty()) {
            // 设置图标
            try {
                // Picasso loads the image asynchronously. Only errors thrown synchronously by this
                // call are caught here.
                Picasso.get().load(iconUrl).into(icon)
            } catch (ignore: Throwable) {
            }
        }
        // 设置文字
        title.text = titleString
        title.visibility = if (titleString.isNotEmpty()) View.VISIBLE else View.GONE
        // Only type "badges" shows the subtitle, and it does so even when subTitleString is empty.
        if (typeString == "badges") {
            subTitle.text = subTitleString
            subTitle.visibility = View.VISIBLE
        } else {
            subTitle.visibility = View.GONE
        }
        content.text = contentString
        content.visibility = if (contentString.isNotEmpty()) View.VISIBLE else View.GONE
        btn.text = btnString
        btn.setOnClickListener { closeDialog("confirm") }
        btn.visibility = if (btnString.isNotEmpty()) View.VISIBLE else View.GONE
        // For "badges", the subtitle gets the bold 20sp style and the title is set to regular 14sp
        // below. For any other type, the title is bold.
        if (typeString == "badges") {
            setBoldStyle(subTitle)
        } else {
            setBoldStyle(title)
        }
        try {
            // If this font fails to load, none of the regular styling below is applied, because
            // the exception exits the whole block.
            val regularTypeface = Typeface.createFromAsset(assets, "fonts/Lato-Regular.ttf")
            if (typeString == "badges") {
                title.typeface = regularTypeface
                title.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14.0f)
                title.setLineSpacing(0.0f, 1.0f)
            }
            content.typeface = regularTypeface
            content.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14.0f)
            content.setLineSpacing(0.0f, 1.0f)
            btn.typeface = regularTypeface
            btn.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14.0f)
            btn.setLineSpacing(0.0f, 1.0f)
        } catch (ignore: Throwable) {
        }
    }

    /**
     * The result is reported and then mListener is cleared, so a second tap cannot answer the same
     * Flutter result again. A Flutter result accepts only one reply.
     */
    private fun closeDialog(event: String) {
        finish()
        mListener?.onFinish(hashMapOf("onTap" to event))
        mListener = null
    }

    /**
     * Because super is not called, the back key neither closes the dialog nor calls the listener.
     */
    override fun onBackPressed() {
        log("onBackPressed");
    }

    companion object {
        /**
         * This field is static and shared, and DialogHandler sets it before starting the activity.
         * It keeps the pending Flutter result until a tap clears it.
         */
        var mListener: OnDialogFinishListener? = null
    }
}
