/*
 * Hosts a Flutter page on a cached engine shared between stacked activities, and hands route
 * identity, saved state and page results to RouteFlutterActivityDelegate. onCreate makes sure an
 * engine id is set, detaches platform views and finds the FlutterView. onPause cancels any
 * unfinished touch, may lay a still screenshot over the content, and detaches the view. onResume
 * reattaches the view and, once a pause has happened, rebinds the texture surface on the next
 * frame. The engine itself stays attached because detachFromFlutterEngine is empty, and onDestroy
 * pops the route and passes the platform views controller to the Flutter page now on top.
 */
package com.ixsanex.mobile.route.android

import android.app.Activity
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.res.Configuration
import android.graphics.Bitmap
import android.graphics.drawable.BitmapDrawable
import android.os.Bundle
import android.os.PersistableBundle
import android.os.SystemClock
import android.view.Choreographer
import android.view.MotionEvent
import android.view.Surface
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout

import com.ixsanex.mobile.route.RoutePluginLog
import com.ixsanex.mobile.route.bean.PageResult
import com.ixsanex.mobile.route.plugin.EvydPlatformPlugin
import com.ixsanex.mobile.route.plugin.common.RouteActivityLifeCycle
import com.ixsanex.mobile.route.route_plugin.R
import com.google.gson.Gson

import io.flutter.embedding.android.FlutterActivity
import io.flutter.embedding.android.FlutterTextureView
import io.flutter.embedding.android.FlutterView
import io.flutter.embedding.android.RenderMode
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.embedding.engine.FlutterEngineCache
import io.flutter.plugin.platform.PlatformPlugin

open class RouteFlutterActivity : FlutterActivity(), IFlutterContainer {
    val tag = "RouteFlutterActivity_LOG"
    protected var flutterView: FlutterView? = null
    /**
     * Set only in onPause and read in onResume, so once the page has paused, every later resume
     * schedules resumeFlutterView.
     */
    private var isFlutterViewDetach = false
    /**
     * Captured when the Flutter base calls providePlatformPlugin; it stays null before that, so
     * every use is null-safe.
     */
    private var platformPlugin: EvydPlatformPlugin? = null

    /**
     * Assigned in onCreate(Bundle) before super.onCreate; toString checks isInitialized because it
     * may be called before then.
     */
    private lateinit var plugin: RouteFlutterActivityDelegate

    override fun getUniqueID(): String {
        return plugin.getUniqueID()
    }

    fun getRouteName(): String? {
        return plugin.getRouteName()
    }

    /**
     * Subclasses return true to cover the Flutter content with a bitmap while paused;
     * createScreenShot and clearScreenShot both do nothing while this is false.
     */
    open fun enableScreenshotByPause(): Boolean {
        return false
    }

    override fun onCreate(savedInstanceState: Bundle?, persistentState: PersistableBundle?) {
        RoutePluginLog.i(tag, "onCreate - 1  ${this.hashCode()} ")
        super.onCreate(savedInstanceState, persistentState)
        overridePendingTransition(0, 0)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        overridePendingTransition(0, 0)
        // A missing or empty extra is replaced with "flutter_default_engine", so super.onCreate
        // takes its engine from FlutterEngineCache under that key.
        if (intent.getStringExtra("cached_engine_id").isNullOrEmpty()) {
            intent.putExtra("cached_engine_id", "flutter_default_engine")
        }
        // Created before super.onCreate because the log line below, the orientation lookup and the
        // restore call all read it.
        plugin = RouteFlutterActivityDelegate(this)
        RoutePluginLog.i(tag, "onCreate - 2  ${this.hashCode()} ${this} " + " ${intent.getStringExtra("cached_engine_id")}")
        //在 页面创建前 detach 掉 Activity
        FlutterEngineCache.getInstance()["flutter_default_engine"]?.platformViewsController?.detach()
        super.onCreate(savedInstanceState)
        // An orientation of 1 means landscape and any other value portrait, e.g. 0 or 2 gives
        // SCREEN_ORIENTATION_PORTRAIT.
        this.requestedOrientation =
            if (plugin.getOrientation() != 1) ActivityInfo.SCREEN_ORIENTATION_PORTRAIT else ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
        //查找 FlutterView
        if (flutterView == null) {
            // May find nothing if the view is not yet in the hierarchy; onResume searches again
            // while the field is null.
            findFlutterView(window.decorView)
        }
        plugin.onCreate(intent)
        // On recreation the delegate restores here and again in onRestoreInstanceState, which
        // Android calls later, after onStart.
        if (savedInstanceState != null) {
            plugin.onRestoreInstanceState(savedInstanceState)
        }
    }

