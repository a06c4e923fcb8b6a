/*
 * Reports the outcome of a password check through separate success and failure callbacks.
 */
package egnc.moh.base.web.manager.switchMember.interfaces

/**
 * @description 输入密码的结果回调
 */
interface OnCheckPwdResultListener {

    fun onSuccess()

    fun onFail()
}
