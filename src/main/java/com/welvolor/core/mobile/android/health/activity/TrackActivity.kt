/*
 * Hosts the activity-tracking screen: a Compose TrackPage fed by TrackViewModelImpl, with a Google
 * map embedded through a SupportMapFragment and the pause, resume and stop buttons routed to
 * TrackDelegate. initView creates the delegate before building the Compose content, and the map's
 * ready callback goes to the same delegate's mapDelegate. Resume, new intents and delayed requests
 * through the main-thread handler all ask the delegate to refresh, while finish and onDestroy
 * cancel pending refreshes and onDestroy releases the delegate. Back handling and page views are
 * reported through TrackLogReport.
 */
package com.welvolor.core.mobile.android.health.activity

import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.view.WindowManager
import android.view.WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.platform.ComposeView
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsControllerCompat
import com.welvolor.core.mobile.android.health.R
import com.welvolor.core.mobile.android.health.config.HealthConfig
import com.welvolor.core.mobile.android.health.delegate.TrackDelegate
import com.welvolor.core.mobile.android.health.model.TrackViewModelImpl
import com.welvolor.core.mobile.android.health.widget.RoundedFrameLayout
import com.google.android.gms.maps.SupportMapFragment
import com.gyf.immersionbar.ImmersionBar
import egnc.moh.base.pages.SimpleStateActivity
import egnc.moh.base.pages.TitleConfig
import egnc.moh.base.view.EdgeToEdgeFitUtil
import egnc.moh.routines.sport.ui.ThemeUIStyle
import egnc.moh.routines.sport.ui.TrackPage
import egnc.moh.routines.sport.ui.TrackViewModel

/**
 * 运动跟踪页面
 */
class TrackActivity : SimpleStateActivity() {

    /**
     * Created in initView and set to null in onDestroy, so calls made after destruction through
     * the safe-call operator do nothing.
     */
    internal var delegate: TrackDelegate? = null
    var viewModel: TrackViewModelImpl = TrackViewModelImpl()
    var recordId: String? = null

    val tag = TrackActivity::class.java.simpleName
    /**
     * Main-looper handler used only for the delayed refreshes of updateByDelay; its queue is
     * emptied on finish and on destroy.
     */
    val handler = Handler(Looper.getMainLooper())

    override fun initData() {
        super.initData()
        // Null when the starting intent carries no RECORD_ID extra; here it is only logged.
        recordId = intent.getStringExtra(KeyRecordId)
        HealthConfig.logE("HealthTrackPage", "recordId = $recordId")

    }

    override fun initView() {
        super.initView()
        setPageRoute("")
        val viewGroup = viewContainer.contentView()
        // Must be assigned before setContent below, because the content dereferences it with
        // non-null assertions to bind the button callbacks.
        delegate = TrackDelegate(this)
        val titleConfig = TitleConfig(false, false, "", false)
        updateTitle(titleConfig)

        val composeView = ComposeView(this)
        composeView.id = R.id.routines_track_id
        composeView.setContent {
            // The map factory lambda lets TrackPage ask for the native map container, which
            // buildMapView creates.
            TrackPage(
                viewModel,
                { onBackPressed() },
                { context, viewModel -> buildMapView(context, viewModel) },
                delegate!!::onPauseButton,
                delegate!!::onResumeButton,
                delegate!!::onStopButton
            )
        }
        // The Compose view is added to the base page's content container rather than inflated from
        // a layout resource.
        viewGroup.addView(composeView)
        configStatusBar()
        setOnBackClickListener { onBackPressed() }

    }

    /**
     * Returns a rounded, white-bordered container and adds a new SupportMapFragment into it by the
     * container's id, so the id has to be set before the transaction runs.
     */
    private fun buildMapView(context: Context, viewModel: TrackViewModel): View {
        val view = RoundedFrameLayout(context)
        view.setCornerRadius(resources.getDimensionPixelSize(R.dimen.spacing2XL))
        view.setBorderColor(Color.WHITE)
        view.id = R.id.routines_map_content
        val f = SupportMapFragment.newInstance()

        supportFragmentManager
            .beginTransaction()
            .add(R.id.routines_map_content, f)
            .commit()
        val vto = view.viewTreeObserver
        vto.addOnPreDrawListener(object : ViewTreeObserver.OnPreDrawListener {
            override fun onPreDraw(): Boolean {

                // make sure the observer isn't hanging around for more
                // than one use

                // retrieve the width of the view
                val viewWidth = view.measuredWidth
                // the height follows the width at a 343:200 ratio
                val viewHeight = 1 * viewWidth * 200 / 343

                // set the height of the map container
                val lp: ViewGroup.LayoutParams = view.layoutParams
                // Height follows width at 343:200, e.g. a measured width of 686 px gives 686 * 200
                // / 343 = 400 px; integer division truncates other widths.
                lp.height = viewHeight
                view.layoutParams = lp

                // force re-layout of view
                view.forceLayout()

                // destroy listener now
                val vto = view.viewTreeObserver
                // Removing the listener here makes the resize happen only once, on the first
                // pre-draw pass.
                vto.removeOnPreDrawListener(this)

                // Returning false cancels this draw pass, so the next frame is drawn with the new
                // height.
                return false
            }
        })
        // The delegate's map callback receives the GoogleMap once the fragment's map is ready.
        f.getMapAsync(delegate!!.mapDelegate)
        return view
    }

