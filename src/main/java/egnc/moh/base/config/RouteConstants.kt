/*
 * Holds page route paths as constants; most carry LogReportNames listing one or more analytics
 * names for that page, and the rest have none. The getReportId overloads map a route string or a
 * reflected Field to one of those names, with valueIndex choosing among several and 0 meaning the
 * first. The route lookup scans the fields of this object by reflection. The other overloads
 * either inspect a given field directly or pass index 0. Every lookup returns null rather than
 * throwing when no name is found.
 */
package egnc.moh.base.config

import java.lang.reflect.Field

/**
 * Activity 路由
 */
object RouteConstants {

    /**
     * 我接受
     */
    @LogReportNames(values = ["Welcome"])
    const val PAGE_PRIVACY_USER = "/main/privacy_user"

    /**
     * 用户协议
     */
    @LogReportNames(values = ["web"])
    const val PAGE_BASE_WEB = "/base/web"

    /**
     * 男女选择
     */
    @LogReportNames(values = ["app-ucenter-information"])
    const val PAGE_INFORMATION = "/main/information"

    /**
     * 选择国家
     */
    @LogReportNames(values = ["app-ucenter-Country Code", "app-ucenter-Country Region"])
    const val PAGE_COUNTRY_CODE = "/main/country_code"

    /**
     * OCR识别
     */
    @LogReportNames(values = ["app-ucenter-OCR Recogition"])
    const val PAGE_OCR_RECOGNITION = "/main/ocr_recognition"


    /**
     * OCR识别
     */
    @LogReportNames(values = ["IC BC ocr change to passport"])
    const val PAGE_AUTH_PASSPORT = "/main/page_auth_passport"

    /**
     * 账户确认
     */
    @LogReportNames(values = ["app-ucenter-ID Verification"])
    const val PAGE_ACCOUNT_CONFIRM = "/main/account_confirm"

    /**
     * 认证入口
     */
    @LogReportNames(values = ["app-ucenter-Authentication"])
    const val PAGE_AUTH_ENTRY = "/main/obdetiaAuthenticationEntry"

    /**
     * 主账户认证
     */
    @LogReportNames(values = ["app-ucenter-login1"])
    const val PAGE_PRIMARY_ACCOUNT_AUTH = "/main/authentication_primary_account"

    /**
     * 注册入口
     */
    @LogReportNames(values = ["app-ucenter-ID Verfication2"])
    const val PAGE_REGISTER_ENTRY = "/main/register_entry"

    /**
     * 用户补全信息
     */
    const val PAGE_COMPLETE_INFO = "/main/page_complete_info"

    /**
     * 人脸识别
     */
    @LogReportNames(values = ["app-ucenter-faceid"])
    const val PAGE_BIOMETRIC_RECOGNIZE = "/main/biometric_recognize"

    /**
     * NAM认证失败
     */
    const val PAGE_NAM_FAIL = "/main/auth_nam_fail"

    /**
     * 系统认证中途页面
     */
    const val PAGE_SYSTEM_AUTH = "/main/page_system_auth"

    /**
     * 检测生物信息
     */
    const val PAGE_INSPECT_BIOMETRIC = "/main/page_inspect_biometric"

    /**
     * 儿童认证 首页
     */
    @LogReportNames(values = ["ID Verification"])
    const val PAGE_ADD_MEMBER = "/main/add_member"

    /**
     * 拍摄
     */
    const val PAGE_CAMERA = "/main/camera"

    /**
     * 儿童认证 OCR识别结果 校验信息
     */
    @LogReportNames(values = ["Authenticate ID page for OCR"])
    const val PAGE_RESET_PWD_AUTH = "/main/reset_pwd_auth"

    /**
     * 儿童认证 登录
     */
    @LogReportNames(values = ["Authenticate ID page native"])
    const val PAGE_CHECK_MEMBER = "/main/page_check_member"

    /**
     * 儿童密码重置
     */
    const val PAGE_NEWBORN_PARENT_VERIFY = "/main/newborn/parent/verify"

    /**
     * 账户验证
     */
    @LogReportNames(values = ["app-ucenter-Verify Account", "app-ucenter-login2"])
    const val PAGE_PASSWORD_ENTER = "/main/password_enter"

