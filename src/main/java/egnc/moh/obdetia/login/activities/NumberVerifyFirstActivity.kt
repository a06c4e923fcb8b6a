/*
 * Runs the first step of phone-number login: the user picks a country, types a number or picks one
 * from a history popup, accepts the policy, and moves on to the login route. initData reads the
 * launch extras and creates the ViewModel. initView binds the views and observes the stored record
 * users, and each change rebuilds the history popup through setRecordData. setListener wires the
 * input, the country label and the next button. The country picker result and a history pick both
 * replace `country`, which refreshLabel and the next button read. initView must bind the lateinit
 * views before setListener or onConfigurationChanged runs.
 */
package egnc.moh.obdetia.login.activities

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.animation.ObjectAnimator
import android.app.Application
import android.content.Intent
import android.content.res.Configuration
import android.graphics.Color
import android.os.SystemClock
import android.text.Editable
import android.text.SpannableString
import android.text.Spanned
import android.text.TextUtils
import android.text.TextWatcher
import android.text.style.ImageSpan
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.cardview.widget.CardView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.alibaba.android.arouter.launcher.ARouter
import com.blankj.utilcode.util.KeyboardUtils
import com.blankj.utilcode.util.RegexUtils
import com.blankj.utilcode.util.SPUtils
import com.blankj.utilcode.util.SizeUtils
import com.blankj.utilcode.util.ToastUtils
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.listener.OnItemClickListener
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.gyf.immersionbar.ImmersionBar

import egnc.moh.base.account.AccountManager
import egnc.moh.base.compat.ResourceManager
import egnc.moh.base.config.Constants
import egnc.moh.base.config.EvydContextWrapper
import egnc.moh.base.config.EvydEnvironment
import egnc.moh.base.database.login.UserInfo
import egnc.moh.base.makeLinks
import egnc.moh.base.pages.SimpleStateActivity
import egnc.moh.base.view.LoadingButton
import egnc.moh.obdetia.compone.CountryLoader
import egnc.moh.obdetia.compone.PressedHooker
import egnc.moh.obdetia.login.vm.LoginViewModel
import egnc.moh.obdetia.nativeLib.App
import egnc.moh.obdetia.nativeLib.R
import egnc.moh.obdetia.nativeLib.model.CountryCodeModel
import egnc.moh.obdetia.nativeLib.utils.LanguageSwitcher
import egnc.moh.obdetia.view.HelpCenterView

class NumberVerifyFirstActivity : SimpleStateActivity() {
    /**
     * Selected country. It is replaced by the picker result in onActivityResult and by a history
     * row click, and it is read by refreshLabel and by the next button when building the analytics
     * form and the route.
     */
    private var country: CountryCodeModel = CountryCodeModel("Brunei", null, "673", "bn")
    /**
     * True while the history popup is shown or opening. toggle flips it, and setRecordData resets
     * it to false because the new popup starts hidden.
     */
    private var isShowing = false
    /**
     * Popup currently added to vs_first_login, kept so the next setRecordData call can remove it
     * before adding a fresh one.
     */
    private var recordView: View? = null
    /**
     * Decides in onBackPressed whether the default back handling runs.
     */
    private val hooker = PressedHooker()
    private lateinit var et_phone: EditText
    private lateinit var model: LoginViewModel
    private var isActionBarEnable = false
    private var isLanguageEntryDisable = false//语言切换入口
    private var isPolicySelected = false//是否选择协议
    /**
     * Reads the three boolean extras, each false when absent, so a plain launch shows no title
     * bar, shows the language entry and leaves the policy unchecked. It also creates the
     * LoginViewModel with the application-level factory.
     */
    override fun initData() {
        super.initData()
        isActionBarEnable = intent.getBooleanExtra(KEY_TITLE_ENABLE, false)
        isLanguageEntryDisable = intent.getBooleanExtra(KEY_LANGUAGE_ENTRY_DISABLE, false)
        isPolicySelected = intent.getBooleanExtra(KEY_AGREE_POLICY, false)
        val factory = ViewModelProvider.AndroidViewModelFactory(App.app as Application)
        model = ViewModelProvider(this, factory).get(LoginViewModel::class.java)
        // The safe call and the `== true` check make a missing intent or a missing "animation"
        // extra keep the default window animation.
        if (intent?.getBooleanExtra("animation", false) == true) {
            window.setWindowAnimations(egnc.moh.obdetia.R.style.ActivityTranslucent);
        }
    }

