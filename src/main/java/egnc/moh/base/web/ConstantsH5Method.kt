/*
 * Holds the string keys used as action names for calls between H5 pages and the native side, with
 * one compile-time constant per action, grouped by feature. Because every entry is a const val,
 * its value is copied into each caller at compile time, so a changed value reaches other modules
 * only when they are rebuilt. Values mix snake_case and camelCase and often differ from the
 * constant names, so any matching string must equal the value exactly.
 */
package egnc.moh.base.web

object ConstantsH5Method {
    // region: hybrid
    const val PROXY_CORDOVA_SEND = "cordova_send_proxy"
    const val PROXY_CORDOVA_RECEIVE = "cordova_receive_proxy"
    // endregion

    const val USER_INFO = "user_info" //用户基本信息

    const val GO_CHECK_MEMBER = "go_check_member" //去申请成员页面统一adapter
    const val GO_COMPLETE_INFO = "go_complete_info" //去完善信息页面统一adapter

    const val SHOW_PRIVACY_POLICY = "show_privacy_policy" //h5修改路由Android打开隐私政策页面
    const val SHOW_TERMS_OF_USE = "show_terms_of_use" //h5修改路由Android打开使用条款页面

    const val GO_SYSTEM_SETTING = "go_system_setting" //跳转到系统设置页面
    const val CHECK_PERMISSIONS = "check_permissions" //检查权限状态
    const val CHECK_PUSH_NOTIFICATION_PERMISSION = "check_push_notification_permission" //检查推送通知权限
    const val REQUEST_PERMISSIONS = "request_permissions" //请求权限
    const val COPY_TEXT = "copy_text" //复制文字

    const val SHARE = "share" // 分享
    const val BRIGHTNESS = "brightness" // 页面亮度
    /**
     * The constant name says navigate, but the value sent is open_map_list.
     */
    const val OPEN_NAVIGATE_MAP = "open_map_list" // 唤起第三方地图导航

    /**
     * The values of the five page actions for open, close, title, right title and back all start
     * with page_web_.
     */
    const val PAGE_OPEN = "page_web_open" // 当前webvierw所在页面打开另一个页面

    const val GET_APP_TOKEN = "get_app_token" // 获取用户的Apptoken
    const val LOGOUT = "logout" // 登出应用程序

    const val PAGE_CLOSE = "page_web_close" // 关闭当前webview所在页面
    const val PAGE_TITLE = "page_web_title" // 设置webview所在活动的title,不包括右侧按钮
    const val PAGE_RIGHT_TITLE = "page_web_right_title" // 设置webview所在活动右侧按钮文案
    const val PAGE_BACK = "page_web_back"  // 当前webview所在页面返回当前webview前一条历史记录

    const val PAGE_FORGET_PASSWORD = "page_forget_password"  //跳转忘记密码
    const val PAGE_CHANGE_PASSWORD = "page_change_password"  //跳转修改密码
    const val PAGE_AUTH = "page_auth"  //标识当前H5页面需要用户完成三方身份校验
    /**
     * The value is modify_user_info, with a singular user, unlike the plural constant name.
     */
    const val MODIFY_USERS_INFO = "modify_user_info" //更新当前用户的用户信息
    const val MODIFY_USERS_RECORD_PHONE = "modify_users_record_phone" //判读待输入的手机号和用户之前填写的手机号进行对比

    const val SAVE_KEY_VALUE = "save_key_with_value" // 存储键值对
    const val GET_VALUE_BY_KEY = "get_value_by_key" // 获取键对应的值

    /**
     * Unlike most keys, this value is camelCase, so a snake_case spelling will not match.
     */
    const val TRTCBRIDGE = "trtcBridge" // TRTC腾讯云会议

    const val PAGE_ADD_MEMBER = "add_member" //打开新增成员页面

    const val BADGE_BRIDGE = "badge"  //角标

