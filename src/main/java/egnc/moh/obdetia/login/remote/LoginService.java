/*
 * Declares the Retrofit endpoints for the login, sign-up and member-check flows against the
 * wlapp-user API. POST methods send the caller's map as the JSON-style request body. GET methods
 * put memberId or token into the query string. Most methods return LiveData, which Retrofit can
 * only produce if a LiveData call adapter is registered on the client that creates this interface.
 * login2 calls the same login URL as login but returns a Call, which the caller must execute or
 * enqueue itself.
 */
package egnc.moh.obdetia.login.remote;

import androidx.lifecycle.LiveData;

import egnc.moh.base.account.model.Model;
import egnc.moh.base.model.BaseBean;
import egnc.moh.obdetia.nativeLib.model.HighestLevel;
import egnc.moh.obdetia.nativeLib.model.MemberInfo;

import java.util.Map;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.Header;
import retrofit2.http.POST;
import retrofit2.http.Query;

/**
 * sendCode carries its captcha verification value in the X-Captcha-Validate header rather than the
 * body. login_for_reset_pwd returns the same UserData type as a normal login. The service decides
 * which keys each body map must contain; nothing here checks or fills them.
 */
public interface LoginService {
    //发送验证码
    @POST("/api/wlapp-user/auth/send_vcode")
    LiveData<BaseBean<String>> sendCode(@Body Map<String, Object> params, @Header("X-Captcha-Validate") String captchaVerifyParam);

    //需要密码校验
    @POST("/api/wlapp-user/auth/get_user_status")
    LiveData<BaseBean<Model.CheckUser>> needPwdCheck(@Body Map<String, Object> params);

    /**
     * 登录接口
     */
    @POST("/api/wlapp-user/auth/login")
    LiveData<BaseBean<Model.UserData>> login(@Body Map<String, Object> params);

    /**
     * 登录接口
     */
    @POST("/api/wlapp-user/auth/login")
    Call<BaseBean<Model.UserData>> login2(@Body Map<String, Object> params);

    /**
     * 登录接口（重置密码使用）
     */
    @POST("/api/wlapp-user/auth/login_for_reset_pwd")
    LiveData<BaseBean<Model.UserData>> verifyLogin(@Body Map<String, Object> params);


    //注册
    @POST("/api/wlapp-user/auth/sign_up")
    LiveData<BaseBean<Model.UserData>> signUp(@Body Map<String, Object> params);

    //檢查實名制
    @POST("/api/wlapp-user/member/id-check-and-update")
    LiveData<BaseBean<Boolean>> checkIdAndUpdate(@Body Map<String, Object> params);

    //检查用户ic
    @POST("/api/wlapp-user/auth/get_exist_identity")
    LiveData<BaseBean<Model.CheckUserIdData>> checkId(@Body Map<String, Object> params);

    //檢查用戶是否存在
    @POST("/api/wlapp-user/member/id_number_status")
    LiveData<BaseBean<Model.CheckMemberData>> checkMember(@Body Map<String, Object> params);

    //查询当前登录用户最高学校
    @GET("/api/wlapp-user/member/highest_level_id")
    LiveData<BaseBean<HighestLevel>> highestLevel(@Query("memberId") String memberId);

    //获取新生兒父母數據
    @POST("/api/wlapp-user/member/newborn/parent/info")
    LiveData<BaseBean<Model.CheckParentData>> checkParent(@Body Map<String, Object> params);

    //检查并保存用户
    @POST("/api/wlapp-user/member/save")
    LiveData<BaseBean<Map<String, Object>>> saveMember(@Body Map<String, Object> params);

    //检查密码是否存在
    @POST("/api/wlapp-user/member/pwd")
    LiveData<BaseBean<Boolean>> checkMemberPwd(@Body Map<String, Object> params);

    //同步用户的生物密码是否开启 ,true:开启
    @POST("/api/wlapp-user/auth/biometric_setting")
    LiveData<BaseBean<Boolean>> syncBiometricSetting(@Body Map<String, Object> params);

    /**
     * 判断token状态
     */
    @GET("/api/wlapp-user/auth/get_token_state")
    LiveData<BaseBean<Model.LogoutReason>> getTokenState(@Query("token") String token);

    /**
     * 查看用户号码是否被其他人绑定
     */
    @POST("/api/wlapp-user/auth/get_mobile_state")
    LiveData<BaseBean<Model.MobileCheckData>> getMobileState(@Body Map<String, Object> params);

    /**
     * 查询 会员基本信息
     */
    @GET("/api/wlapp-user/auth/member_info")
    LiveData<BaseBean<MemberInfo>> getMemberInfo(@Query("memberId") String memberId);
}
