/*
 * Builds the Intent that opens a Flutter activity on the engine cached under the id
 * flutter_default_engine. The fluent setters only store values in fields, and build copies them as
 * extras under the companion keys. Each builder starts with a newly generated reply id, which
 * replyId can replace.
 */
package com.ixsanex.mobile.route.android

import android.content.Context
import android.content.Intent
import com.ixsanex.mobile.route.RoutePluginLog
import io.flutter.embedding.android.FlutterActivity
import java.io.Serializable

/**
 * Intent构建者，构建跳转Flutter界面的Intent
 */
class FlutterIntentBuilder : FlutterActivity.CachedEngineIntentBuilder {

    companion object {
        /** Activity页面唯一标识 */
        const val extraReplyId = "_extra_reply_id"
        /** 路由目标页面 */
        const val extraRouteName = "_routeName"
        const val extraFlag = "_flag"
        const val extraOrientation = "_orientation"
        const val extraArguments = "_arguments"
    }

    /** 页面返回结果回调标识 */
    private var replyId: String? = RouteFlutterActivityDelegate.generateUniqueId()

    private var routeName: String? = null
    private var flag: Int = 0
    private var orientation: Int = 0
    private var arguments: Any? = null

    /**
     * The engine with this id must already be in the Flutter engine cache when the activity
     * starts.
     */
    constructor(activityClass: Class<out FlutterActivity>) : super(
        activityClass,
        "flutter_default_engine"
    )

    constructor() : super(
        RouteFlutterActivity::class.java,
        "flutter_default_engine"
    )

    /** 设置页面返回结果回调标识 */
    fun replyId(replyId: String?) = apply { this.replyId = replyId }

    /** 设置路由目标页面 */
    fun route(routeName: String?) = apply { this.routeName = routeName }
    /** 设置flag参数 */
    fun flag(flag: Int) = apply { this.flag = flag }
    /** 设置屏幕方向 */
    fun orientation(orientation: Int) = apply { this.orientation = orientation }
    /** 设置参数，需要serializable */
    fun arguments(arguments: Any?) = apply { this.arguments = arguments }

    override fun build(context: Context): Intent {
        RoutePluginLog.e("FlutterIntentBuilder", "--->build = $routeName")
        // Flag and orientation are always put, as 0 if never set; a null replyId or routeName is
        // put as a null extra.
        val intent = super.build(context).putExtra(extraReplyId, replyId)
            .putExtra(extraRouteName, routeName)
            .putExtra(extraFlag, flag)
            .putExtra(extraOrientation, orientation)
        if (arguments == null) {
            return intent
        }
        // Only Serializable arguments are attached; any other non-null value is dropped without
        // error.
        if (arguments is Serializable) {
            intent.putExtra(extraArguments, arguments as Serializable)
        }
        return intent
    }
}