    /**
     * KEY_STATUS_BAR_HEIGHT and STATUS_BAR_HEIGHT hold the same string, so their values cannot
     * tell them apart.
     */
    const val KEY_STATUS_BAR_HEIGHT = "status_bar_height"
    const val KEY_NAVIGATOR_BAR_HEIGHT = "navigator_bar_height"
    const val STATUS_BAR_HEIGHT = "status_bar_height"
    const val NAVIGATOR_BAR_COLOR = "navigator_bar_color"

    //扫码
    const val BARCODE_SCANNER = "barcode_scanner" //扫一扫
    const val REQUEST_LOCATION = "request_location_data"//获取位置信息
    /**
     * These two values are camelCase, while the scanner and location keys next to them are
     * snake_case.
     */
    const val TAKE_PICTURE = "takePicture"//拍照
    const val SAVE_IMAGE_TO_LIB = "saveImageToLib"  //保存拍摄的照片

    const val VIDEO_EDITOR = "video_editor"  //打开视频编辑器

    const val HEALTH_REQUEST_PERMISSION = "health_request_permission" //打开通过健康检索界面
    const val HEALTH_START = "health_start" //开始检测
    const val HEALTH_STOP = "health_stop" //结束检测
    const val HEALTH_CALORY_START = "health_calory_start" //开始卡路里监听
    const val HEALTH_CALORY_STOP = "health_calory_stop" //结束卡路里监听

    /**
     * GET_DEVICE_INFO (getDeviceInfo) and DEVICE_INFO (device_info) are separate keys with
     * different spellings.
     */
    const val GET_DEVICE_INFO = "getDeviceInfo" // 获取当前的识别
    const val NATIVE_COUNTRY_CODE = "page_country_code" //返回国家电话地址code，如 CN
    const val NATIVE_COUNTRY_REGION = "page_country_region"

    /**
     * Password and biometric keys join lowercase parts to a camelCase word, as in
     * get_pwdAuth_status, and must be written exactly that way.
     */
    const val GET_PWD_AUTH_STATUS = "get_pwdAuth_status" //获取通过密码身份验证的状态
    const val SET_PWD_AUTH_STATUS = "set_pwdAuth_status" //设置密码身份验证结果

    const val SHARE_APP_INSTALLED = "share_app_installed" //检测当前第三方应用是否安装

    const val GET_LOCALAUTH_USABLE_STATUS = "get_localAuth_usable_status" //app是否能支持生物识别相关校验
    const val GET_LOCALAUTH_STATUS = "get_localAuth_status" //获取当前生物识别校验结果
    const val SET_LOCALAUTH_STATUS = "set_localAuth_status" //设置当前生物识别校验结果
    const val REQUEST_SYSTEM_LOCALAUTH = "request_system_localAuth" //请求系统生物识别校验
    const val FORCE_CANCEL_SYSTEM_AUTH = "force_cancel_system_auth" //取消系统生物识别校验
    const val REQUEST_LOCALAUTH = "request_localAuth"  //请求自定义生物识别校验

    const val PASSWORD_POLICY = "password_policy" //低代码获取密码相关规则

    const val SET_LANGUAGE = "set_language" // 修改语言

    const val GET_LANGUAGE = "get_language" // 获取APP语言
    const val NOTIFICATION = "notification" // 本地通知
    const val DELIVER_PUSH_DATA = "deliver_push_data" // 打开通知页面

    const val DEVICE_INFO = "device_info" // 获取手机型号
    const val FILE_TRANSFER = "file_transfer" // 文件上传与下载
    const val FLOAT_SERVICE = "float_service" // 可移动浮窗

    const val MEDIA_CAPTURE = "media_capture" // 媒体采集

    const val CALENDAR = "calendar" // 日历接口
    const val DELIVER_CORDOVA_DATA = "deliver_cordova_data" //从UI层拿到的数据，传递至h5调用js方法进行数据交互
}