    override fun onRestoreInstanceState(savedInstanceState: Bundle) {
        super.onRestoreInstanceState(savedInstanceState)
        plugin.onRestoreInstanceState(savedInstanceState)
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        plugin.onSaveInstanceState(outState)
    }

    override fun onStart() {
        RoutePluginLog.i(tag, "onStart ${this.hashCode()}  ${this}")
        RoutePluginLog.e(
            tag,
            "onStart -->  isFinishing = $isFinishing " + "  " + "${this}" + " pushedRoute = ${plugin.pushedRoute}" + "=====>engine:" + getFlutterEngine()
        )
        super.onStart()
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        plugin.onNewInstance(intent)
    }

    override fun onResume() {
        if (flutterView == null) {
            findFlutterView(window.decorView)
        }
        platformPlugin?.fix()
        RoutePluginLog.e(
            tag,
            "onResume -->  isFinishing = $isFinishing" + "   " + "${this}" + " pushedRoute = ${plugin.pushedRoute}" + "======>engine:" + getFlutterEngine()
        )
        super.onResume()
        // Reattaches the view detached in onPause; the !! throws if the activity has no engine.
        flutterView?.attachToFlutterEngine(flutterEngine!!)
        if (isFlutterViewDetach) {
            RoutePluginLog.d(tag, "when isFlutterViewDetach is ${isFlutterViewDetach}, past to resumeFlutterView when frame render callback")
            // Deferred to the next Choreographer frame so the surface is rebound after this resume
            // pass has run.
            Choreographer.getInstance().postFrameCallback {
                resumeFlutterView()
            }
        }
        // Removes the overlay added in onPause, now that the live view is back.
        clearScreenShot()

        plugin.onResume()
        // Same mapping as in onCreate, applied again on each resume so that returning to this page
        // restores its orientation.
        this.requestedOrientation = if (plugin.getOrientation() == 1) ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE else ActivityInfo.SCREEN_ORIENTATION_PORTRAIT

        platformPlugin?.updateSystemUiOverlays()
    }

    private fun resumeFlutterView() {
        // Only acts when the first child is a FlutterTextureView whose SurfaceTexture exists: it
        // wraps that texture in a new Surface, gives it to the view and has the engine render onto
        // it. Every other case only logs.
        flutterView?.apply {
            RoutePluginLog.e(this@RouteFlutterActivity.tag, "resumeFlutterView-->flutterView is Not null")
            if (childCount > 0) {
                RoutePluginLog.e(this@RouteFlutterActivity.tag, "resumeFlutterView-->it.childCount is $childCount")
                val view = getChildAt(0)
                if (view is FlutterTextureView) {
                    RoutePluginLog.e(this@RouteFlutterActivity.tag, "resumeFlutterView--> first view is FlutterTextureView")
                    view.let { textureView ->
                        textureView.surfaceTexture?.let {
                            val surface = Surface(it)
                            textureView.setRenderSurface(surface)
                            RoutePluginLog.e(this@RouteFlutterActivity.tag, "resumeFlutterView-->startRenderingToSurface")
                            flutterEngine!!.renderer.startRenderingToSurface(surface, false)
                        }
                    }
                } else {
                    RoutePluginLog.e(this@RouteFlutterActivity.tag, "resumeFlutterView--> first view is NOT FlutterTextureView")
                }
            } else {
                RoutePluginLog.e(this@RouteFlutterActivity.tag, "resumeFlutterView-->it.childCount is 0")
            }
        }
    }

