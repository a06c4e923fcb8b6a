/*
 * Acts on a login response by its loginStatus. "SUCCESS" stores the login type and user data, tags
 * crash reports with the user id and goes home; "GO_CERTIFY" routes to the authentication entry;
 * "NOT_LASTDEVICE" routes to account confirmation. Any other or null status falls through to a
 * toast of errorMsg, if there is one.
 */
package egnc.moh.obdetia.login

import android.os.Parcelable
import com.alibaba.android.arouter.launcher.ARouter
import com.welvolor.toast.EvydToast
import egnc.moh.base.account.AccountManager
import egnc.moh.base.account.model.Model
import egnc.moh.obdetia.nativeLib.CrashlyticsWrapper

class SignUpHandler {

    companion object {

        /**
         * 根据返回情况跳转到不同页面
         */
        @JvmStatic
        fun handleStatus(data: Model.UserData, scene:Int = -1, loginType: String = "pwd"): Boolean {
            data.loginStatus?.let {
                when (it) {
                    "SUCCESS" -> {
                        AccountManager.getInstance().saveLastLoginType(loginType)
                        AccountManager.getInstance().updateUserData(data)
                        val userInfo = AccountManager.getInstance().currentUser

                        // The id is set only when it is present and non-empty, which is what makes
                        // the !! below hold.
                        if (userInfo != null && userInfo.userId?.isNotEmpty() == true) {
                            CrashlyticsWrapper.setUserId(userInfo.userId!!)
                        }

                        AccountManager.goHome(saveAccount = true, needToBiometricRecognize = true)
                        return true
                    }
                    "GO_CERTIFY" -> {
                        // The scene code is forwarded as given (-1 by default), and a missing
                        // memberId is sent as an empty string.
                        ARouter.getInstance()
                            .build("/main/obdetiaAuthenticationEntry")
                            .withInt("key_scene_code", scene)
                            .withString("memberId", data.userInfo?.memberId ?: "")
                            .navigation()
                        return true

                    }

                    "NOT_LASTDEVICE" -> {
                        ARouter.getInstance()
                            .build("/main/account_confirm")
                            .withParcelable("data",data.userInfo as Parcelable?)
                            .navigation()
                        return true
                    }
                }
            }

            data.errorMsg?.run {
                EvydToast.showShort(this)
            }

            // The result is true on every path, including unknown statuses and a null loginStatus.
            return true

        }
    }
}
