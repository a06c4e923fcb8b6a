/*
 * Shows a full-screen, non-cancelable message dialog whose only way out is its OK button. The text
 * goes in through the companion invoke as a fragment argument, is read back in onCreate and is
 * shown in onViewCreated. Window setup is split between onCreateView (no title, no dim) and
 * onStart (full-screen size and a translucent backdrop).
 */
package egnc.moh.obdetia.view

import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.widget.Button
import android.widget.TextView
import androidx.appcompat.app.AppCompatDialogFragment
import egnc.moh.base.compat.ResourceManager
import egnc.moh.obdetia.nativeLib.R

class DialogConfirm : AppCompatDialogFragment() {

    private lateinit var content: String

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A missing argument, such as in a fragment built with the no-argument constructor instead
        // of invoke, leaves the text empty.
        content = arguments?.getString(CONTENT_KEY) ?: ""
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        dialog?.window?.requestFeature(Window.FEATURE_NO_TITLE)
        // Dimming is turned off because the translucent background set in onStart already darkens
        // the screen behind the dialog.
        dialog?.window?.setDimAmount(0f)
        return inflater.inflate(R.layout.dialog_confirm, container, false)
    }

    private lateinit var btn_dialog_auth_confirm: Button
    private lateinit var tv_content: TextView
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        btn_dialog_auth_confirm = view.findViewById(R.id.btn_dialog_auth_confirm)
        btn_dialog_auth_confirm.text = ResourceManager.getString(requireContext(),R.string.btn_ok)
        tv_content = view.findViewById(R.id.tv_content)
        btn_dialog_auth_confirm.setOnClickListener {
            dismiss()
        }
        isCancelable = false // 阻止点击弹框外部取消弹框，或者按手机后退键也能取消弹框
        tv_content.text = content
    }

    override fun onStart() {
        super.onStart()
        dialog?.window?.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        dialog?.window?.setBackgroundDrawable(
            ColorDrawable(Color.parseColor("#995D5567"))
        )
    }

    companion object {
        const val CONTENT_KEY = "content"
        /**
         * Keeping the text in arguments rather than a field lets it survive when the system
         * recreates the fragment.
         */
        operator fun invoke(content:String): DialogConfirm {
            val args = Bundle()
            args.putString(CONTENT_KEY, content)
            val fragment = DialogConfirm()
            fragment.arguments = args
            return fragment
        }
    }
}