    /**
     * 循环找出 FlutterView
     */
    private fun findFlutterView(view: View) {
        // Depth-first search. A match ends the scan of the current group only; the enclosing
        // levels keep scanning their remaining children.
        if (view !is ViewGroup) {
            return
        }
        for (i in 0 until view.childCount) {
            val child = view.getChildAt(i)
            if (child is FlutterView) {
                flutterView = child
                return
            }
            findFlutterView(child)
        }
    }

    override fun onPostResume() {
        super.onPostResume()
    }

    /**
     * Tracks an unfinished gesture: set on ACTION_DOWN, cleared on ACTION_UP or ACTION_CANCEL, and
     * read in onPause.
     */
    var lastDownEvent: MotionEvent? = null
    var hasMotionDown = false
    override fun dispatchTouchEvent(ev: MotionEvent?): Boolean {
        ev?.let {
            if (ev.action == MotionEvent.ACTION_DOWN) {
                lastDownEvent = ev
                hasMotionDown = true
            } else if (ev.action == MotionEvent.ACTION_UP || ev.action == MotionEvent.ACTION_CANCEL) {
                lastDownEvent = null
                hasMotionDown = false
            }
        }
        return super.dispatchTouchEvent(ev)
    }

    var runnable: Runnable? = null
    var flutterScreenShot: Bitmap? = null
    override fun onPause() {
        super.onPause()
        RoutePluginLog.e(
            tag,
            "onPause -->  isFinishing = $isFinishing" + "   " + "${this}" + " pushedRoute = ${plugin.pushedRoute}" + "=====>engine:" + getFlutterEngine()
        )
        // A press still down at pause gets a synthetic ACTION_CANCEL at the last down coordinates,
        // so the Flutter view does not keep a pressed gesture.
        if (this.lastDownEvent != null && hasMotionDown) {
            RoutePluginLog.i(tag, "dispatchTouchEvent ACTION_CANCEL")
            flutterView?.onTouchEvent(
                MotionEvent.obtain(
                    SystemClock.uptimeMillis(),
                    SystemClock.uptimeMillis(),
                    MotionEvent.ACTION_CANCEL,
                    lastDownEvent!!.x, lastDownEvent!!.y, 0
                )
            )
        }
        // Taken before the view is detached so the renderer still holds the last frame.
        createScreenShot()
        isFlutterViewDetach = true
        flutterView?.detachFromFlutterEngine()
    }

    override fun getRenderMode(): RenderMode {
        // Texture mode is what gives the FlutterView the FlutterTextureView child that
        // resumeFlutterView looks for.
        return RenderMode.texture
    }


    override fun onStop() {
        super.onStop()
        RoutePluginLog.e(
            tag,
            "onStop -->  isFinishing = $isFinishing" + "   " + "${this}" + " pushedRoute = ${plugin.pushedRoute}" + "======>engine:" + getFlutterEngine()
        )
        try {
            val engineValue = getFlutterEngine()
            // When a Flutter page is on top after this one stops, the engine's lifecycle channel
            // is set back to resumed. Exceptions are ignored.
            if (RouteActivityLifeCycle.instance.isFlutterTop()
            ) {
                engineValue?.lifecycleChannel?.appIsResumed()
            }
        } catch (e: Exception) {

        }
    }

    private fun createScreenShot() {
        if (!enableScreenshotByPause()) {
            return
        }
        getFlutterEngine()?.renderer?.let { renderer ->
            val bitmapValue = renderer.bitmap
            flutterScreenShot = bitmapValue
            val content = findViewById<ViewGroup>(android.R.id.content)
            val imageView = View(this)
            // The fixed id lets clearScreenShot find the overlay again.
            imageView.id = R.id.flutter_view_screen_shot
            imageView.background = BitmapDrawable(imageView.resources, bitmapValue)
            content?.addView(imageView, FrameLayout.LayoutParams(-1, -1))
        }
    }