    /**
     * 儿童额外密码 验证
     */
    @LogReportNames(values = ["verify account - parent"])
    const val PAGE_PARENT_PASSWORD_ENTER = "/main/parent_password_enter"

    /**
     * @deprecated this page not used
     *
     * 版本选择
     */
    @Deprecated("this page not used")
    const val PAGE_SELECT_VERSION="/main/page_select_version"

    /**
     * 充值中心
     */
    @LogReportNames(values = ["cordova"])
    const val PAGE_CORDOVA_MAIN = "/main/cordova/home"

    /**
     * 邮件验证
     */
    @LogReportNames(values = ["app-ucenter-pwd-reset-email-otp"])
    const val PAGE_EMAIL_RETRIEVAL = "/main/email_retrieval"

    /**
     * 邮件重置 获取验证码
     */
    @LogReportNames(values = ["app-ucenter-pwd-reset-email-verifiy otp"])
    const val PAGE_SEND_OTP = "/main/send_otp"

    /**
     * 密码规范
     */
    const val PAGE_PWD_POLICY = "/main/pwd_policy"

    /**
     * 找回密码
     */
    @LogReportNames(values = ["app-ucenter-pwd-Reset Password"])
    const val PAGE_RETRIEVE_PWD = "/main/retrieve_pwd"

    /**
     * 获取验证码 & 重置密码
     */
    @LogReportNames(values = ["app-ucenter-pwd-setting"])
    const val PAGE_RESET_PWD = "/main/reset_pwd"

    /**
     * 密码重置成功
     */
    const val PAGE_RESET_SUCCESS = "/main/reset_success"

    /**
     * 获取Android api日志名称
     * <p>
     * 此处获取的名称 供数据分析方使用，包括注册登录流程等等
     */
    fun getReportId(routeId: String, valueIndex: Int = 0): String? {
        // Scans every field declared on this object; fields without the annotation are skipped, so
        // a route such as PAGE_CAMERA yields null.
        val fields = this::class.java.declaredFields
        fields.forEach {
            if (it.isAnnotationPresent(LogReportNames::class.java)) {
                try {
                    // Const vals are read as static fields, so get(null) needs no instance; access
                    // is opened first so reading the value cannot fail on visibility.
                    it.isAccessible = true
                    val routeMark = it.get(null) as String
                    if (routeId == routeMark) {
                        // The first annotated field whose value equals routeId decides the result:
                        // ("/main/country_code", 1) gives "app-ucenter-Country Region". An index
                        // past the end, such as 2 there, throws into the empty catch, and the scan
                        // moves on to the next field.
                        return it.getAnnotation(LogReportNames::class.java)!!.values[valueIndex]
                    }
                } catch (e: Exception) {
                    /* no-op*/
                }
            }
        }
        // Reached when no annotated field matches routeId, or when the matching field has no name
        // at valueIndex.
        return null
    }

    /**
     * 获取Android api日志名称
     * <p>
     * 此处获取的名称 供数据分析方使用，包括注册登录流程等等
     */
    fun getReportId(field: Field, valueIndex: Int): String? {
        // Uses the given field directly without scanning, so any annotated Field works, even one
        // from another class.
        if (field.isAnnotationPresent(LogReportNames::class.java)) {
            try {
                // An index outside the values array throws and is swallowed, so the method returns
                // null.
                return field.getAnnotation(LogReportNames::class.java)!!.values[valueIndex]
            } catch (e: Exception) {
                /* no-op*/
            }
        }
        return null
    }

    /**
     * Index 0 picks the first listed name, e.g. "app-ucenter-Verify Account" for the
     * PAGE_PASSWORD_ENTER field.
     */
    fun getReportId(field: Field): String? {
        return getReportId(field, 0)
    }

    /**
     * 获取Android api日志名称
     * <p>
     * 此处获取的名称 供数据分析方使用，包括注册登录流程等等
     */
    fun getReportId(routeId: String): String? {
        // Same as the two-argument route lookup with index 0, returning the first analytics name
        // of the matching route.
        return getReportId(routeId, 0)
    }
}
