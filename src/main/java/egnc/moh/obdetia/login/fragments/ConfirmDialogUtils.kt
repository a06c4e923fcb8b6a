/*
 * Shows one confirmation dialog under the fragment tag "auth". A null or empty message falls back
 * to a string resource. If a fragment already holds that tag, no new dialog is built: that
 * fragment is removed at once and, if it is a DialogFragment, shown again.
 */
package egnc.moh.obdetia.login.fragments

import android.text.TextUtils
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.fragment.app.FragmentManager
import egnc.moh.base.compat.ResourceManager
import egnc.moh.obdetia.nativeLib.R
import egnc.moh.obdetia.view.DialogConfirm

class ConfirmDialogUtils {

    companion object {
        fun showDialog(message:String?,manager:FragmentManager,activity: FragmentActivity) {
            val dialogFragment = manager.findFragmentByTag("auth")

            if (dialogFragment == null) {
                val dialogConfirm = DialogConfirm(
                  content  = if (TextUtils.isEmpty(message)) ResourceManager.getString(activity, R.string.auth_propmt) else message!!
                )
                dialogConfirm?.show(manager, "auth")
            }
            else {
                if (dialogFragment.isAdded) {
                    val transaction = manager.beginTransaction()
                    transaction.remove(dialogFragment)
                    // Removing the fragment synchronously first lets show add the same instance
                    // again under the tag.
                    transaction.commitNowAllowingStateLoss()
                }
                if (dialogFragment is DialogFragment) {
                    dialogFragment.show(manager, "auth")
                }
            }
        }
    }
}
