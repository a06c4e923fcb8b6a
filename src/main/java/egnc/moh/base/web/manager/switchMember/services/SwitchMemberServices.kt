package egnc.moh.base.web.manager.switchMember.services

import egnc.moh.base.model.BaseBean
import egnc.moh.base.web.manager.switchMember.bean.CheckPwdModel
import retrofit2.Call
import retrofit2.http.Body
import retrofit2.http.POST

/**
 * 切换成员 服务
 */
interface SwitchMemberServices {

    /**
     * 判断是否需要检验 登录密码
     */
    @POST("/api/wlapp-user/auth/need_pwd_check")
    fun needCheckPwd(@Body params: Map<String, @JvmSuppressWildcards Any>): Call<BaseBean<CheckPwdModel>>

    /**
     * 检查 是否 成功
     */
    @POST("/api/wlapp-user/auth/check_pwd")
    fun checkPwd(@Body params: Map<String, @JvmSuppressWildcards Any?>): Call<BaseBean<Any?>>

}
