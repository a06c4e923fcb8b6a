/*
 * Shows a confirmation dialog with a title, a message, cancel and confirm buttons, and an optional
 * close control. Callers set the texts and listeners through config or the public fields before
 * the dialog is first shown, because onCreate copies them into the views only once. Every button
 * runs its listener, if one is set, and then dismisses the dialog. Back presses and outside taps
 * are disabled, so within this class only those buttons close it. The content container is
 * stretched to the full screen size, and the button row is padded to sit above the navigation bar.
 */
package com.welvolor.core.mobile.android.health.newtrack

import android.app.Dialog
import android.content.Context
import android.graphics.Color
import android.os.Build
import android.os.Bundle
import android.view.View
import android.widget.TextView
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import com.welvolor.core.mobile.android.health.R

class NewTrackDialog @JvmOverloads constructor(context: Context, themeResId: Int = R.style.track_dialog_theme) :
    Dialog(context, themeResId) {
    lateinit var titleView: TextView
    lateinit var messageView: TextView
    lateinit var cancelView: TextView
    lateinit var sureView: TextView
    var title = ""
    var msg = ""
    var cancel = ""
    var sure = ""
    var sureClickListener: View.OnClickListener? = null
    var cancelClickListener: View.OnClickListener? = null
    var closeClickListner: View.OnClickListener? = null
    var hideCancel: Boolean = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val width: Int = context.resources.displayMetrics.widthPixels
        setContentView(R.layout.dialog_track)

        // keep the buttons above the navigation bar
        val controlButtons: View = findViewById(R.id.btns)
        // The bottom padding follows the navigation bar height, so 48 px of bar gives 48 px of
        // padding. The insets are returned unconsumed, so other views still receive them.
        ViewCompat.setOnApplyWindowInsetsListener(controlButtons) { v, windowInsetsCompat ->
            val insets = windowInsetsCompat.getInsets(WindowInsetsCompat.Type.navigationBars())
            v.setPadding(0, 0, 0, insets.bottom)
            windowInsetsCompat
        }
        configActivityTransparent()

        titleView = findViewById(R.id.title)
        messageView = findViewById(R.id.message)
        cancelView = findViewById(R.id.cancel)
        sureView = findViewById(R.id.sure)
        // This is read only here, so hideCancel must be set before show.
        if (hideCancel) {
            cancelView.visibility = View.GONE
        }

        titleView.text = title
        messageView.text = msg
        cancelView.text = cancel
        sureView.text = sure

        sureView.setOnClickListener {
            sureClickListener?.onClick(it)
            dismiss()
        }
        cancelView.setOnClickListener {
            cancelClickListener?.onClick(it)
            dismiss()
        }

        // Uses the screen size read before setContentView, so the container covers the whole
        // window.
        findViewById<View>(R.id.dialog_container)?.run {
            layoutParams?.width = width
            layoutParams?.height = context.resources.displayMetrics.heightPixels
            requestLayout()
        }

        findViewById<View>(R.id.close)?.setOnClickListener {
            closeClickListner?.onClick(it)
            dismiss()
        }

        setCancelable(false)
        setCanceledOnTouchOutside(false)
    }

    fun config(
        title: String, msg: String, cancel: String, sure: String,
        cancelClickListener: View.OnClickListener?, sureClickListener: View.OnClickListener?
    ): NewTrackDialog {
        this.title = title
        this.msg = msg
        this.cancel = cancel
        this.sure = sure
        this.cancelClickListener = cancelClickListener
        this.sureClickListener = sureClickListener
        return this
    }

    fun configActivityTransparent() {
        window?.run {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                this.navigationBarColor = Color.WHITE
            }
        }
    }
}
