/*
 * Hosts the track recording screen. onCreate reads the record id from the intent and binds the
 * views, then leaves sizing to the first pre-draw pass, which lays out the title bar, map and
 * property panel around the system bar insets. That same pass turns on the edge-to-edge window and
 * only then builds NewTrackDelegate. Later refreshes go through delegate.update, which onResume,
 * onNewIntent and the handler that updateByDelay schedules all call. finish and onDestroy clear
 * that handler, and onDestroy finishes the delegate and nulls it, so later update calls do
 * nothing.
 */
package com.welvolor.core.mobile.android.health.newtrack

import android.app.Activity
import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.View
import android.view.View.OnClickListener
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.view.Window
import android.view.WindowManager
import android.widget.TextView

import androidx.core.graphics.Insets
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat

import com.welvolor.core.mobile.android.health.R
import com.welvolor.core.mobile.android.health.config.HealthConfig
import com.welvolor.core.mobile.android.health.model.TrackViewModelImpl
import com.welvolor.core.mobile.android.health.newtrack.delegate.NewTrackDelegate
import com.welvolor.log.EvydLog

import egnc.moh.base.compat.ResourceManager

/**
 * 健康轨迹记录页面
 */
internal class NewTrackActivity : NewTrackLogActivity() {

    companion object{
        /**
         * Intent extra key for the record id; a missing extra leaves recordId null.
         */
        const val KeyRecordId = "RECORD_ID"
    }

    val tag = "NewTrackActivity"

    lateinit var titleBar: NewTrackTitleBar

    var recordId:String? = null

    /** 地图容器组件 */
    lateinit var mapContainer: ViewGroup

    /** 属性组容器组件 */
    lateinit var propertiesContainer : ViewGroup

    /** 属性组组件 */
    lateinit var properties : ViewGroup

    /** Loading组件 */
    lateinit var newTrackLoadingView: NewTrackLoadingView

    /** delegate component */
    var delegate: NewTrackDelegate? = null

    /** 轨迹视图模型 */
    var viewModel = TrackViewModelImpl()

