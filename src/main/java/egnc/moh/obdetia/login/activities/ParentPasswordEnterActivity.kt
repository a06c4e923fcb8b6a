/*
 * Parent password step of the newborn flow, built on PasswordEnterActivity with parent wording and
 * analytics names. A successful check, or a true New_Forgot_password event, leads to
 * onCheckResult. That method posts true on NewbornParentVerifyActivity.PARENT_VERIFY_BUS so the
 * verification finishes there.
 */
package egnc.moh.obdetia.login.activities

import com.blankj.utilcode.util.ActivityUtils
import com.welvolor.log.EvydLog
import com.jeremyliao.liveeventbus.LiveEventBus
import egnc.moh.base.compat.ResourceManager
import egnc.moh.obdetia.nativeLib.R

class ParentPasswordEnterActivity : PasswordEnterActivity() {

    override fun initData() {
        super.initData()
        realPageName = "verify_account_parent"
        moduleId = "Add member"
    }

    override fun initView() {
        super.initView()
        tv_prompt.text = ResourceManager.getString(this, R.string.verify_parent_password_tips)
        tv_forgot_pwd.text = ResourceManager.getString(this, R.string.verify_parent_password_forgot)
    }

    override fun title(): String {
        return ResourceManager.getString(this, R.string.verify_parent_password_nav_title)
    }

    override fun setListener() {
        super.setListener()
        newResetPwd()
    }

    /**
     * With false, finishToActivity keeps this activity open. NewbornParentVerifyActivity closes it
     * later, when it finishes the activities above itself once its flow completes.
     */
    override fun onCheckResult() {
        EvydLog.d("PasswordEnterActivity_LOG", "onCheckResult, finish to self, and send PARENT_VERIFY_BUS out")
        ActivityUtils.finishToActivity(this, false)
        LiveEventBus.get<Any>(NewbornParentVerifyActivity.PARENT_VERIFY_BUS).post(true)
    }

    /**
     * A true New_Forgot_password message after a password reset is treated the same as a passed
     * password check.
     */
    private fun newResetPwd() {
        LiveEventBus.get("New_Forgot_password", Boolean::class.java).observe(this) {
            EvydLog.d("PasswordEnterActivity_LOG", "收到New_Forgot_password消息，结果为$it")
            if (it!!) {
                onCheckResult()
            }
        }
    }

    /**
     * Overridden to log only, so no re-auth completion observer is registered on this page.
     */
    override fun registerReAuthCompleteObserver() {
        EvydLog.d("PasswordEnterActivity_LOG", "registerReAuthCompleteObserver, do-nothing")
    }

    override fun uploadForgotEvent() {
        uploadClickEvent("forgot password", null)
    }

    /**
     * The parameters are dropped; the confirm click is always reported as next.
     */
    override fun uploadConfirmEvent(param: Map<String, Any?>) {
        uploadClickEvent("next", null)
    }
}
