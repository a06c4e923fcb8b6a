/*
 * A dialog offering to keep going or to end, showing msg, sized to 90% of the screen width and
 * using the same width-based font scale as the leave dialog; each button runs its optional
 * listener, then dismisses.
 */
package egnc.moh.obdetia.health

import android.app.Dialog
import android.content.Context
import android.os.Bundle
import android.view.View
import android.widget.TextView
import egnc.moh.base.compat.ResourceManager
import egnc.moh.obdetia.nativeLib.R

internal class TrackLeaveLessDialog : Dialog {
    /**
     * Read only in onCreate, so it must be set before the dialog is first shown; null shows empty
     * text.
     */
    var msg: String? = null
    var sureClickListener: View.OnClickListener? = null
    var cancelClickListener: View.OnClickListener? = null

    constructor(context: Context) : super(context)
    constructor(context: Context, themeResId: Int) : super(context, themeResId)


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val screenWidth = context.resources.displayMetrics.widthPixels
        val dm = context.resources.displayMetrics
        val normalScreenRate = dm.widthPixels / dm.density / 375.0
        context.resources.configuration.fontScale = normalScreenRate.toFloat()
        context.resources.updateConfiguration(context.resources.configuration, dm)

        // For example, a 1080 px wide screen gives a 972 px dialog.
        val dialogWidth = (0.9 * screenWidth).toInt()
        setContentView(R.layout.dialog_track_leave_less)

        findViewById<TextView>(R.id.dialog_msg)?.also {
            it.text = msg ?: ""
        }
        findViewById<View>(R.id.dialog_container)?.also { container ->
            container.layoutParams?.also {
                it.width = dialogWidth
            }
            container.requestLayout()
        }
        // Cancel is labelled with the keep string and runs cancelClickListener.
        findViewById<TextView>(R.id.cancel)?.also {
            it.text = ResourceManager.getString(it.context, R.string.track_page_keep)
            it.setOnClickListener { view ->
                cancelClickListener?.onClick(view)
                dismiss()
            }
        }
        // Sure is labelled with the end string and runs sureClickListener.
        findViewById<TextView>(R.id.sure)?.also {
            it.text = ResourceManager.getString(it.context, R.string.track_page_end)
            it.setOnClickListener { view ->
                sureClickListener?.onClick(view)
                dismiss()
            }
        }
    }
}
