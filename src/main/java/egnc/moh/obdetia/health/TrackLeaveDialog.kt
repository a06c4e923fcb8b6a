/*
 * A confirmation dialog about leaving, sized to 90% of the screen width, whose text names the
 * given subject and whose two buttons call optional listeners before dismissing. The font scale is
 * set from the screen width before the layout is inflated.
 */
package egnc.moh.obdetia.health

import android.app.Dialog
import android.content.Context
import android.os.Bundle
import android.view.View
import android.widget.TextView
import egnc.moh.base.compat.ResourceManager
import egnc.moh.obdetia.nativeLib.R

internal class TrackLeaveDialog : Dialog {
    lateinit var name:String


    var sureClickListener: View.OnClickListener? = null
    var cancelClickListener: View.OnClickListener? = null

    constructor(context: Context, name: String) : super(context) {
        this.name = name
    }
    constructor(context: Context, themeResId: Int, name: String) : super(context, themeResId) {
        this.name = name
    }


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val screenWidth = context.resources.displayMetrics.widthPixels
        val dm = context.resources.displayMetrics
        // Screen width in dp over a 375 dp baseline; for example 1080 px at density 2.625 is about
        // 411 dp, giving a scale of about 1.097.
        val normalScreenRate = dm.widthPixels / dm.density / 375.0
        context.resources.configuration.fontScale = normalScreenRate.toFloat()
        // This changes the context's Resources, so text inflated through it afterwards also uses
        // the new scale.
        context.resources.updateConfiguration(context.resources.configuration, dm)

        val dialogWidth = (0.9 * screenWidth).toInt()
        setContentView(R.layout.dialog_track_leave)
        // Close dismisses without calling either listener.
        findViewById<View>(R.id.close)?.setOnClickListener {
            dismiss()
        }
        findViewById<View>(R.id.dialog_container)?.also { container ->
            container.layoutParams?.also {
                it.width = dialogWidth
            }
            container.findViewById<TextView>(R.id.title)?.also {
                it.text = ResourceManager.getString(container.context, R.string.track_page_dialog_leave_title)
            }
            container.findViewById<TextView>(R.id.content)?.also {
                it.text = name + ResourceManager.getString(it.context, R.string.track_page_dialog_leave_content)
            }
            container.requestLayout()
        }
        // The view with id sure shows the leave-cancel string and runs cancelClickListener; the
        // cancel view below shows the leave-sure string and runs sureClickListener.
        findViewById<TextView>(R.id.sure)?.also {
            it.text = ResourceManager.getString(it.context, R.string.track_page_dialog_leave_cancel)
            it.setOnClickListener { view ->
                cancelClickListener?.onClick(view)
                dismiss()
            }
        }
        findViewById<TextView>(R.id.cancel)?.also {
            it.text = ResourceManager.getString(it.context, R.string.track_page_dialog_leave_sure)
            it.setOnClickListener { view ->
                sureClickListener?.onClick(view)
                dismiss()
            }
        }
    }
}
