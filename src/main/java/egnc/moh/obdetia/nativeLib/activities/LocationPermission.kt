/*
 * Shows a location-permission dialog whose layout is inflated with fonts scaled to the screen
 * width, then sized to 90% of the screen width. The title, content and both button labels are
 * filled through ResourceManager after inflation. Confirm and cancel each dismiss the dialog first
 * and then call their optional listener, so callers should set sureClickListener and
 * cancelClickListener before the user can tap.
 */
package egnc.moh.obdetia.nativeLib.activities

import android.app.Dialog
import android.content.Context
import android.os.Bundle
import android.util.DisplayMetrics
import android.view.View
import android.widget.TextView
import egnc.moh.base.compat.ResourceManager
import egnc.moh.obdetia.nativeLib.R

class LocationPermission:Dialog {

    constructor(context:Context): super(context)
    constructor(context:Context, themeResId:Int): super(context,themeResId)

    /**
     * Called after the dialog is dismissed by the confirm button; left null, the button only
     * closes the dialog.
     */
    var sureClickListener: View.OnClickListener? = null
    var cancelClickListener : View.OnClickListener? = null

    override fun onCreate(savedInstanceState:Bundle?) {
        super.onCreate(savedInstanceState)
        val screenWidth = context.resources.displayMetrics.widthPixels
        var displayMetrics:DisplayMetrics = context.resources.displayMetrics
        // 以375dp宽度为基准缩放字体
        val fontScale = displayMetrics.widthPixels / displayMetrics.density / 375.0
        // Fonts scale against a 375dp-wide screen, e.g. 1080px at density 3.0 is 360dp, giving 360
        // / 375 = 0.96. The shared Resources configuration is restored once the layout is inflated.
        val originalFontScale = context.resources.configuration.fontScale
        context.resources.configuration.fontScale = fontScale.toFloat()
        context.resources.updateConfiguration(context.resources.configuration, displayMetrics)
        // 设置弹窗的宽度为屏幕宽度的0.9
        val dialogWidth = (screenWidth * 0.9).toInt()
        // Only this inflation runs under the scaled font configuration, so texts assigned later
        // are not affected by the temporary scale.
        setContentView(R.layout.dialog_location_permission)
        context.resources.configuration.fontScale = originalFontScale
        context.resources.updateConfiguration(context.resources.configuration, displayMetrics)

        val dialogContainer = findViewById<View>(R.id.dialog_container)
        if (dialogContainer != null) {
            // The width goes into the container's existing layout params, and requestLayout below
            // applies it; if the container is missing, the dialog keeps the layout's own width.
            dialogContainer?.layoutParams?.width = dialogWidth
            dialogContainer.findViewById<TextView>(R.id.title).text = ResourceManager.getString(dialogContainer!!.context, R.string.location_permissions_title)
            dialogContainer.findViewById<TextView>(R.id.content)?.text = ResourceManager.getString(dialogContainer!!.context, R.string.location_permissions_content)
            // 应用新的布局参数
            dialogContainer!!.requestLayout()
        }

        val sureView = findViewById<TextView>(R.id.sure)
        sureView.text = ResourceManager.getString(sureView.context, R.string.location_permissions_sure)
        sureView.setOnClickListener {
            // Dismissing before the callback means a listener that opens another dialog or checks
            // isShowing sees this one already closed.
            dismiss()
            sureClickListener?.onClick(it)
        }
        val cancelView = findViewById<TextView>(R.id.cancel)
        cancelView.text = ResourceManager.getString(cancelView.context, R.string.location_permissions_cancel)
        cancelView.setOnClickListener {
            dismiss()
            cancelClickListener?.onClick(it)
        }
    }
}