    private fun clearScreenShot() {
        if (!enableScreenshotByPause()) {
            return
        }
        // The overlay is removed before the bitmap is recycled, so its drawable no longer draws
        // that bitmap.
        val imageView = findViewById<View>(R.id.flutter_view_screen_shot)
        if (imageView != null) {
            val content = findViewById<View>(android.R.id.content) as ViewGroup
            content.removeView(imageView)
        }
        flutterScreenShot?.recycle()
        flutterScreenShot = null
    }

    override fun onDestroy() {
        RoutePluginLog.e(
            tag,
            "onDestroy -->  isFinishing = $isFinishing" + "   " + "${this}" + " pushedRoute = ${plugin.pushedRoute}" + "======>engine:" + getFlutterEngine()
        )
        clearScreenShot()
        // Read before super.onDestroy and held so it can be used for the resume notification after
        // that call.
        var engineValue: FlutterEngine? = null
        try {
            engineValue = getFlutterEngine()
            RoutePluginLog.i(tag, "onDestroy== $engineValue")
        } catch (e: Exception) {

        }
        super.onDestroy()
        try {
            if (RouteActivityLifeCycle.instance.isFlutterTop()
                && engineValue != null
            ) {
                engineValue.lifecycleChannel.appIsResumed()
            }

        } catch (e: Exception) {

        }
        // The delegate pops this page's route after the engine work above.
        plugin.popRoute()
        val top = RouteActivityLifeCycle.instance.topActivity
        // Gives the platform views controller to the Flutter page now on top, since each page
        // detaches it from the shared engine in onCreate.
        if (top is RouteFlutterActivity && top != this) {
            top.attachToPlatformViewsController()
        }
    }

    override fun detachFromFlutterEngine() {
        // Keeps the engine attached; the view is detached in onPause instead
    }

    override fun providePlatformPlugin(activity: Activity?, flutterEngine: FlutterEngine): PlatformPlugin? {
        // Built with getActivity() rather than the activity parameter, and kept for the fix and
        // updateSystemUiOverlays calls in onResume.
        return EvydPlatformPlugin(
            getActivity(), flutterEngine.platformChannel,
            this
        ).apply {
            platformPlugin = this
        }
    }

    fun attachToPlatformViewsController() {
        // Any throwable from attaching is ignored; fix runs only after a successful attach.
        try {
            getFlutterEngine()?.let {
                val platformViewsController = it.platformViewsController
                platformViewsController.attach(
                    this, it.renderer,
                    it.dartExecutor
                )
                platformPlugin?.fix()
            }
        } catch (throwable: Throwable) {

        }
    }

    override fun popSystemNavigator(): Boolean {
        // A system pop from Flutter finishes this activity only.
        finish()
        return true
    }

    override fun toString(): String {
        try {
            // Used in every lifecycle log line; falls back to the tag before the delegate exists
            // or if reading it throws.
            return if (this::plugin.isInitialized) {
                "uniqueId = ${plugin.getUniqueId()}" + "  " +
                        "RouteName =  ${plugin.getRouteName()}" + "   " +
                        "Arguments = ${plugin.getArguments()}" + " "
            } else {
                tag
            }
        } catch (e: Exception) {
            return tag
        }

    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        RoutePluginLog.i(tag, "onConfigurationChanged => ${newConfig.orientation}")
    }

    override fun handleResult(result: PageResult) {
        // A result is set only when the activity was started for a result. A non-null
        // result.result goes into the "data" extra as Gson JSON, while a null one still returns
        // RESULT_OK with an empty Intent.
        callingActivity?.let {
            val data = Intent()
            if (result.result != null) {
                data.putExtra("data", Gson().toJson(result.result))
            }
            setResult(Activity.RESULT_OK, data)
        }
        // Finishes the activity and returns to the caller.
        finish()
    }
}
