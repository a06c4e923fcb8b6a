/*
 * Hosts a Flutter screen while acting as its own Jetpack lifecycle, ViewModel store, saved-state
 * and back-press owner, mirroring each Activity callback into a private LifecycleRegistry. The
 * ViewModel store is handed across configuration changes through onRetainNonConfigurationInstance
 * and picked up again at the start of onCreate. From onCreate to onDestroy it listens to
 * AccountManager login changes: logout sends a Flutter "logout" event and tears down sport and
 * health reporting, while success registers the push token. Each gain of window focus schedules a
 * check one second later that processes cached push messages and deep links, but only if the user
 * is logged in and the activity is still focused and resumed.
 */
package egnc.moh.obdetia.nativeLib.activities

import android.os.Build
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import androidx.activity.OnBackPressedDispatcher
import androidx.activity.OnBackPressedDispatcherOwner
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.LifecycleRegistry
import androidx.lifecycle.ViewModelStore
import androidx.lifecycle.ViewModelStoreOwner
import androidx.lifecycle.findViewTreeLifecycleOwner
import androidx.lifecycle.findViewTreeViewModelStoreOwner
import androidx.lifecycle.setViewTreeLifecycleOwner
import androidx.lifecycle.setViewTreeViewModelStoreOwner
import androidx.savedstate.SavedStateRegistry
import androidx.savedstate.SavedStateRegistryController
import androidx.savedstate.SavedStateRegistryOwner
import androidx.savedstate.findViewTreeSavedStateRegistryOwner
import androidx.savedstate.setViewTreeSavedStateRegistryOwner
import com.blankj.utilcode.util.ThreadUtils
import com.ixsanex.mobile.route.android.RouteFlutterActivity
import com.welvolor.log.EvydLog
import com.welvolor.mobile.scheme.EVYDScheme
import com.gyf.immersionbar.ImmersionBar
import egnc.moh.base.account.AccountManager
import egnc.moh.base.account.BiometricPromptUtils
import egnc.moh.base.account.OnLoginStateChangeListener
import egnc.moh.base.account.model.Model
import egnc.moh.base.utils.deeplink.DeepLinkCache
import egnc.moh.base.view.EdgeToEdgeFitUtil
import egnc.moh.obdetia.health.ReportHealth
import egnc.moh.obdetia.health.RunningSportManager
import egnc.moh.obdetia.health.SportStatus
import egnc.moh.obdetia.nativeLib.utils.ImmLeaksCleaner
import egnc.moh.obdetia.nativeLib.utils.SchemeOpenManager
import egnc.moh.obdetia.push.PushCacheManager
import egnc.moh.obdetia.push.PushManager
import io.flutter.embedding.android.FixWhiteScreenFlutter

class BruneiFlutterActivity:RouteFlutterActivity(), OnLoginStateChangeListener,LifecycleOwner, ViewModelStoreOwner, SavedStateRegistryOwner, OnBackPressedDispatcherOwner {

    /**
     * Last value passed to onWindowFocusChanged; read when the delayed check in
     * postCheckCacheAction runs, not when it is scheduled.
     */
    private var mIsFocus: Boolean = false
    /**
     * True from the end of onResume until onPause; the cache check needs both this and mIsFocus to
     * be true.
     */
    private var mIsResume: Boolean = false


