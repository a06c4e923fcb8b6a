/*
 * Asks the view model whether a login identity may go on to a password check and routes the
 * answer. checkPwd calls onStart, then observes the result of needPwdCheck under owner; when a
 * result arrives it calls onComplete first, then runs nextAction if the status is "active". For
 * any other status it passes the server message to handleTips, which shows it either as a short
 * toast or as a confirm dialog, chosen by isToast.
 */
package egnc.moh.obdetia.login

import androidx.fragment.app.FragmentActivity
import androidx.fragment.app.FragmentManager
import androidx.lifecycle.LifecycleOwner
import com.welvolor.toast.EvydToast
import egnc.moh.base.account.model.Model
import egnc.moh.base.model.BaseBean
import egnc.moh.base.model.SimpleObserverFactory
import egnc.moh.obdetia.login.fragments.ConfirmDialogUtils
import egnc.moh.obdetia.login.vm.LoginViewModel

object CheckPwdUtils {

    fun checkPwd(loginViewModel: LoginViewModel, activity: FragmentActivity, fragmentManager: FragmentManager, owner: LifecycleOwner, regionCode: String? = null, mobile: String? = null, memberId: String? = null,
                 isToast: Boolean = false,
                 onStart: () -> Unit,
                 onComplete: () -> Unit,
                 nextAction: () -> Unit) {
        // Null values stay in the map, so a caller can pass only the identifier it has, for
        // example just memberId, and the other two keys map to null.
        val params = mapOf("regionCode" to regionCode, "mobile" to mobile, "memberId" to memberId)
        onStart.invoke()
        // If needPwdCheck returns null, nothing is observed and onComplete is never called.
        loginViewModel.needPwdCheck(params)?.observe(
            owner, SimpleObserverFactory.wrap { bean: BaseBean<out Model.CheckUser?>? ->
                onComplete.invoke()
                // onComplete has already run, so a missing body or data ends loading and does
                // nothing else.
                val result = bean?.data ?: return@wrap
                // Only "active" runs nextAction; "not_found", "need_certificate" and any unknown
                // status all end in handleTips.
                when (result.status) {
                    "active" -> {
                        nextAction.invoke()
                    }
                    "not_found", "need_certificate" -> {
                        handleTips(isToast, result, fragmentManager, activity)
                    }
                    else -> {
                        handleTips(isToast, result, fragmentManager, activity)
                    }
                }
            })
    }

    private fun handleTips(
        isToast: Boolean,
        result: Model.CheckUser,
        fragmentManager: FragmentManager,
        activity: FragmentActivity
    ) {
        // isToast true shows the message with no action to take; false opens the
        // ConfirmDialogUtils dialog with the same message.
        if (isToast) {
            //不显示按钮，只提示文案
            EvydToast.showShort(result.message)
        } else {
            //显示按钮
            ConfirmDialogUtils.showDialog(result.message, fragmentManager, activity)
        }
    }
}
