/*
 * Reports a member switch: onResult carries the resulting MemberBean, and onFail carries nothing.
 */
package egnc.moh.base.web.manager.switchMember.interfaces

import egnc.moh.base.web.manager.switchMember.bean.MemberBean

/**
 * @description 切换成员时的回调
 */
interface OnSwitchMemberResultListener {

    fun onResult(memberBean: MemberBean)

    fun onFail()
}