    /** 主线程Handler，用于延时刷新界面 */
    val handler = Handler(Looper.getMainLooper())

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.track_activity)

        recordId = intent.getStringExtra(KeyRecordId)
        EvydLog.e2File("HealthTrackPage", "recordId = $recordId")
        titleBar = findViewById(R.id.TitleBar)
        mapContainer = findViewById(R.id.mapContainer)
        propertiesContainer = findViewById(R.id.propertiesContainer)
        properties = findViewById(R.id.properties)

        // Button labels come from ResourceManager; the safe call skips any label view that
        // findViewById does not find.
        findViewById<TextView>(R.id.pauseText)?.text = ResourceManager.getString(this,R.string.health_track_pause)
        findViewById<TextView>(R.id.resumeText)?.text = ResourceManager.getString(this,R.string.health_track_resume)
        findViewById<TextView>(R.id.endText)?.text = ResourceManager.getString(this,R.string.health_track_end)

        newTrackLoadingView = findViewById(R.id.loading)

        // 载入时拦截点击事件
        newTrackLoadingView.setOnClickListener { EvydLog.e2File(tag, "Click ---> loading" ) }

        // 返回操作
        titleBar.back.setOnClickListener{
            this.onBackPressed()
        }

        val decorView = window.decorView

        // Runs the layout once before the first frame, when the decor view has its size and the
        // root insets can be read.
        decorView.viewTreeObserver.addOnPreDrawListener(object : ViewTreeObserver.OnPreDrawListener {
            override fun onPreDraw(): Boolean {
                val rootWindowInsets = ViewCompat.getRootWindowInsets(titleBar)
                val statusBarInsets: Insets? =
                    rootWindowInsets?.getInsets(WindowInsetsCompat.Type.statusBars())
                // Top status bar inset, or the system dimen from getStatusBarHeight when the root
                // insets are null.
                val statusBarHeight: Int = statusBarInsets?.top?:getStatusBarHeight()

                val navigationBarInsets: Insets? =
                    rootWindowInsets?.getInsets(WindowInsetsCompat.Type.navigationBars())
                // Bottom navigation bar inset, 0 when it is unknown; it becomes the bottom margin
                // of the title bar's parent below.
                val navigationBarHeight: Int = navigationBarInsets?.bottom?:0

                val layoutParams = titleBar.layoutParams as ViewGroup.MarginLayoutParams
                layoutParams.topMargin = statusBarHeight
                titleBar.layoutParams = layoutParams

                // 按屏幕宽度自适应地图容器尺寸
                // 页面的框高比值为322：375
                val mapLcLp = mapContainer.layoutParams
                val newWidth: Int = decorView.resources.displayMetrics.widthPixels
                // Worked example: a display 1080 px wide gives 1080 * 322 / 375 = 927.36, stored
                // as 927.
                val newHeight = newWidth * 322.0 / 375

                mapLcLp.width = newWidth
                mapLcLp.height = newHeight.toInt()

                // 属性组上移16dp，与地图容器底部重叠
                val pCLcLp = propertiesContainer.layoutParams as ViewGroup.MarginLayoutParams
                val leftMargin = (16 * decorView.resources.displayMetrics.density)
                // With density 3, 16 dp is 48 px, so topMargin = 927.36 - 48 = 879.36, truncated
                // to 879; the unrounded height is used here.
                pCLcLp.topMargin = (newHeight - leftMargin).toInt()

                propertiesContainer.layoutParams = pCLcLp
                mapContainer.layoutParams = mapLcLp

                val parentView = titleBar.parent as? ViewGroup
                if (parentView != null) {
                    // 更新父视图的布局参数
                    val parentLayoutParams = parentView.layoutParams as ViewGroup.MarginLayoutParams
                    // Lifts the title bar's parent above the navigation bar, since the window is
                    // laid out behind it.
                    parentLayoutParams.bottomMargin = navigationBarHeight
                    parentView.layoutParams = parentLayoutParams
                    parentView.requestLayout()
                }
                mapContainer.requestLayout()
                propertiesContainer.requestLayout()
                titleBar.requestLayout()

                configActivityTransparent(this@NewTrackActivity)
                // The delegate exists only from this point, so delegate?.update calls made before
                // the first draw, such as from the first onResume, do nothing.
                delegate = NewTrackDelegate(this@NewTrackActivity)
                decorView.viewTreeObserver.removeOnPreDrawListener(this)
                // Removing the listener makes this block run only once. Returning false cancels
                // the current draw, so the frame is drawn again with the new layout params.
                return false
            }
        })
    }

    override fun onBackPressed() {
        // With a loaded detail the page closes only through the dialog; otherwise the press
        // goes to super.
        logBackAction()

        if(delegate?.detail != null){

            logDisplay("leave pop-up")

            NewTrackDialog(this@NewTrackActivity)
                .config(
                    ResourceManager.getString(this,R.string.more_than_10_leave_title),
                    ResourceManager.getString(this,R.string.more_than_10_leave_content),
                    ResourceManager.getString(this,R.string.health_track_leave_sure),
                    ResourceManager.getString(this,R.string.health_track_leave_cancel),
                    OnClickListener {
                        logClickAction("end now")
                        // This listener hands ending the track to the delegate and does not call
                        // finish itself.
                        delegate?.endByBackPress()
                    },
                    OnClickListener {
                        logClickAction("leave")
                        // The leave path closes the page without calling the delegate's end.
                        finish()
                    }
                )
                .show()
        } else {
            super.onBackPressed()
        }
    }

    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)
        // Refreshes when the activity is brought back with a new intent. The new intent is not
        // stored, so recordId keeps its onCreate value.
        delegate?.update(refresh = true)
    }

    override fun onResume() {
        super.onResume()
        delegate?.update(refresh = true)
    }

    override fun finish() {
        super.finish()
        HealthConfig.logE(tag, "handler removeCallbacksAndMessages")
        // Drops any pending delayed refresh so it cannot fire while the page is closing.
        handler.removeCallbacksAndMessages(null)
    }

    override fun onDestroy() {
        handler.removeCallbacksAndMessages(null)
        super.onDestroy()
        // The handler was cleared above, so no queued refresh reaches the delegate after it is
        // finished and set to null.
        delegate?.finish()
        delegate = null
    }

    fun updateByDelay(delay: Long) {
        HealthConfig.logE(tag, "updateByDelay ->  $delay ms")
        // Clearing first keeps only the latest request: calls with 500 ms and then 200 ms run one
        // refresh, 200 ms after the second call.
        handler.removeCallbacksAndMessages(null)
        handler.postDelayed({
            HealthConfig.logE(tag, "execute refresh UI  start ")
            delegate?.update(refresh = true)
        }, delay)
    }

    /**
     * 获取状态栏的高度（px）
     */
    private fun getStatusBarHeight(): Int {
        val resourceId: Int = resources.getIdentifier("status_bar_height", "dimen", "android")
        // getIdentifier returns 0 when the dimen does not exist, and this method then gives a
        // height of 0.
        return if (resourceId > 0) {
            resources.getDimensionPixelSize(resourceId)
        } else 0
    }

    // 沉浸式窗口：白色背景、透明状态栏、内容延伸至系统栏下方、浅色系统栏样式
    fun configActivityTransparent(activity:Activity) {
        activity.run {
            val window: Window = this.window
            window.setBackgroundDrawable(ColorDrawable(Color.WHITE))
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
            window.statusBarColor = Color.TRANSPARENT
            // Content is laid out behind the status and navigation bars; the margins set in
            // onPreDraw keep the title bar and the bottom clear of them.
            window.decorView.systemUiVisibility =
                View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION or View.SYSTEM_UI_FLAG_LAYOUT_STABLE
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
                window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
                window.clearFlags(
                    WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION or WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS
                )
            }

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                window.statusBarColor = Color.TRANSPARENT
                val wic =
                    WindowInsetsControllerCompat(this.window, this.window.decorView)
                // Light appearance draws dark system bar icons, to suit the white window
                // background.
                wic.isAppearanceLightNavigationBars = true
                wic.isAppearanceLightStatusBars = true
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) window.navigationBarColor =
                    -0xa0909
            }
        }
    }
}
