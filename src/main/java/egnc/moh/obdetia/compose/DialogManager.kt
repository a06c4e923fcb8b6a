/*
 * Shows native dialogs requested over a Flutter MethodChannel on top of the current top activity,
 * and watches activity lifecycle to keep those dialog views consistent between screens.
 * showNativeDialog first asks getDialogState whether the top activity is on the allowed list and
 * already holds a view with id compose_dialog. If the dialog can be shown, it picks a show routine
 * by bizCode and bizType and replies with "sure", "cancel" or "dismiss". Pausing an allowed
 * activity that holds such a view remembers it weakly, and creating another allowed activity later
 * removes that view when its tag is true.
 */
package egnc.moh.obdetia.compose

import android.app.Activity
import android.app.Application
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import com.blankj.utilcode.util.ActivityUtils
import com.welvolor.core.mobile.android.health.newtrack.NewTrackActivity
import com.welvolor.log.EvydLog
import com.welvolor.mobile.scheme.EVYDScheme
import egnc.moh.base.web.WebViewActivity
import egnc.moh.obdetia.nativeLib.App
import egnc.moh.obdetia.nativeLib.R
import egnc.moh.obdetia.nativeLib.activities.BruneiFlutterActivity
import io.flutter.plugin.common.MethodChannel
import java.lang.ref.WeakReference

/**
 * The private constructor forces use of the lazily created instance, and lifecycle tracking only
 * starts after registerAppLifeCycle is called.
 */
class DialogManager private constructor() : Application.ActivityLifecycleCallbacks {

    /**
     * Set in onActivityPaused and read in onActivityCreated; being weak, it does not keep a
     * finished activity from being collected, so get() may return null.
     */
    var lastActivity: WeakReference<Activity>? = null
    private val tag = "DialogManager"

    companion object {
        @get:JvmName("instance")
        val instance: DialogManager by lazy(mode = LazyThreadSafetyMode.SYNCHRONIZED) {
            DialogManager()
        }

        @JvmStatic fun getInstance() = instance
    }

    fun registerAppLifeCycle() {
        (App.app.applicationContext as? Application)?.registerActivityLifecycleCallbacks(this)
    }

    fun showNativeDialog(map: Map<String, Any>, result: MethodChannel.Result) {
        val showState = getDialogState()
        // A nonzero state means the dialog is refused: 2 when the top activity is not allowed, 1
        // when a compose_dialog view is already present. Flutter then gets that state instead of
        // an action.
        if (showState != 0) {
            result.success(mapOf("state" to showState))
            return
        }

        val lastTopActivity = ActivityUtils.getTopActivity()
        // The !! throws if the activity has no content frame.
        val content = lastTopActivity.findViewById<FrameLayout>(android.R.id.content)!!
        val bizCode = map["bizCode"]
        val bizType = map["bizType"]
        // Example: content 2340 px tall on a 2340 px display gives true, while system bars that
        // shrink the content make it false.
        val isFullScreen = content.height == lastTopActivity.resources.displayMetrics.heightPixels

        // Each branch returns right after starting its dialog, so exactly one path answers the
        // call.
        lastTopActivity.runOnUiThread {
            if (bizCode == "app_flutter_native") {
                //健康指数奖励通知
                showHealthIndexRewardInfo(content, isFullScreen, map) { state ->
                    result.success(mapOf("action" to stateToAction(state)))
                }
                return@runOnUiThread
            }
            if (bizCode == "incentive") {
                //新手激励任务提示弹框
                showIncentiveReward(content, isFullScreen, map) { state ->
                    result.success(mapOf("action" to stateToAction(state)))
                }
                return@runOnUiThread
            }
            if (bizCode == "challenge") {
                showChallengeRoutines(content, isFullScreen, map) { state ->
                    result.success(mapOf("action" to stateToAction(state)))
                }
                return@runOnUiThread
            }
            if (bizCode == "rewards") {
                if (bizType == "badge") {
                    showRoutinesRewardBadge(content, map) { state ->
                        result.success(mapOf("action" to stateToAction(state)))
                    }
                    return@runOnUiThread
                }
                if (bizType == "coins") {
                    // Unlike the other branches, coins uses a separate dialog window built from
                    // the nested "content" map, where missing keys become empty strings.
                    val activity = ActivityUtils.getTopActivity()
                    CoinsRewardDialogV2(
                        activity,
                        R.style.custom_dialog2,
                        (map["content"] as? Map<*, *>)?.get("title")?.toString().orEmpty(),
                        (map["content"] as? Map<*, *>)?.get("content")?.toString().orEmpty(),
                        (map["content"] as? Map<*, *>)?.get("button")?.toString().orEmpty(),
                        (map["content"] as? Map<*, *>)?.get("quantity")?.toString().orEmpty(),
                        (map["content"] as? Map<*, *>)?.get("icon")?.toString().orEmpty(),
                        (map["content"] as? Map<*, *>)?.get("customTips")?.toString().orEmpty(),
                        (map["content"] as? Map<*, *>)?.get("customSubTitle")?.toString().orEmpty(),
                        object : CoinsRewardDialogV2.OnCoinsRewardDialogCallback {
                            override fun onResult(type: Int) {
                                result.success(mapOf("action" to stateToAction(type)))
                            }
                        }
                    ).apply {
                        // The back key and outside touches cannot close it, so it closes through
                        // its own controls.
                        setCancelable(false)
                        setCanceledOnTouchOutside(false)
                        // Every dismissal also replies "dismiss". If onResult already replied, a
                        // second success on the same Result throws, and the empty catch absorbs
                        // that.
                        setOnDismissListener {
                            try {
                                result.success(
                                    mapOf(
                                        "action" to stateToAction(0)
                                    )
                                )
                            } catch (e: Exception) {
                            }
                        }
                        show()
                    }
                    return@runOnUiThread
                }
                if (bizType == "shield") {
                    showRoutinesRewardVirtual(content, map) { state ->
                        result.success(mapOf("action" to stateToAction(state)))
                    }
                    return@runOnUiThread
                }

                if (bizType == "double") {
                    showRoutinesDoubleVirtual(content, map) { state ->
                        result.success(mapOf("action" to stateToAction(state)))
                    }
                    return@runOnUiThread
                }
            }
            if (bizCode == "routines") {
                if (bizType == "daily_streak") {
                    //每日streak奖励通知
                    showRoutinesDailyStreak(content, isFullScreen, map) { state ->
                        result.success(mapOf("action" to stateToAction(state)))
                    }
                    return@runOnUiThread
                }
                if (bizType == "new_plan") {
                    showRoutinesNewPlan(content, isFullScreen, map) { state ->
                        result.success(mapOf("action" to stateToAction(state)))
                    }
                    return@runOnUiThread
                }
            }
            // Unmatched bizCode or bizType values still complete the Flutter call, with an empty
            // map.
            result.success(emptyMap<String, Any>())

        }
    }

