/*
 * Dialog with a title, a message and two buttons whose labels and click actions come from the
 * caller. In onCreate it first rescales the app's font scale to the screen width. It then sizes
 * the container to 310/375 of the screen width, fills in the texts and wires the buttons. Each
 * button calls its listener first and then dismisses the dialog.
 */
package egnc.moh.obdetia.scheme.methods

import android.app.Dialog
import android.content.Context
import android.os.Bundle
import android.util.DisplayMetrics
import android.view.View
import android.widget.TextView
import egnc.moh.obdetia.nativeLib.R

class NotificationDialog : Dialog {
    var title: String
    var msg: String
    var sure: String
    var cancel: String
    var sureClickListener: View.OnClickListener? = null
    var cancelClickListener: View.OnClickListener? = null

    constructor(context: Context, title: String, msg: String, sure: String, cancel: String) : super(
        context
    ) {
        this.title = title
        this.msg = msg
        this.sure = sure
        this.cancel = cancel
    }

    constructor(
        context: Context,
        themeResId: Int,
        title: String,
        msg: String,
        sure: String,
        cancel: String
    ) : super(context, themeResId) {
        this.title = title
        this.msg = msg
        this.sure = sure
        this.cancel = cancel
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Scale fonts relative to a 375dp wide layout
        val displayMetrics: DisplayMetrics = context.resources.displayMetrics
        val screenWidth = displayMetrics.widthPixels
        val density = screenWidth / displayMetrics.density
        val scale = density / 375.0
        context.resources.configuration.fontScale = scale.toFloat()
        context.resources.updateConfiguration(context.resources.configuration, displayMetrics)

        // For 1080 px this gives (int)(1080 * 310 / 375) = 892 px.
        val width = (screenWidth * 310.0 / 375.0).toInt()
        setContentView(R.layout.dialog_notification)
        val containerView = findViewById<View?>(R.id.dialog_container)
        containerView?.run {
            layoutParams?.width = width
            findViewById<TextView?>(R.id.title).text = title
            findViewById<TextView?>(R.id.content)?.text = msg
            // The view with id sure shows the cancel text and the view with id cancel shows the
            // sure text, matching the swapped listeners below.
            findViewById<TextView?>(R.id.sure)?.text = cancel
            findViewById<TextView?>(R.id.cancel)?.text = sure
            this.requestLayout()
        }

        // Calls the listener before dismiss; a null listener just closes the dialog.
        findViewById<TextView>(R.id.sure).setOnClickListener {
            cancelClickListener?.onClick(it)
            this.dismiss()
        }

        findViewById<TextView>(R.id.cancel).setOnClickListener {
            sureClickListener?.onClick(it)
            this.dismiss()
        }
    }
}