    override fun getLayoutId(): Int {
        return 0
    }

    override fun hasTitle(): Boolean {
        return false
    }

    override fun edgeToEdgeFit() {
        EdgeToEdgeFitUtil.fitNativeWithTop(window)
    }


    override fun initImmersionBar() {
    }

    /**
     * Sets up the bars through ImmersionBar first and then writes window flags and colors directly
     * on top of it.
     */
    @Suppress("DEPRECATION", "KotlinConstantConditions")
    private fun configStatusBar() {
        ImmersionBar.with(this)
            //透明导航栏，不写默认黑色(设置此方法，fullScreen()方法自动为true)
            .transparentNavigationBar()
            //是否可以修改状态栏字体颜色
            .statusBarDarkFont(true)
            .init()


        val w = window
        w.addFlags(FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
        w.statusBarColor = ThemeUIStyle.color.surfaceColor.toArgb()
        val decor = w.decorView
        // Lets content lay out behind the status bar while keeping stable insets.
        decor.systemUiVisibility =
            View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or View.SYSTEM_UI_FLAG_LAYOUT_STABLE

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // From Android Q the layout also extends behind the navigation bar, and both bars get
            // dark icons through the insets controller.
            window.decorView.systemUiVisibility =
                (View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or
                        View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION or
                        View.SYSTEM_UI_FLAG_LAYOUT_STABLE)
            val windowInsetsController: WindowInsetsControllerCompat? =
                WindowCompat.getInsetsController(window, window.decorView)
            windowInsetsController?.isAppearanceLightStatusBars = true
            windowInsetsController?.isAppearanceLightNavigationBars = true

            //1.导航栏变为透明
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
                // Only on Q, below R: translucent bar flags are cleared so the bar colors set
                // below are drawn.
                window.addFlags(FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
                window.clearFlags(
                    WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION
                            or WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS
                )
            }

            //禁止导航栏对比度限制 (去除导航栏遮罩)
            window.isNavigationBarContrastEnforced = false
            //禁止状态栏对比度限制 (去除状态栏遮罩)
            window.isStatusBarContrastEnforced = false

        }
        // Colors are set after the version branch so every API level gets the theme surface color
        // on the status bar and the background color on the navigation bar.
        window.statusBarColor = ThemeUIStyle.color.surfaceColor.toArgb()
        window.navigationBarColor = ThemeUIStyle.color.backgroundColor.toArgb()

    }

    /**
     * Every back press is logged, then ignored while loading; when the delegate holds a detail, a
     * leave dialog offers either closing the page or ending the activity through the delegate,
     * otherwise the page just closes.
     */
    override fun onBackPressed() {
        TrackLogReport.click("return")
        if (isLoading()) {
            return
        }
        if (delegate?.detail != null) {
            TrackLogReport.display("leave pop-up")
            viewModel.showLeaveDialog(this, delegate?.detail?.name ?: "", {
                finish()
                TrackLogReport.click("leave")
            }) {
                delegate?.endByBackPress()
                TrackLogReport.click("end now")
            }
        } else {
            finish()
        }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        delegate?.update(true)
    }

    /**
     * Cancels any pending refresh before posting, so only the latest request runs; e.g. calls with
     * 3000 and then 1000 leave a single refresh, 1000 ms after the second call.
     */
    fun updateByDelay(delay: Long) {
        HealthConfig.logE(tag, "updateByDelay ->  $delay ms")
        handler.removeCallbacksAndMessages(null)
        handler.postDelayed({
            HealthConfig.logE(tag, "execute refresh UI  start ")
            delegate?.update(true)
        }, delay)
    }

    override fun onResume() {
        super.onResume()
        delegate?.update(true)
    }

    override fun finish() {
        super.finish()
        HealthConfig.logE(tag, "handler removeCallbacksAndMessages")
        // Pending refreshes are dropped as soon as the page finishes, before onDestroy runs.
        handler.removeCallbacksAndMessages(null)
    }

    override fun onDestroy() {
        handler.removeCallbacksAndMessages(null)
        super.onDestroy()
        // The delegate is released after the base class has torn down, then cleared.
        delegate?.finish()
        delegate = null
    }

    override fun uploadStayEvent() {
        TrackLogReport.logStay(mPageLogManager.getStayTime())
    }

    override fun uploadSkimEvent() {
        TrackLogReport.logSkim()
    }

    companion object {
        /**
         * Intent extra key read in initData for the record id.
         */
        const val KeyRecordId = "RECORD_ID"
    }
}
