/*
 * A FrameLayout holding a help-center button whose text comes from ResourceManager and whose
 * default click handler is HelpCenterClickListener. The three constructors repeat the same steps,
 * after which refreshContent shows or hides the whole view based on a config flag and the login
 * state. onLanguageChanged reloads the button text, and setOnClickListener is routed to the button
 * instead of the frame.
 */
package egnc.moh.obdetia.view

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.Button
import android.widget.FrameLayout
import egnc.moh.base.account.AccountManager
import egnc.moh.base.compat.ResourceManager
import egnc.moh.obdetia.compone.HelpCenterClickListener
import egnc.moh.obdetia.nativeLib.R
import java.util.Locale

class HelpCenterView :  FrameLayout {

    private lateinit var helpCenter: Button

    constructor(context: Context) : super(context) {
        // With this view as root, inflate attaches the layout and returns this view itself, so
        // refreshContent below acts on the whole HelpCenterView.
        val inflate = inflate(getContext(), R.layout.layout_help_center, this)
        helpCenter = inflate.findViewById(R.id.btn_help_center)
        helpCenter.text = ResourceManager.getString(context,R.string.help_center)
        helpCenter.setOnClickListener (HelpCenterClickListener())
        refreshContent(inflate)
    }
    constructor(context: Context, attributes: AttributeSet) : super(context, attributes) {
        val inflate = inflate(getContext(), R.layout.layout_help_center, this)
        helpCenter = inflate.findViewById(R.id.btn_help_center)
        helpCenter.text = ResourceManager.getString(context,R.string.help_center)
        helpCenter.setOnClickListener (HelpCenterClickListener())
        refreshContent(inflate)
    }

    constructor(context: Context, attributes: AttributeSet, defStyleAttr: Int) : super(context, attributes, defStyleAttr) {
        val inflate = inflate(getContext(), R.layout.layout_help_center, this)
        helpCenter = inflate.findViewById(R.id.btn_help_center)
        helpCenter.text = ResourceManager.getString(context,R.string.help_center)
        helpCenter.setOnClickListener (HelpCenterClickListener())
        refreshContent(inflate)
    }

    override fun setOnClickListener(l: OnClickListener?) {
        // A listener set here replaces HelpCenterClickListener on the button.
        helpCenter.setOnClickListener (l)
    }

    fun onLanguageChanged() {
        helpCenter.text = ResourceManager.getString(context,R.string.help_center)
    }

    companion object {
        fun refreshContent(inflate: View){
            //show_help_center
            val config: String = ResourceManager.getConfigByKey("show_help_center",true)
            // The view is shown only when the flag is not "false" in any letter case and no user
            // is logged in. For example, "FALSE" hides it, "true" with a logged-out user shows it,
            // and "true" after login hides it.
            if ("false" != config.lowercase(Locale.ROOT) && !AccountManager.getInstance().isLogin)  {
                inflate.isEnabled = true
                inflate.visibility = View.VISIBLE
            } else {
                inflate.isEnabled = false
                // INVISIBLE is used rather than GONE, so the view keeps its space in the layout.
                inflate.visibility = View.INVISIBLE
            }
        }
    }

}
