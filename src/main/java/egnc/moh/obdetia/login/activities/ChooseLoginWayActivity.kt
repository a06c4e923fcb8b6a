/*
 * Shows a sliding panel that lists the login methods other than the one named in the "loginMethod"
 * extra, and returns the user's choice as an int under CHOOSE_KEY. initData fills the actions list
 * with verification-code, password and biometric entries, each only when its conditions hold.
 * initView binds that same list to a RecyclerView and slides the panel up into view. Every click
 * handler sets action and then calls finishWithAnim, which slides the panel down and returns
 * RESULT_OK only after that animation ends. Back presses and touch-downs outside the list also
 * call finishWithAnim, so they return RESULT_OK with action still -1.
 */
package egnc.moh.obdetia.login.activities

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.animation.ObjectAnimator
import android.app.Activity
import android.content.Intent
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.text.TextUtils
import android.view.MotionEvent
import android.view.View
import android.widget.FrameLayout
import android.widget.TextView
import androidx.biometric.BiometricManager
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.blankj.utilcode.util.GsonUtils
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import egnc.moh.base.account.AccountManager
import egnc.moh.base.account.BiometricPromptUtils
import egnc.moh.base.account.model.Model
import egnc.moh.base.compat.ResourceManager
import egnc.moh.base.model.SimpleObserverFactory
import egnc.moh.base.pages.BaseActivity
import egnc.moh.base.view.LoadingButton
import egnc.moh.obdetia.login.fragments.ConfirmDialogUtils
import egnc.moh.obdetia.login.vm.LoginViewModel
import egnc.moh.obdetia.nativeLib.App
import egnc.moh.obdetia.nativeLib.R

class ChooseLoginWayActivity : BaseActivity() {
    private lateinit var rv_login_ways: RecyclerView
    private lateinit var fl_content: FrameLayout
    /**
     * Duration in milliseconds, shared by the slide-in and slide-out animations.
     */
    private val animDuration = 150
    /**
     * -1 means no method was chosen, and it stays -1 when the panel is dismissed; callers can test
     * the value with isValidAction.
     */
    private var action = -1
    /**
     * The order of insertion in initData is the display order: code, password, biometric.
     */
    private val actions = ArrayList<BindAction>()
    private lateinit var loginViewModel: LoginViewModel
    /**
     * The method named here is left out of the list. The extra uses "code", "pwd" and "touchid",
     * while BindAction tags use "vcode", "pwd" and "biometric".
     */
    private var loginMethod: String? = null