    fun stateToAction(state: Int): String {
        // 1 maps to "sure", 2 to "cancel", and anything else, including 0, to "dismiss".
        return if (state == 1) "sure" else if (state == 2) "cancel" else "dismiss"
    }

    fun canShowDialog(map: Map<String, Any>, result: MethodChannel.Result) {
        // The map argument is ignored; only the top activity decides the answer.
        result.success(mapOf("state" to getDialogState()))
    }

    private fun getDialogState(): Int {
        var state = 0
        val activity = ActivityUtils.getTopActivity()
        val name = activity.javaClass.name
        if (!isDialogFitActivity(name)) {
            state = 2
        } else {
            // Example: BruneiFlutterActivity on top with a compose_dialog view already attached
            // gives 1; without that view it gives 0.
            state = if (activity.findViewById<FrameLayout>(android.R.id.content)
                    ?.findViewById<View>(R.id.compose_dialog) != null
            ) 1 else 0
        }
        return state
    }

    /**
     * Matching uses exact class names, so a subclass of a listed activity is not allowed.
     */
    private val acWhitList = listOf(
        BruneiFlutterActivity::class.java.name,
        WebViewActivity::class.java.name,
        NewTrackActivity::class.java.name
    )

    private fun isDialogFitActivity(activity: String): Boolean =
        acWhitList.indexOf(activity) >= 0

    private fun resumeActivity(activity: Activity) {
        val name = activity.javaClass.name
        if (isDialogFitActivity(name)) {
            // Only allowed activities send this event, with empty arguments and no reply callback.
            EVYDScheme.getInstance().callFlutterEvent(
                "ActivityDialogResumeEvent",
                emptyMap<String, Any>(),
                null
            )
        }
    }


    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {
        val name = activity.javaClass.name
        val mLast = lastActivity?.get()
        EvydLog.d2File(
            tag,
            "onActivityCreated :${name} ${mLast?.hashCode()}"
        )
        /**
         *  首先判断Activity 是否是支持弹框的页面
         *  再判断页面是否被remove 如果被remove 再移除view
         */
        if (isDialogFitActivity(activity = name) && mLast != null) {
            // The lookup is on the remembered previous activity, not on the one being created.
            val view = mLast.findViewById<View>(R.id.compose_dialog)
            EvydLog.d2File(tag, "onActivityCreated : view = ${view?.hashCode()}  ${view?.tag}")

            // A view whose tag is anything other than Boolean true stays attached.
            if (view != null && view.tag == true) {
                EvydLog.d2File(tag, "onActivityCreated :  ${mLast.javaClass.name} remove dialog")
                (view.parent as ViewGroup).removeView(view)
            }
        }

    }

    /**
     * The started, stopped, save-state and destroyed callbacks only write the class name to the
     * log file.
     */
    override fun onActivityStarted(activity: Activity) {
        EvydLog.d2File(tag, "onActivityStarted :${activity.javaClass.name}")
    }

    override fun onActivityResumed(activity: Activity) {
        EvydLog.d2File(tag, "onActivityResumed :${activity.javaClass.name}")
        // Resuming an allowed screen lets Flutter know it can again host dialogs.
        resumeActivity(activity)
    }

    override fun onActivityPaused(activity: Activity) {
        EvydLog.d2File(tag, "onActivityPaused :${activity.javaClass.name}")
        val name = activity.javaClass.name
        if (isDialogFitActivity(activity = name)) {
            val view = activity.findViewById<View>(R.id.compose_dialog)
            EvydLog.d2File(tag, "onActivityPaused :${view?.hashCode()} - ${view?.tag}")
            // The reference is replaced only when a dialog view exists; otherwise the earlier
            // activity stays remembered.
            if (view != null) {
                lastActivity = WeakReference(activity)
            }
        }
    }

    override fun onActivityStopped(activity: Activity) {
        EvydLog.d2File(tag, "onActivityStopped :${activity.javaClass.name}")
    }

    override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {
        EvydLog.d2File(tag, "onActivitySaveInstanceState :${activity.javaClass.name}")
    }

    override fun onActivityDestroyed(activity: Activity) {
        EvydLog.d2File(tag, "onActivityDestroyed :${activity.javaClass.name}")
    }

}
