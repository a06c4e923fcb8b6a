/*
 * Shows a two-button dialog that cannot be cancelled, sized relative to the screen width. Each
 * button runs its listener and then dismisses the dialog.
 */
package com.welvolor.core.multipicker.permission

import android.app.Activity
import android.app.Dialog
import android.content.Context
import android.os.Bundle
import android.view.View
import android.widget.TextView
import com.welvolor.core.multipicker.R

object MultiPermissionDialog {

    fun show(ac: Activity, sure: View.OnClickListener, quit: View.OnClickListener) {
        BaseDialog(ac, R.style.multiPermissionDialog).apply {
            // Neither the back key nor an outside tap closes the dialog, so the user must press
            // one of the two buttons.
            setCancelable(false)
            setCanceledOnTouchOutside(false)
            sureClickListener = sure
            cancelClickListener = quit
            show()
        }
    }

    class BaseDialog(context: Context, themeResId: Int) : Dialog(context, themeResId) {

        var sureClickListener: View.OnClickListener? = null
        var cancelClickListener: View.OnClickListener? = null

        override fun onCreate(savedInstanceState: Bundle?) {
            super.onCreate(savedInstanceState)
            val strWidth = context.resources.displayMetrics.widthPixels
            //处理字体放大的问题
            val metric = context.resources.displayMetrics
            context.run {
                // The font scale becomes the screen width in dp divided by 375, so 1080 px at
                // density 3 gives 360 / 375 = 0.96. The change is written to the context's own
                // resources.
                resources.configuration.fontScale = (metric.widthPixels / metric.density / 375.0).toFloat()
                resources.updateConfiguration(resources.configuration, metric)
            }
            //计算相对屏幕的宽度
            val dialogWidth = (strWidth * 310.0 / 375.0).toInt()
            setContentView(R.layout.permission_dialog)
            val layout = findViewById<View?>(R.id.dialog_layout)
            // The width is applied only when the layout has dialog_layout and that view has layout
            // params.
            if (layout != null) {
                val lp = layout.layoutParams
                lp?.width = dialogWidth
                layout.requestLayout()
            }

            // The left button runs the cancel listener and the right button runs the confirm
            // listener; either one closes the dialog afterwards, even if no listener is set.
            findViewById<TextView>(R.id.left_btn).setOnClickListener {
                cancelClickListener?.onClick(it)
                dismiss()
            }

            findViewById<TextView>(R.id.right_btn).setOnClickListener {
                sureClickListener?.onClick(it)
                dismiss()
            }
        }
    }
}