    companion object {
        const val ACTION_VC = 1
        const val ACTION_PWD = 2
        const val ACTION_O = 3
        const val CHOOSE_KEY = "choose_key"
        const val REQUEST_CODE = 1100

        /**
         * Only -1 is rejected, so any other int counts as valid, for example 0 or 4.
         */
        fun isValidAction(action: Int): Boolean {
            return action != -1
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // ColorDrawable takes an ARGB int, and 0xffffff has zero alpha, so the window background
        // is fully transparent.
        this.window.setBackgroundDrawable(ColorDrawable(0xffffff))
        overridePendingTransition(0, 0)
        super.onCreate(savedInstanceState)
    }

    override fun initData() {
        super.initData()
        // If the extra is missing this is null, every inequality check below passes, and all
        // methods are offered subject to their other conditions.
        loginMethod = intent?.getStringExtra("loginMethod")
        loginViewModel = ViewModelProvider(
            this,
            ViewModelProvider.AndroidViewModelFactory(App.app)
        )[LoginViewModel::class.java]
        if ("code" != loginMethod) {
            actions.add(
                BindAction(
                    ResourceManager.getString(this, R.string.item_vc),
                    {
                        uploadClickEvent(
                            "selectMethod",
                            mutableMapOf("selectMethod" to "code", "loginMethod" to loginMethod)
                        )
                        // This must be set before the animation starts, because finishWithAnim
                        // reads action only when the animation ends.
                        action = ACTION_VC
                        finishWithAnim()
                    },
                    "vcode"
                )
            )
        }
        if ("pwd" != loginMethod) {
            actions.add(
                BindAction(
                    ResourceManager.getString(this, R.string.item_pl),
                    {
                        uploadClickEvent(
                            "selectMethod",
                            mutableMapOf("selectMethod" to "pwd", "loginMethod" to loginMethod)
                        )
                        // it is the clicked row view passed in by the adapter, so this finds the
                        // button in that row.
                        val currentTv = it.findViewById<LoadingButton>(R.id.tv_content)
                        currentTv?.startLoading()
                        // These calls use !! on currentUser, which throws if no user is logged in;
                        // the biometric branch checks for null first.
                        val bundle =
                            mapOf(
                                "regionCode" to AccountManager.instance.currentUser!!.regionCode,
                                "mobile" to AccountManager.instance.currentUser!!.mobile
                            )
                        // Each click adds a new observer tied to this activity's lifecycle.
                        loginViewModel
                            .needPwdCheck(bundle)
                            .observe(this@ChooseLoginWayActivity, SimpleObserverFactory.wrap {
                                currentTv?.stopLoading()
                                // When data is null, loading stops and nothing else happens, so
                                // the panel stays open.
                                if (it?.data != null) {
                                    val data = it.data as Model.CheckUser

                                    // Only "active" returns the password choice.
                                    // "need_certificate", "not_found" and any other status all
                                    // show the same dialog with data.message.
                                    when (data.status) {
                                        "active" -> {
                                            action = ACTION_PWD
                                            finishWithAnim()
                                            return@wrap
                                        }

                                        "need_certificate",
                                        "not_found" -> {
                                            ConfirmDialogUtils.showDialog(
                                                data.message,
                                                supportFragmentManager!!,
                                                this@ChooseLoginWayActivity
                                            )
                                            return@wrap
                                        }
                                    }

                                    ConfirmDialogUtils.showDialog(
                                        data.message,
                                        supportFragmentManager!!,
                                        this@ChooseLoginWayActivity
                                    )
                                }
                            })
                    },
                    "pwd"
                )
            )
        }

        // Skipped when the current method is "touchid" or when there is no current user.
        if ("touchid" != loginMethod && AccountManager.instance.currentUser != null) {
            // The stored auth record for this region code and mobile is parsed into a raw map.
            // Gson gives numbers as Double here, so a status of 1 arrives as 1.0.
            val record = GsonUtils.fromJson(
                BiometricPromptUtils.getAuthRecord(
                    AccountManager.instance.currentUser!!.regionCode!!,
                    AccountManager.instance.currentUser!!.mobile!!
                ), HashMap::class.java
            )
            val requestCode = record["status"]
            // Example: 1.0 becomes 1 and passes the check, while a string "1" fails the is Number
            // test.
            if (requestCode is Number && requestCode.toInt() == 1) {
                //开启指纹认证
                if (BiometricManager.from(this)
                        .canAuthenticate(BiometricManager.Authenticators.BIOMETRIC_WEAK) == BiometricManager.BIOMETRIC_SUCCESS
                ) {
                    actions.add(
                        BindAction(
                            ResourceManager.getString(this, R.string.biometric_recongize),
                            {
                                uploadClickEvent(
                                    "selectMethod",
                                    mutableMapOf("selectMethod" to "touchid", "loginMethod" to loginMethod)
                                )
                                action = ACTION_O
                                finishWithAnim()
                            },
                            "biometric"
                        )
                    )
                }
            }
        }
    }

    override fun isUploadBySelf(): Boolean {
        return false
    }

    override fun initView() {
        setContentView(getLayoutId())
        rv_login_ways = findViewById(R.id.rv_login_ways)
        fl_content = findViewById(R.id.fl_content)
        rv_login_ways.layoutManager = LinearLayoutManager(this)
        rv_login_ways.adapter =
            object :
                BaseQuickAdapter<BindAction, BaseViewHolder>(R.layout.layout_login_way_item, actions) {
                // The last-login tag is made visible in two cases. If no last login type is
                // stored, it shows on row 0. Otherwise it shows on the row whose tag equals that
                // type, ignoring case, so "PWD" matches "pwd".
                override fun convert(holder: BaseViewHolder, item: BindAction) {
                    val currentTv = holder.getView<LoadingButton>(R.id.tv_content)
                    val crtLastTv = holder.getView<TextView>(R.id.tv_last_login_tag)
                    crtLastTv.text = ResourceManager.getString(context, R.string.lasted_login_tag)
                    val lastLoginType = AccountManager.instance.lastLoginType
                    if (TextUtils.isEmpty(lastLoginType)) {
                        if (holder.adapterPosition == 0) crtLastTv.visibility = View.VISIBLE
                    } else if (item.loginMethod.equals(lastLoginType, ignoreCase = true)) {
                        crtLastTv.visibility = View.VISIBLE
                    }
                    currentTv.text = item.name
                    // Passes the clicked row view on to the action, which the password handler
                    // needs in order to find its LoadingButton.
                    holder.itemView.setOnClickListener { item.action.onClick(it) }
                }
            }

        // Posted so that layout has run and the height is known. The panel starts one full height
        // below its resting place, for example at 600 for a height of 600, and slides to 0 over
        // 150 ms.
        fl_content.post {
            val anim = ObjectAnimator.ofFloat(
                fl_content,
                "translationY", fl_content.height.toFloat(), 0f
            )
            anim.duration = animDuration.toLong()
            anim.addListener(object : AnimatorListenerAdapter() {
                override fun onAnimationStart(animation: Animator) {
                    // The panel is made visible only once the slide-in starts.
                    fl_content.visibility = View.VISIBLE
                }

            })
            anim.start()
        }
    }

    /**
     * A touch-down that reaches the activity, meaning no child view consumed it, closes the panel.
     * Returning true consumes the event.
     */
    override fun onTouchEvent(event: MotionEvent?): Boolean {
        when (event?.action) {
            MotionEvent.ACTION_DOWN -> {
                fl_content.post {
                    finishWithAnim()
                }
                return true
            }
        }
        return super.onTouchEvent(event)
    }

    /**
     * Reverses the slide-in. The result and finish() run only in onAnimationEnd, so the panel
     * slides out fully before the activity closes.
     */
    private fun finishWithAnim() {
        val anim = ObjectAnimator.ofFloat(
            fl_content,
            "translationY", 0f, fl_content.height.toFloat()
        )
        anim.duration = animDuration.toLong()
        anim.addListener(object : AnimatorListenerAdapter() {
            override fun onAnimationEnd(animation: Animator) {
                val resultIntent = Intent()
                resultIntent.putExtra(CHOOSE_KEY, action)
                setResult(Activity.RESULT_OK, resultIntent)
                finish()
            }
        })
        anim.start()
    }

    override fun onPause() {
        super.onPause()
        // Calling this after onPause suppresses the system exit transition, matching the entry
        // transition turned off in onCreate.
        overridePendingTransition(0, 0)
    }

    /**
     * super is not called, so back slides the panel out and returns RESULT_OK with the current
     * action, which is -1 unless a method was chosen.
     */
    override fun onBackPressed() {
        finishWithAnim()
    }

    override fun getLayoutId(): Int {
        return R.layout.activity_login_way
    }
}
