/*
 * Central table of storage keys and fixed values shared across the app. Most keys are built by
 * prefix, which puts one fixed namespace in front of the key text. A few keys, the
 * shared-preference file and key names, and the two identification paths are plain literals used
 * exactly as written.
 */
package egnc.moh.base.config;

public class Constants {

    /**
     * Builds a namespaced key by concatenation, for example prefix("language") yields
     * "brunei_app_language". It runs during static initialisation, so each prefixed constant below
     * is fixed once the class loads.
     */
    private static final String prefix(String key){
        return "brunei_app_" + key;
    }

    /**
     * Evaluates to "brunei_app_app_cache": the repeated word comes from joining the prefix to a
     * key that itself starts with "app".
     */
    public static final String DATABASE = prefix("app_cache");

    public static final String WEB_LOAD_URL = prefix("web_load_url");//加载的url地址, 一般有标题
    public static final String WEB_OPTIONS = prefix("web_options");//下一页加载的url的一些配置项
    public static final String WEB_INJECT_SOURCE = prefix("web_inject_source");//注入js的source
    public static final String WEB_TITLE = prefix("web_title");//已知的标题
    public static final String FLUTTER_PAGE_URL = prefix("flutter_page_url");//flutter页面的url
    public static final String OLD_VERSION_SP_NAME = prefix("old_version_sp_name");//旧版本sp名称
    public static final String REQUEST_CODE = prefix("request_code");//请求值

    public static final String IS_FRAGMENT = prefix("is_fragment");//是否是fragment

    public static final String FLUTTER_PAGE_PARAMS = prefix("flutter_page_params");//flutter页面的参数
    public static final String USER_TOKEN = prefix("user_token");//保存token
    public static final String KEY_FUNC_GUIDE_VERSION = prefix("key_func_guide_version");//功能指引版本
    public static final String KEY_IS_HIDE_PHARMACY = prefix("key_is_hide_pharmacy");//是否去掉药店那一项
    public static final String LANGUAGE = prefix("language");   //多语言
    public static final String KEY_CONFIG_STRING_MD5 = prefix("key_config_string_md5");//语言配置md5
    public static final String KEY_CONFIG_RES_VERSION = prefix("key_config_res_version");//resource版本
    public static final String KEY_CONFIG_APP_VERSION = prefix("key_config_app_version");//app版本
    public static final String KEY_CONFIG_PARAMS_MD5 = prefix("key_config_params_md5");//本地服务配置参数md5
    public static final String PREV_MOBILE = prefix("key_prev_mobile");//上一次登录号码
    public static final String PREV_REGION_CODE = prefix("key_prev_region_code");//上一次登录区号
    public static final String LAST_LOGIN_TYPE = prefix("last_login_type");//上一次登录方式

    public static final String KEY_CONFIG_BR = prefix("key_config_br");
    public static final String KEY_CONFIG_FIRST_INSTALL_FLAG = prefix("key_config_first_install_flag");//是否第一次安装
    public static final String KEY_ALIAS = prefix("key_alias");//key alias

    /**
     * Unlike the keys around it, this value does not go through prefix, so it is used exactly as
     * written.
     */
    public static final String PUBLIC_KEY = "MFwwDQYJKoZIhvcNAQEBBQADSwAwSAJBAOHyzVUN1Jh3x+7mgCdQDdniWcg0NE2YBS4NTU5Fve5XFAQTA4SvaXF7Wd4fpUp5vHNv9xISOQa1/VSN5+XIk58CAwEAAQ==";
    public static final String KEY_CONFIG_ME = prefix("key_config_me");//tab me icon
    public static final String KEY_ALREADY_OPEN = prefix("key_already_open");//首页首次进入标记
    public static final String KEY_TRACE_ID = prefix("key_trace_id");
    /**
     * Case is kept inside prefix, so this yields "brunei_app_KEY_HEALTH_CONNECT_INFO_RESULT";
     * lookups must match that exact casing. The same holds for the other upper-case health keys
     * down to KEY_HEALTH_CONNECT_METHOD.
     */
    public static final String KEY_HEALTH_CONNECT_INFO_RESULT = prefix("KEY_HEALTH_CONNECT_INFO_RESULT");//HealthConnect结果
    public static final String KEY_HEALTH_CONNECT_NEGATIVE_RESULT = prefix("KEY_HEALTH_CONNECT_NEGATIVE_RESULT");//HealthConnect否定结果
    public static final String KEY_HEALTH_CONNECT_TOTAL_RESULT = prefix("KEY_HEALTH_CONNECT_TOTAL_RESULT");//HealthConnect总结果
    public static final String KEY_HEALTH_CONNECT_REQUEST_TIMES = prefix("KEY_HEALTH_CONNECT_REQUEST_TIMES");//HealthConnect请求次数
    public static final String KEY_CALL_HEALTH_CONNECT_METHOD = prefix("KEY_CALL_HEALTH_CONNECT_METHOD");//call method
    public static final String KEY_HEALTH_CONNECT_EVENT_NAME = prefix("KEY_HEALTH_CONNECT_EVENT_NAME");//保存触发健康数据eventName
    public static final String KEY_HEALTH_CONNECT_METHOD = prefix("KEY_HEALTH_CONNECT_METHOD");
    /**
     * These two keys skip prefix, so their stored names carry no namespace, and the first one's
     * text differs from its constant name.
     */
    public static final String KEY_IS_JUMP_BIO_IN_ME = "key_jump_bio_in_pwd_policy";
    public static final String KEY_RESTART_APP = "KEY_RESTART_APP";

    //sp
    public static final String SP_FILE_NAME_URL_CONFIG = "sp_url_config";
    /**
     * From here down the file names and keys are plain literals without the prefix namespace.
     */
    public static final String SP_FILE_NAME_CONFIG_COMMON = "sp_config_common";
    public static final String SP_KEY_NEWBORN_REAUTH_URL = "newborn_reauth_url";
    public static final String SP_KEY_BID_AUTH_SUCCESS_URL = "bid_auth_success_url";
    public static final String SP_KEY_DID_AUTH_SUCCESS_URL = "did_auth_success_url";
    public static final String SP_KEY_NAM_AUTH_SUCCESS_URL = "nam_auth_success_url";
    public static final String SP_KEY_BID_AUTH_FAILED_URL = "bid_auth_failed_url";
    public static final String SP_KEY_DID_AUTH_FAILED_URL = "did_auth_failed_url";
    public static final String SP_KEY_NAM_AUTH_FAILED_URL = "nam_auth_failed_url";
    public static final String SP_KEY_CONFIG_HC_PERMISSION_DENY_TIMES = "sp_key_common_hc_permission_deny_times";

    /**
     * Path and query only, with no scheme or host; the two differ only in the type query value.
     */
    public static final String E_Darussalam_Success = "/covid19/identification.html?type=success";
    public static final String E_Darussalam_Failure = "/covid19/identification.html?type=fail";
    public static final String OBDETIA_H5 = "obdetia_h5";
}