    override fun initImmersionBar() {
        ImmersionBar.with(this)
            .statusBarDarkFont(true)
            .navigationBarColor(egnc.moh.obdetia.R.color.white)
            .navigationBarDarkIcon(true)
            .statusBarColor(egnc.moh.base.R.color.cFFFCFDFF)
            .fitsSystemWindows(true)
            .init()
    }

    /**
     * Refreshes every language-dependent text in place through a wrapped context instead of
     * recreating the activity. initPolicy rebuilds the policy links, so the link texts match the
     * new language.
     */
    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        val ctx = EvydContextWrapper.wrap(this, true)
        btn_next.text = ResourceManager.getString(ctx, R.string.next)
        et_phone.hint = ResourceManager.getString(ctx, R.string.phone_no_hint)
        hcv_help_center.onLanguageChanged()
        refreshLabel()
        initPolicy()
        HelpCenterView.refreshContent(findViewById<View>(R.id.btn_help_center))
    }

    private lateinit var btn_next: LoadingButton
    private lateinit var btn_label: TextView
    private lateinit var iv_clear_no: ImageView
    private lateinit var iv_show_history: ImageView
    private lateinit var cb_policy: CheckBox
    private lateinit var v_under_line: View
    private lateinit var ll_number_invalid: LinearLayout//号码错误提示
    private lateinit var tv_policy: TextView
    private lateinit var vs_first_login: ConstraintLayout
    private lateinit var ll_input: LinearLayout
    private lateinit var ll_policy: LinearLayout
    private lateinit var hcv_help_center: HelpCenterView
    //历史记录弹出的卡布和列表(内容)
    private lateinit var cv_container: CardView
    private lateinit var rv_pop: RecyclerView

    //弹出的动画
    private lateinit var objectAnimator: ObjectAnimator

    override fun initView() {
        super.initView()
        btn_next = findViewById(R.id.btn_next)
        btn_label = findViewById(R.id.btn_label)
        et_phone = findViewById(R.id.et_verify_code)
        iv_clear_no = findViewById(R.id.iv_clear_no)
        cb_policy = findViewById(R.id.cb_policy)
        v_under_line = findViewById(R.id.v_under_line)
        ll_number_invalid = findViewById(R.id.ll_number_invalid)
        iv_show_history = findViewById(R.id.iv_show_history)
        vs_first_login = findViewById(R.id.vs_first_login)
        ll_input = findViewById(R.id.ll_input)
        ll_policy = findViewById(R.id.ll_policy)
        // Sets 10dp side margins and 10dp horizontal padding on the input row, underline, error
        // hint, next button and policy row.
        resetMargin(v_under_line)
        resetMargin(ll_number_invalid)
        resetMargin(btn_next)
        resetPadding(ll_policy)
        resetPadding(ll_input)
        tv_policy = findViewById(R.id.tv_policy)
        hcv_help_center = findViewById(R.id.hcv_help_center)
        // Only the toolbar background is set here; whether the title bar is shown comes from
        // isTitleBarEnable.
        if (isActionBarEnable) viewContainer.toolbar?.setBackgroundColor(Color.WHITE)
        // Hidden until the record observer reports at least one user, which also guarantees
        // setRecordData has built cv_container and rv_pop before toggle can be reached from this
        // icon.
        iv_show_history.visibility = View.GONE
        val liveData = AccountManager.getInstance().getRecordUsers()
        // Each emission shows or hides the history icon and then rebuilds the whole popup from a
        // mutable copy of the list, so the adapter can remove rows without touching the LiveData
        // value.
        liveData.observe(this, Observer {
            if (it.isNotEmpty()) {
                iv_show_history.visibility = View.VISIBLE
            } else {
                iv_show_history.visibility = View.GONE
            }
            setRecordData(it.toMutableList())
        })
        if (!isLanguageEntryDisable) {
            LanguageSwitcher.addEnter(this)
        }
        // Sends the analytics event {"check": {"isChecked": value}} on every change. The listener
        // is set before initPolicy, so a launch with the agree-policy extra also sends one event
        // for the programmatic check.
        cb_policy.setOnCheckedChangeListener { _, isChecked ->
            val map = mutableMapOf<String, Any>()
            val checkMap = mutableMapOf<String, Any>()
            checkMap["isChecked"] = isChecked
            map["check"] = checkMap
            uploadClickEvent("checkAgreement", map)
        }

        initPolicy()
        val ctx = this
        et_phone.hint = ResourceManager.getString(ctx, R.string.phone_no_hint)
        btn_next.text = ResourceManager.getString(ctx, R.string.next)
        hcv_help_center.onLanguageChanged()
    }

    override fun applyOverrideConfiguration(overrideConfiguration: Configuration) {
        super.applyOverrideConfiguration(overrideConfiguration)
    }

    /**
     * Sets 10dp left and right margins. The view's layoutParams must be MarginLayoutParams or the
     * cast throws.
     */
    private fun resetMargin(v: View) {
        val lp = v.layoutParams as ViewGroup.MarginLayoutParams
        lp.leftMargin = SizeUtils.dp2px(10f)
        lp.rightMargin = SizeUtils.dp2px(10f)
        v.layoutParams = lp
    }

    /**
     * Sets 10dp left and right padding and sets top and bottom padding to 0, replacing any padding
     * from the layout.
     */
    private fun resetPadding(v: View) {
        v.setPadding(
            SizeUtils.dp2px(10f),
            0,
            SizeUtils.dp2px(10f),
            0
        )
    }

    /**
     * Fills the policy text and turns the user-agreement and privacy-policy substrings into links,
     * each opening its web page through EvydEnvironment. It runs from initView and again on every
     * configuration change.
     */
    private fun initPolicy() {
        val ctx = this
        tv_policy.text = ResourceManager.getString(ctx, R.string.app_policy)
        tv_policy.makeLinks(
            Pair(ResourceManager.getString(ctx, R.string.user_agreement), View.OnClickListener {
                EvydEnvironment.openWebView("/user-center-app/#/user/term-of-use", null)
            }),
            Pair(ResourceManager.getString(ctx, R.string.privacy_policy), View.OnClickListener {
                EvydEnvironment.openWebView("/user-center-app/#/user/privacy-clause", null)
            })
        )
        // A transparent highlight keeps a tapped link from showing a coloured background.
        tv_policy.highlightColor = resources.getColor(android.R.color.transparent)
        // Only ever checks the box, never clears it, so re-running this after a configuration
        // change keeps a box the user checked by hand.
        if(isPolicySelected){
            cb_policy.isChecked = isPolicySelected
        }
    }

    /**
     * Builds the country label as code, "+", region code, upper-cased. For example, code "bn" and
     * region code "673" give "BN+673".
     */
    private fun refreshLabel() {
        val text = "${country.code}+${country.regionCode}".uppercase()
        SpannableString(text)
            .apply {
                setSpan(
                    ImageSpan(
                        this@NumberVerifyFirstActivity,
                        egnc.moh.obdetia.R.mipmap.ic_launcher
                    ), length - 1, length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
                )
            }
        btn_label.text = text
    }

    /**
     * Wires all input behaviour. The final setText("") runs the text watcher once, so the screen
     * starts with the next button disabled and the clear icon hidden.
     */
    override fun setListener() {
        super.setListener()
        refreshLabel()
        firstLogin()
        et_phone.setOnFocusChangeListener { _, hasFocus ->
            if (hasFocus) {
                val liveData = model.loginRecords()
                liveData.observe(this@NumberVerifyFirstActivity, Observer {
                    it.isEmpty()
                })
            }
        }
        et_phone.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {

            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                // Any edit clears the red underline and the invalid-number hint left by a failed
                // next click.
                resetErrorState()
            }

            // The next button is enabled and the clear icon shown exactly when the field is
            // non-empty. Spaces alone count as non-empty here; trimming happens only on the next
            // click.
            override fun afterTextChanged(s: Editable) {
                val isEmpty = TextUtils.isEmpty(s.toString())
                if (isEmpty) {
                    iv_clear_no.visibility = View.GONE
                    btn_next.setEnable(false)
                } else {
                    btn_next.setEnable(true)
                    iv_clear_no.visibility = View.VISIBLE
                }
            }
        })

        iv_show_history.setOnClickListener {
            toggle()
        }
        iv_clear_no.setOnClickListener {
            et_phone.setText("")
        }
        et_phone.setText("")
    }

    /**
     * Inflates a fresh history popup and constrains it under the input row, 170dp tall, spanning
     * the parent width with a 1dp gap. It then binds a list adapter whose rows show each record's
     * number and country prefix. A row click fills the form.
     */
    private fun setRecordData(historyList: MutableList<UserInfo>) {
        val inflater = LayoutInflater.from(this)
        val rootView = inflater.inflate(R.layout.layout_pop_record, vs_first_login, false)
        // Removes the previous popup first, so repeated emissions never stack several popups in
        // vs_first_login.
        recordView?.let { vs_first_login.removeView(it) }
        recordView = rootView
        isShowing = false
        val dp170 = TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP,
            170f,
            resources.displayMetrics
        ).toInt()
        // Width 0 together with the left and right parent constraints makes the popup stretch
        // between the parent edges.
        val layoutParams = ConstraintLayout.LayoutParams(0, dp170)
        val dp1 = TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP,
            1f,
            resources.displayMetrics
        ).toInt()
        with(layoutParams) {
            topToBottom = R.id.ll_input
            leftToLeft = ConstraintLayout.LayoutParams.PARENT_ID
            rightToRight = ConstraintLayout.LayoutParams.PARENT_ID
            topMargin = dp1
        }
        vs_first_login.addView(rootView, layoutParams)
        cv_container = rootView.findViewById(R.id.cv_container)
        rv_pop = rootView.findViewById(R.id.rv_pop)
        rv_pop.layoutManager = LinearLayoutManager(this@NumberVerifyFirstActivity)
        val countryList = CountryLoader.getCountryList(false)
        val historyAdapter =
            object : BaseQuickAdapter<UserInfo, BaseViewHolder>(
                R.layout.layout_pop_list_item_phone,
                historyList
            ) {
                override fun convert(helper: BaseViewHolder, item: UserInfo) {
                    // Hides the divider on the last row only, so a single-record list shows no
                    // divider.
                    if (helper.adapterPosition == data.size - 1) {
                        helper.getView<View>(R.id.line).visibility = View.GONE
                    } else {
                        helper.getView<View>(R.id.line).visibility = View.VISIBLE
                    }
                    val btn_delete = helper.getView<View>(R.id.iv_delete)
                    btn_delete.visibility = View.VISIBLE
                    // If records remain after this delete, the popup and the history icon stay
                    // visible. Otherwise both are hidden.
                    item?.let {
                        // Removes the row from the adapter and from the stored records. That
                        // removal may trigger the record observer and rebuild the popup again.
                        btn_delete.setOnClickListener {
                            remove(item)
                            AccountManager.getInstance().removeRecord(item)
                            if (data.isNotEmpty()) {
                                item.clear()
                                iv_show_history.visibility = View.VISIBLE
                                rootView.visibility = View.VISIBLE
                            } else {
                                iv_show_history.visibility = View.GONE
                                rootView.visibility = View.GONE
                            }
                        }
                        val countryCode = helper.getView<TextView>(R.id.tv_content)
                        val countryCodeNumber = helper.getView<TextView>(R.id.tv_region_code)
                        countryCode.text = item.mobile
                        countryCodeNumber.text = ""
                        // Compares the record's region code, without its leading "+", to each map
                        // entry's "regionCode", ignoring case. On a match the row shows the
                        // upper-cased "code" followed by the record's own region code, e.g. "BN" +
                        // "+673". Non-map entries are skipped, and with no match the text stays
                        // empty. regionCode must be non-null or !! throws.
                        for (i in countryList.indices) {
                            val regionCode = item.regionCode!!
                            if (regionCode.startsWith("+")) {
                                val recordRegionCode = item.regionCode!!.substring(1)
                                if (countryList[i] is Map<*, *>) {
                                    val entryRegionCode = (countryList[i] as Map<String, *>)["regionCode"] as String
                                    if (recordRegionCode.equals(entryRegionCode, true)) {
                                        val str =
                                            ((countryList[i] as Map<*, *>)["code"] as String).uppercase()
                                        countryCodeNumber.text = str + item.regionCode
                                    }
                                }
                            }
                        }
                    }
                }
            }
        // Row click handler. It maps the record's region code to a country, fills the number,
        // refreshes the label and closes the popup through toggle.
        historyAdapter.setOnItemClickListener(object : OnItemClickListener {
            // Country list cached on first click and reused for later clicks of the same adapter.
            var list: ArrayList<*>? = null

            /**
             * Fills the phone number and country of the clicked history record.
             *
             * @param adapter  BaseQuickAdapter
             * @param view     The view whose click triggered the callback.
             * @param position The position of the view in the list.
             */
            override fun onItemClick(adapter: BaseQuickAdapter<*, *>, view: View, position: Int) {
                val data = adapter.data[position] as UserInfo
                var regionCode = data.regionCode!!
                // Loads the list only when it is null or empty, so an empty loader result is
                // fetched again on the next click.
                if (list.isNullOrEmpty()) {
                    list = CountryLoader.getCountryList()
                }
                if (regionCode.startsWith("+")) {
                    regionCode = regionCode.substring(1)
                }
                // Entries are read here as lists of name, a second string, region code and a
                // fourth string, in the order the CountryCodeModel constructor takes. The first
                // entry whose region code matches, ignoring case, wins. With no match `country`
                // keeps its previous value while the number is still filled.
                for (i in list!!.indices) {
                    val countryInfo = list!![i] as List<Any>
                    val regionCode1 = countryInfo[2] as String
                    if (regionCode1.equals(regionCode, true)) {
                        country = CountryCodeModel(
                            countryInfo[0] as String,
                            countryInfo[1] as String,
                            regionCode1,
                            countryInfo[3] as String
                        )
                        break
                    }
                }
                et_phone.setText(data.mobile)
                refreshLabel()
                toggle()
            }
        })
        rv_pop.adapter = historyAdapter
    }

    /**
     * Wires the two buttons that leave the screen: the country label opens the picker for a
     * result, and the next button validates and routes on.
     */
    private fun firstLogin() {
        // Captured by the listener closure, so it persists across clicks for the life of this
        // listener.
        var mLastClickTime = 0L
        btn_label.setOnClickListener {
            val currentTimeMills = SystemClock.elapsedRealtime()
            val timeSpan = currentTimeMills - mLastClickTime
            // Ignores a click within 1000 ms of the last accepted one, so a double tap opens the
            // picker once. The first click passes because elapsedRealtime counts from boot.
            if (timeSpan <= 1000) {
                return@setOnClickListener
            }
            mLastClickTime = currentTimeMills
            with(ARouter.getInstance().build("/main/country_code")) {
                withString("code", country.code)
                navigation(
                    this@NumberVerifyFirstActivity,
                    CODE_REQUEST_COUNTY
                )
            }
        }
        btn_next.setOnClickListener {
            var str = et_phone.text.toString()
            // Trims leading and trailing characters up to the space, which covers control
            // characters as well as spaces.
            str = str.trim { it <= ' ' }
            val noClickMap = mutableMapOf<String, Any>()
            val formMap = mutableMapOf<String, Any>()
            formMap["phone"] = str
            formMap["country"] = country
            noClickMap["form"] = formMap
            // The analytics event is sent before any check, so it fires even when the policy is
            // unchecked or the number is rejected.
            uploadClickEvent("next", noClickMap)

            resetErrorState()
            if (cb_policy.isChecked) {
                var isNumberValid: Boolean = !TextUtils.isEmpty(str)
                // Only region codes 86 and 673 get extra rules. For 86 the number must pass
                // isMobileSimple. For 673 it must be exactly 7 characters, so "1234567" passes and
                // "123456" fails. Any other region accepts any non-empty number.
                if (country.regionCode.equals("86", ignoreCase = true) && isNumberValid) {
                    isNumberValid = RegexUtils.isMobileSimple(str)
                }
                if (country.regionCode.equals("673", ignoreCase = true) && isNumberValid) {
                    isNumberValid = str.length == 7
                }
                // On failure this returns before the keyboard is hidden, so it stays up for
                // correction.
                if (TextUtils.isEmpty(str) || !isNumberValid) {
                    displayErrorState()
                    return@setOnClickListener
                } else {
                    if (!TextUtils.isEmpty(str)) {
                        val verifyCodeStr = str
                        // The number and the region code are saved only when the number differs,
                        // ignoring case, from the last saved one. A repeat of the same number with
                        // a new country therefore keeps the old stored region code.
                        val prevMobile: String? =
                            SPUtils.getInstance().getString(Constants.PREV_MOBILE)
                        if (TextUtils.isEmpty(prevMobile) || !prevMobile.equals(
                                verifyCodeStr,
                                ignoreCase = true
                            )
                        ) {
                            SPUtils.getInstance().put(Constants.PREV_MOBILE, verifyCodeStr)
                            SPUtils.getInstance().put(Constants.PREV_REGION_CODE, country.regionCode)
                        }

                        // Routes to the login page with the selected country under
                        // "country_code_result" and the trimmed number under PHONE_KEY.
                        with(
                            ARouter
                                .getInstance()
                                .build("/main/login")
                                .withParcelable("country_code_result", country)
                        ) {
                            withString(NumberVerifyFirstActivity.PHONE_KEY, str)
                                .navigation()
                        }
                    }
                }
            } else {
                // With the policy unchecked, no number checks run; only a toast is shown.
                ToastUtils.showShort(ResourceManager.getString(this, R.string.agree_policy))
            }
            KeyboardUtils.hideSoftInput(et_phone)
        }
    }

    /**
     * Slides the history card by the list height over 150ms, down into place to open and back up
     * to close. Visibility turns on at the start of opening and off at the end of closing, so the
     * card is visible for the whole slide.
     */
    private fun toggle() {
        objectAnimator = if (!isShowing) {
            ObjectAnimator.ofFloat(cv_container, "translationY", -rv_pop.height.toFloat(), 0f)
                .apply {
                    addListener(object : AnimatorListenerAdapter() {
                        override fun onAnimationStart(animation: Animator) {
                            cv_container.visibility = View.VISIBLE
                        }
                    })
                }
        } else {
            ObjectAnimator.ofFloat(cv_container, "translationY", 0f, -rv_pop.height.toFloat())
                .apply {
                    addListener(object : AnimatorListenerAdapter() {
                        override fun onAnimationEnd(animation: Animator) {
                            cv_container.visibility = View.GONE
                        }
                    })
                }
        }
        objectAnimator.duration = 150
        objectAnimator.start()
        // The flag flips as soon as the animation starts, so a second tap mid-slide starts the
        // opposite animation from its start value.
        isShowing = !isShowing
    }


    /**
     * 显示错误状态
     */
    private fun displayErrorState() {
        v_under_line.setBackgroundColor(
            ContextCompat.getColor(
                this@NumberVerifyFirstActivity,
                egnc.moh.base.R.color.cFFE35B45
            )
        )
        // Shows the invalid-number hint together with the red underline. Both are undone by
        // resetErrorState.
        ll_number_invalid.visibility = View.VISIBLE
    }

    /**
     * 重置状态
     */
    private fun resetErrorState() {
        // Called on every text change, before each next-click check and after a new country is
        // picked.
        v_under_line.setBackgroundColor(
            ContextCompat.getColor(
                this@NumberVerifyFirstActivity,
                egnc.moh.base.R.color.cFFE7E9EC
            )
        )
        ll_number_invalid.visibility = View.GONE
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Only the picker request started by the country label is handled here. Cancelled results
        // and other request codes are ignored.
        if (resultCode == RESULT_OK && requestCode == CODE_REQUEST_COUNTY) {
            // Both the intent and the parcelable extra must be present, or the `!!` throws.
            val result: CountryCodeModel = data!!.getParcelableExtra("country_code_result")!!
            country = result
            // `country` is replaced before this check, so an empty region code keeps the new model
            // but leaves the label and the error state unchanged.
            if (TextUtils.isEmpty(country.regionCode)) return
            resetErrorState()
            refreshLabel()
        }
    }

    override fun isTitleBarEnable(): Boolean = isActionBarEnable

    override fun adjustMarginId(): Int = R.id.ic_app


    override fun getLayoutId(): Int {
        return R.layout.activity_number_verify
    }

    override fun onBackPressed() {
        // The hooker receives the default back behaviour as a callback and decides whether to
        // invoke it.
        hooker.onBackPressed {
            super.onBackPressed()
        }
    }

    companion object {
        const val KEY_TITLE_ENABLE = "key_title_enable" // 普通登录页顶栏是否展示
        const val KEY_LANGUAGE_ENTRY_DISABLE = "key_language_entry_disable" // 是否展示语言切换入口
        const val KEY_AGREE_POLICY = "key_agree_policy" // 是否勾选协议
        /**
         * Request code matched in onActivityResult to recognise the country picker's result.
         */
        private const val CODE_REQUEST_COUNTY = 1024 //国家列表请求码
        const val PHONE_KEY = "phone_key" //输入的手机号
    }
}
