/*
 * Fills the tv_content TextView of a SimpleDialog's inflated custom view with the given content;
 * null shows empty text.
 */
package egnc.moh.obdetia.nativeLib.activities

import android.view.View
import android.widget.TextView
import egnc.moh.obdetia.nativeLib.R
import egnc.moh.obdetia.nativeLib.view.SimpleDialog

class ContentInflateListener : SimpleDialog.OnCustomViewInflateListener {
    override fun onCustomViewInflated(v: View, content: String?) {
        v.findViewById<TextView>(R.id.tv_content).text = content
    }
}