    /**
     * Restored in onCreate and written in onSaveInstanceState.
     */
    private val mSavedStateRegistryController = SavedStateRegistryController.create(this)
    /**
     * A var because onCreate may swap in the store retained by the previous instance.
     */
    private var mViewModelStore: ViewModelStore = ViewModelStore()
    /**
     * Runs only when no enabled callback handles back. It calls super.onBackPressed because this
     * class's onBackPressed forwards to the dispatcher, and calling it here would loop.
     */
    private val mOnBackPressedDispatcher= OnBackPressedDispatcher{
        super.onBackPressed()
    }
    /**
     * Must stay declared before the init block, because lifecycle returns this field and is
     * read there.
     */
    private val mLifecycleRegistry = LifecycleRegistry(this)
    init {

        // On ON_STOP, drops input events still queued on the decor view; peekDecorView returns
        // null when no decor has been created yet, hence the safe calls.
        lifecycle.addObserver(LifecycleEventObserver { source, event ->
            if (event == Lifecycle.Event.ON_STOP) {
                val decorView = window?.peekDecorView()
                decorView?.cancelPendingInputEvents()
            }
        })

        lifecycle.addObserver(LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_DESTROY) {
                // Clears only on real destruction; during a configuration change the same store is
                // passed to the next instance, so clearing it would wipe the ViewModels that
                // instance restores.
                if (!this@BruneiFlutterActivity.isChangingConfigurations) {
                    viewModelStore.clear()
                }
            }
        })
        // Registered only on API 23 (M) and below.
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.M) {
            lifecycle.addObserver(ImmLeaksCleaner(this))
        }
    }


    override val savedStateRegistry: SavedStateRegistry
        get() = mSavedStateRegistryController.savedStateRegistry

    override val lifecycle: Lifecycle
        get() = mLifecycleRegistry

    override val onBackPressedDispatcher: OnBackPressedDispatcher
        get() = mOnBackPressedDispatcher

    /**
     * Registered callbacks get first chance at the back press; with none enabled, the fallback
     * built above runs.
     */
    override fun onBackPressed() {
        mOnBackPressedDispatcher.onBackPressed()
    }

    override val viewModelStore: ViewModelStore
        get() = mViewModelStore

    /**
     * Hands the store to the instance recreated after a configuration change.
     */
    override fun onRetainNonConfigurationInstance(): Any? {
        // The next instance reads this back as lastNonConfigurationInstance in onCreate.
        return mViewModelStore
    }

    override fun onStart() {
        super.onStart()
        // Every lifecycle override calls super first and then forwards the event, so observers
        // added in init see events after the Activity has handled them.
        mLifecycleRegistry.handleLifecycleEvent(Lifecycle.Event.ON_START)
        log("onStart")
    }

    override fun onStop() {
        super.onStop()
        mLifecycleRegistry .handleLifecycleEvent(Lifecycle.Event.ON_STOP)
        log("onStop")
    }

    /**
     * Save the hierarchy state.
     */
    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // Writes the registry's providers into the same bundle that performRestore reads in
        // onCreate.
        savedStateRegistry.performSave(outState)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        (lastNonConfigurationInstance as? ViewModelStore)?.let { mViewModelStore = it }
        super.onCreate(savedInstanceState)
        // Restore happens while the registry is still INITIALIZED, before ON_CREATE is dispatched
        // on the next line.
        mSavedStateRegistryController.performRestore(savedInstanceState)
        mLifecycleRegistry .handleLifecycleEvent(Lifecycle.Event.ON_CREATE);
        ImmersionBar.with(this).transparentNavigationBar()
            .statusBarDarkFont(true)
            .init()
        //设置边界
       EdgeToEdgeFitUtil.fitFlutter(this)
        //添加监听
        AccountManager.getInstance().addOnLoginStateChangeListener(this)
        // Does nothing when logged out; in that case the "SUCCESS" branch of onLoginStateChange
        // registers the token later.
        registerPushToken()
        log("onCreate")
    }

    private fun log(message: String) {
        // Adds the instance hash code and route name so that log lines from several instances can
        // be told apart.
        EvydLog.d("BruneiFlutterActivity", "[${hashCode()}]:$message--->[getRouteName:${getRouteName()}]")
    }



    override fun setContentView(layoutResID: Int) {
        // Each setContentView variant installs this activity as the decor's view-tree owners
        // before content is attached, so views inside can find the lifecycle, store and
        // saved-state owner.
        initViewTreeOwners()
        super.setContentView(layoutResID)
    }

    override fun setContentView(view: View?) {
        initViewTreeOwners()
        super.setContentView(view)
    }

    override fun setContentView(view: View?, params: ViewGroup.LayoutParams?) {
        initViewTreeOwners()
        super.setContentView(view, params)
    }

    private fun initViewTreeOwners(){
        // Each owner is set only when none is found, so an owner that is already present is never
        // replaced.
        val decorView: View = window.decorView
        when {
            decorView.findViewTreeLifecycleOwner() == null -> {
                decorView.setViewTreeLifecycleOwner(this)
            }
        }
        when {
            decorView.findViewTreeViewModelStoreOwner() == null -> {
                decorView.setViewTreeViewModelStoreOwner(this)
            }
        }
        when {
            decorView.findViewTreeSavedStateRegistryOwner() == null -> {
                decorView.setViewTreeSavedStateRegistryOwner(this)
            }
        }
    }
    override fun shouldAttachEngineToActivity(): Boolean {
        // Returning true asks the Flutter embedding to attach its engine to this activity.
        return true
    }

    override fun onPause() {
        super.onPause()
        mLifecycleRegistry .handleLifecycleEvent(Lifecycle.Event.ON_PAUSE)
        log("onPause")
        // Makes any check still pending within its one-second delay skip processing.
        mIsResume = false
    }

    override fun onPostResume() {
        super.onPostResume()
        // ON_RESUME is dispatched here, after onResume has fully finished, rather than from
        // onResume itself.
        mLifecycleRegistry .handleLifecycleEvent(Lifecycle.Event.ON_RESUME)
        log("onPostResume")
    }

    override fun onDestroy() {
        super.onDestroy()
        mLifecycleRegistry .handleLifecycleEvent(Lifecycle.Event.ON_DESTROY)
        // Pairs with the registration in onCreate so AccountManager keeps no reference to this
        // destroyed instance.
        AccountManager.getInstance().removeOnLoginStateChangeListener(this)
        log("onDestroy")

    }

    override fun onLoginStateChange(login: Model.UserData) {
        // Both logout statuses do the same teardown, "SUCCESS" registers the push token, and any
        // other status is ignored.
        when (login.loginStatus) {
            "LOGOUT", "LOGOUT_REMOVE_ACCOUNT" -> {
                EVYDScheme.getInstance().callFlutterEvent("logout",emptyMap(),null)
                BiometricPromptUtils.checkFingerPrintChanged()
                RunningSportManager.getInstance().update(SportStatus.End)
                ReportHealth.getInstance().destroy()
            }
            "SUCCESS"->{
              registerPushToken()
            }
        }
    }

    override fun onResume() {
        super.onResume()
        // Runs when the route name is null, empty or only whitespace; for example "  " trims to ""
        // and triggers onAttach.
        if (getRouteName()?.trim().isNullOrEmpty()) {
            FixWhiteScreenFlutter.onAttach(this)
        }
        log("onResume")
        mIsResume= true
    }

    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        log("onWindowFocusChanged-->$hasFocus")
        mIsFocus=hasFocus
        if(hasFocus) {
            // Only gains of focus schedule a check. Each gain schedules another, so quick focus
            // toggles can queue several runs.
            postCheckCacheAction()
        }
    }

    /**
     * 检查deeplink和push的缓存
     */
    private fun postCheckCacheAction(){
        // Runs on the UI thread after 1000 ms and captures this activity, which is passed to
        // processCache.
        ThreadUtils.runOnUiThreadDelayed({

            if (AccountManager.getInstance().isLogin) {
                log("checkCacheAction Login = true-->mIsFocus = $mIsFocus -->mIsResume = $mIsResume")
                if (mIsFocus&&mIsResume){
                    log("checkCacheAction 当前resume，并且focus状态，执行push和deeplink的缓存处理")
                    PushCacheManager.getInstance().processCache(this)
                    // Deep links are handled only once homePageDialogShowFinished is true;
                    // otherwise this run skips them and a later focus gain tries again.
                    if(DeepLinkCache.getInstance().homePageDialogShowFinished){
                        SchemeOpenManager.getInstance().handleDeepLink()
                        DeepLinkCache.getInstance().handleDeepLink()
                    }
                }
            }else{
                log("checkCacheAction Login = false")
            }
        },1000)
    }

    /**
     * 注册push 标识
     */
    private fun registerPushToken() {
        if (AccountManager.getInstance().isLogin)
            PushManager.getInstance().registerPushToken()
    }

}
