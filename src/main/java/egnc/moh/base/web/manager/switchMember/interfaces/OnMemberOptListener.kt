/*
 * Callbacks for member actions: switching via a CheckPwdModel, submitting an entered password
 * string, onForgot, and cancelling.
 */
package egnc.moh.base.web.manager.switchMember.interfaces

import egnc.moh.base.web.manager.switchMember.bean.CheckPwdModel

/**
 * @description 成员相关操作的回调
 */
interface OnMemberOptListener {

    fun onSwitchMember(checkMember: CheckPwdModel)

    fun onNext(pwd: String)

    fun onForgot()

    fun onCancel()
}
