package egnc.moh.base.web.manager.switchMember.services

import egnc.moh.base.model.BaseBean
import retrofit2.Call
import retrofit2.http.Body
import retrofit2.http.POST

/**
 * 切换成员 服务
 */
interface SkipBiometricService {

    /**
     * 设置跳过生物密码
     */
    @POST("/api/wlapp-user/user/enable-skip-pwd")
    fun fetchSkipBiometric(@Body params: Map<String, @JvmSuppressWildcards Any>) : Call<BaseBean<Any?>>

    /**
     *取消 设置跳过生物密码
     */
    @POST("/api/wlapp-user/user/cancel-skip-pwd")
    fun fetchCancelSkipBiometric(@Body params: Map<String, @JvmSuppressWildcards Any>) : Call<BaseBean<Any?>>


}
