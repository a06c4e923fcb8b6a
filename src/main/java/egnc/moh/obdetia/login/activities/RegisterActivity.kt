/*
 * Drives an identity check screen where the user picks an ID type from a slide-down list, enters
 * the ID number and a birth date, and also picks a country when the type is passport. Every edit
 * or selection re-runs checkInput to enable or disable the Next button. Next turns the form into a
 * parameter map through componentParams, sends it with LoginViewModel.checkId, and
 * handleRegisterObserver routes the reply to registration, an "already exists" dialog,
 * primary-account authentication or password entry. The fields type, country and birthDate are
 * shared by validation, the request and navigation. Open hooks let subclasses change the texts,
 * items and handling.
 */
package egnc.moh.obdetia.login.activities

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.animation.ObjectAnimator
import android.app.Application
import android.content.Intent
import android.os.Bundle
import android.text.Editable
import android.text.InputFilter
import android.text.TextUtils
import android.text.TextWatcher
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import androidx.cardview.widget.CardView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.res.ResourcesCompat
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.alibaba.android.arouter.launcher.ARouter
import com.bigkoo.pickerview.builder.TimePickerBuilder
import com.bigkoo.pickerview.listener.OnTimeSelectListener
import com.bigkoo.pickerview.view.TimePickerView
import com.blankj.utilcode.util.ActivityUtils
import com.blankj.utilcode.util.KeyboardUtils
import com.blankj.utilcode.util.SizeUtils
import com.chad.library.adapter.base.BaseQuickAdapter
import com.welvolor.log.EvydLog
import com.gyf.immersionbar.ImmersionBar
import com.jeremyliao.liveeventbus.LiveEventBus
import egnc.moh.base.account.model.Model
import egnc.moh.base.model.BaseBean
import egnc.moh.base.compat.ResourceManager
import egnc.moh.base.database.login.UserInfo
import egnc.moh.base.model.SimpleObserverFactory
import egnc.moh.base.pages.SimpleStateActivity
import egnc.moh.base.view.LoadingButton
import egnc.moh.obdetia.login.adpter.FormattingTextWatcher
import egnc.moh.obdetia.login.vm.LoginViewModel
import egnc.moh.obdetia.nativeLib.App
import egnc.moh.obdetia.nativeLib.R
import egnc.moh.obdetia.nativeLib.activities.ResetPwdAuthenticateActivity
import egnc.moh.obdetia.nativeLib.model.CountryCodeModel
import egnc.moh.obdetia.nativeLib.utils.ViewUtils
import egnc.moh.obdetia.nativeLib.view.SimpleDialog
import java.util.ArrayList
import java.util.Calendar

/**
 * Open base screen: the protected fields and open methods below are the points a subclass
 * overrides or reads.
 */
open class RegisterActivity : SimpleStateActivity() {

    /**
     * Assigned in initData and used by doNext, so a click on Next relies on initData having run
     * first.
     */
    protected lateinit var model: LoginViewModel

    protected lateinit var type_tv_important: TextView
    protected lateinit var type_tv_item_name: TextView
    protected lateinit var type_et_type_select: TextView
    protected lateinit var type_iv_type_select: ImageView
    protected lateinit var no_ll_item_content_prefix: View
    protected lateinit var no_et_item_content: EditText
    protected lateinit var no_tv_item_name: TextView
    protected lateinit var no_tv_important: TextView
    protected lateinit var tv_prompt: TextView

    protected lateinit var country_tv_name: TextView
    protected lateinit var country_tv_item_title: TextView
    protected lateinit var country_iv_icon: ImageView

    protected lateinit var date_tv_name: TextView
    protected lateinit var country_item_container: View
    protected lateinit var date_item_container: View

    protected lateinit var btn_next: LoadingButton
    protected lateinit var rv_pop: RecyclerView
    protected lateinit var cv_container: CardView

    /**
     * The animator is rebuilt on each toggle; isShowing records whether the type list is open.
     */
    private var objectAnimator: ObjectAnimator? = null
    private var isShowing = false

    /**
     * Selected ID type: -1 until a list item is chosen, then 0 passport, 1 IC or 2 birth
     * certificate, as componentParams and getIdType read it.
     */
    protected var type: Int = -1

    /**
     * Posted as the "memberId" extra in onNewResetPwd; stays empty unless something assigns it.
     */
    protected var memberId: String = ""
    /**
     * Null until the country picker returns one; checkInput requires it only when type is 0.
     */
    private var country: CountryCodeModel? = null
    private var datePickerDialog: TimePickerView? = null
    /**
     * Stored as year-month-day with two-digit month and day, and empty until a date is confirmed;
     * checkInput treats empty as incomplete.
     */
    protected var birthDate: String = ""
    /**
     * Created in setListener but attached to the ID field only while IC is selected (see
     * resetIDInputTextWatcher).
     */
    private var mNoEtTextWatcher: FormattingTextWatcher? = null

    override fun getLayoutId() = R.layout.activity_register_entry

    override fun initData() {
        super.initData()
        // The factory is built on the application object from App.app, and the provider is scoped
        // to this activity.
        model = ViewModelProvider(
            this,
            ViewModelProvider.AndroidViewModelFactory(App.app as Application)
        )
            .get(LoginViewModel::class.java)
    }

    /**
     * One bundle is reused by every toRegister call; each call overwrites the same keys.
     */
    private val info: Bundle = Bundle()
    /**
     * Indexed by the zero-based Calendar month, so the array needs twelve entries.
     */
    private val monthList = ResourceManager.getStringArray(App.app, R.array.date_month)

    /**
     * Builds the display text, for example day 5, month 0, year 1990 gives "05 " + monthList[0] +
     * " 1990".
     */
    private fun format2(dayOfMonth: Int, month: Int, year: Int): String {
        var d = ""
        d += if (dayOfMonth < 10) {
            "0$dayOfMonth"
        } else {
            dayOfMonth
        }
        d += " " + monthList[month] + " " + year
        return d
    }

    /**
     * Turns a zero-based Calendar month into a one-based two-digit string: 8 gives "09", 11 gives
     * "12".
     */
    private fun pairMonth(num: Int): String {
        val mth = num + 1
        return if (mth < 10) "0$mth" else "$mth"
    }

    private fun pairDay(num: Int): String {
        return if (num < 10) "0$num" else "$num"
    }

    /**
     * The picker is built lazily once and reused; its first shown date is 1 January 1990.
     */
    private fun showDateDialog() {
        if (datePickerDialog == null) {
            val instance = Calendar.getInstance()
            instance.set(Calendar.YEAR, 1990)
            instance.set(Calendar.MONTH, 0)
            instance.set(Calendar.DAY_OF_MONTH, 1)
            datePickerDialog = TimePickerBuilder(this,
                OnTimeSelectListener { date, v ->
                    val instance1 = Calendar.getInstance()
                    instance1.time = date
                    val year = instance1[Calendar.YEAR]
                    val month = instance1[Calendar.MONTH]
                    val day = instance1[Calendar.DAY_OF_MONTH]
                    date_tv_name.text = format2(day, month, year)
                    // For 3 February 1990, month is 1 and this gives "1990-02-03".
                    birthDate = "$year-${pairMonth(month)}-${pairDay(day)}"
                    btn_next.setEnable(checkInput())
                })
                .setDate(instance)
                .setLayoutRes(R.layout.pickerview_custom) { v ->
                    val tv_cancel = v.findViewById<TextView>(R.id.tv_cancel)
                    val tv_confirm = v.findViewById<TextView>(R.id.tv_confirm)
                    tv_cancel.text = ResourceManager.getString(this, R.string.cancel)
                    tv_confirm.text = ResourceManager.getString(this, R.string.confirm)
                    // datePickerDialog has been assigned by the time any of these buttons can be
                    // clicked.
                    tv_cancel.setOnClickListener { datePickerDialog!!.dismiss() }
                    tv_confirm.setOnClickListener {
                        datePickerDialog!!.returnData()
                        datePickerDialog!!.dismiss()
                    }
                }
                .setContentTextSize(18)
                .setTypeFace(ResourcesCompat.getFont(this, R.font.lato_regular))
                .setLineSpacingMultiplier(1.8f)
                .setItemVisibleCount(7)
                .setLabel("", "", "", "", "", "")
                .build()
        }
        // The keyboard hide is requested first, and the picker is posted 50 ms later rather than
        // shown in the same call.
        KeyboardUtils.hideSoftInput(ActivityUtils.getTopActivity())
        date_item_container.postDelayed({ datePickerDialog?.show() } , 50)
    }

    /**
     * Binds the views and fills their texts. The ID-number row ids are looked up from the root,
     * while the country and date rows reuse the same item layouts and are looked up inside their
     * containers.
     */
    override fun initView() {
        super.initView()
        ImmersionBar.with(this).statusBarDarkFont(true)
            .init()
        type_tv_item_name = findViewById(R.id.type_tv_item_name)
        type_tv_important = findViewById(R.id.type_tv_important)
        type_et_type_select = findViewById(R.id.type_et_type_select)
        type_iv_type_select = findViewById(R.id.type_iv_type_select)
        no_tv_item_name = findViewById(R.id.tv_item_name)
        no_tv_important = findViewById(R.id.tv_important)
        no_et_item_content = findViewById(R.id.et_item_content)
        no_ll_item_content_prefix = findViewById(R.id.ll_item_prefix)
        btn_next = findViewById(R.id.btn_next)
        tv_prompt = findViewById(R.id.tv_prompt)

        country_item_container = findViewById(R.id.v_id_country)
        // These ids are also used by the type row, so the lookup is scoped to
        // country_item_container to get the country row's own views.
        country_tv_name = country_item_container.findViewById(R.id.type_et_type_select)
        country_iv_icon = country_item_container.findViewById(R.id.type_iv_type_select)
        country_tv_item_title = country_item_container.findViewById(R.id.type_tv_item_name)

        date_item_container = findViewById(R.id.v_id_date)
        // The date row reuses the text-input layout; its content view opens the picker on click
        // instead of taking typed input.
        date_tv_name = date_item_container.findViewById(R.id.et_item_content)
        date_item_container.findViewById<TextView>(R.id.tv_item_name).text =
            ResourceManager.getString(this, R.string.title_birth_date_signup)
        date_item_container.findViewById<TextView>(R.id.tv_important).visibility = View.VISIBLE

        date_tv_name.hint = ResourceManager.getString(this, R.string.date_of_birth_hint_signup)
        date_tv_name.setOnClickListener { showDateDialog() }

        resetPadding(findViewById(R.id.cl_select_container))

        tv_prompt.text = ResourceManager.getString(this, R.string.first_login_propmt)
        type_tv_item_name.text = ResourceManager.getString(this, R.string.type_title)
        no_tv_item_name.text = ResourceManager.getString(this, R.string.id_number)
        country_tv_item_title.text = ResourceManager.getString(this, R.string.country)
        country_tv_name.hint = ResourceManager.getString(this, R.string.country_select_hint)
        country_iv_icon.setImageResource(R.mipmap.arrow_right)
        type_et_type_select.hint = ResourceManager.getString(this, R.string.select_input_hint)
        no_et_item_content.hint = ResourceManager.getString(this, R.string.content_input_hint)
        btn_next.setText(ResourceManager.getString(this, R.string.next))

        // Adds the type list below the type row; the listeners that set type are registered here.
        setRecordData(findViewById(R.id.cl_container))

        // The hooks run after the default texts, so a subclass can replace them.
        updatePagePrompt(tv_prompt)
        updateItemInfo()
    }

    override fun setListener() {
        super.setListener()
        newResetPwd()
        // The watcher only formats text once resetIDInputTextWatcher attaches it for IC.
        mNoEtTextWatcher = FormattingTextWatcher(no_et_item_content)
        // Each change re-runs checkInput, which also resets the field's length filter for the
        // current type.
        no_et_item_content.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
            }

            override fun afterTextChanged(s: Editable?) {
                btn_next.setEnable(checkInput())
            }
        })
        // Opens the country picker with request code 100, which onActivityResult handles. The
        // current code is passed along and is null when no country is chosen.
        country_item_container.setOnClickListener {
            ARouter.getInstance()
                .build("/main/country_code")
                .withString("country_region", "type_country_region")
                .withString("code", country?.code)
                .navigation(this, 100)
        }
        // Validation is checked again at click time. For a known type, the displayed (possibly
        // formatted) input is converted by ViewUtils before it is sent.
        btn_next.setOnClickListener {
            if (!checkInput()) return@setOnClickListener
            var input = no_et_item_content.text.toString().trim()
            transTypeToIdType(type)?.let { idType ->
                input = ViewUtils.getInterfaceValueViaFormatValue(idType, input)
            }
            doNext(type, input, birthDate, country, getObserverHandler(type, input, country, birthDate))
        }
    }
    /**
     * The subscription is tied to this activity's lifecycle, so events stop arriving once it is
     * destroyed.
     */
    private fun newResetPwd() {
        EvydLog.d("Add_member_bus_track", "RegisterActivity_newResetPwd", null)
        LiveEventBus.get("New_Forgot_password", Boolean::class.java).observe(this,
            Observer {
                onNewResetPwd(it)
            })
    }

    /**
     * A false status does nothing. On true, finishToActivity with true also finishes this
     * activity; it then posts an intent carrying status 1 and memberId on "Add_member".
     */
    protected open fun onNewResetPwd(status: Boolean) {
        EvydLog.d("Add_member_bus_track", "RegisterActivity_onNewResetPwd-->$status", null)
        if (status) {
            ActivityUtils.finishToActivity(this, true)
            val intentMemberInfo = Intent()
            intentMemberInfo.putExtra("status", 1)
            intentMemberInfo.putExtra("memberId", memberId)
            LiveEventBus.get<Any>("Add_member").post(intentMemberInfo)
            EvydLog.d("Add_member_bus_track", "RegisterActivity_New_Forgot_password-true-->post", null)
        }
    }

    /**
     * Builds the reply handler from the same componentParams call that doNext uses, so the
     * reported form matches the request.
     */
    protected open fun getObserverHandler(
        type: Int,
        input: String,
        country: CountryCodeModel?,
        birthDate: String
    ): Observer<Any> {
        return handleRegisterObserver(input, componentParams(type, input, country, birthDate))
    }

    /**
     * Starts the button spinner. The observer is responsible for stopping it, because this method
     * returns before the reply arrives.
     */
    protected open fun doNext(
        type: Int,
        input: String,
        birthDate: String,
        country: CountryCodeModel?,
        observerHandler: Observer<Any>
    ) {
        startLoading()
        val map = componentParams(type, input, country, birthDate)
        uploadClickEvent("next", mutableMapOf("form" to map))
        model.checkId(map).observe(this, observerHandler)
    }

    /**
     * Maps the type to request keys: 0 gives nationality plus passport, 1 gives icNumber, 2 gives
     * birthCertificateId. Any other type gives an empty map, and birthDate is not part of the map
     * here.
     */
    protected open fun componentParams(
        type: Int,
        input:
        String,
        country: CountryCodeModel?,
        birthDate: String
    ): Map<String, Any?> {
        val map = mutableMapOf<String, Any?>()
        when (type) {
            0 -> {
                map.put("nationality", country?.code)
                map.put("passport", input)
            }
            1 -> {
                map.put("icNumber", input)
            }
            2 -> {
                map.put("birthCertificateId", input)
            }
        }

        return map
    }


    override fun startLoading() {
        btn_next.startLoading()
    }

    override fun stopLoading() {
        btn_next.stopLoading()
    }

    /**
     * Every call first clears the length limit. A 9-character limit is set only when the type is 1
     * and every other required value is present. A LengthFilter limits later edits and does not
     * shorten text already in the field, so text longer than 9 characters keeps Next disabled.
     */
    protected open fun checkInput(): Boolean {
        var isEnable = true
        no_et_item_content.filters = arrayOf(InputFilter.LengthFilter(Int.MAX_VALUE))
        if (type == -1 ||
            (type == 0 && null == country) ||
            TextUtils.isEmpty(no_et_item_content.text)||
            TextUtils.isEmpty(birthDate)
        ) isEnable = false
        else if (type == 1) {
            // IC numbers are limited to 9 characters
            no_et_item_content.filters = arrayOf(InputFilter.LengthFilter(9))
            if (no_et_item_content.text.length > 9) isEnable = false
        }else{
            no_et_item_content.filters = arrayOf(InputFilter.LengthFilter(Int.MAX_VALUE))
        }
        return isEnable
    }

    /**
     * Passes the check result plus a bundle holding the numeric idType and the submitted number.
     */
    private fun primaryAccount(data: Model.CheckUserIdData, extras: Bundle) {
        ARouter.getInstance()
            .build("/main/authentication_primary_account")
            .withParcelable("data", data)
            .withBundle("extras", extras)
            .navigation()
    }

    /**
     * Opens password entry with the user info built from the check result.
     */
    protected open fun authWithMember(userInfo: UserInfo) {
        ARouter.getInstance()
            .build("/main/password_enter")
            .withParcelable("data", userInfo)
            .withInt("key_scene_code", 5)
            .withInt("from", 3)
            .navigation()
    }

    /**
     * owner is true when the check returned no data and false on the fallback branch. The ID is
     * re-read from the field, so it is the displayed text, not the converted value.
     */
    protected fun toRegister(owner: Boolean) {
        val idName = getIdNameByType(type)
        val idNo = no_et_item_content.text.toString().trim()
        info.putBoolean("owner", owner)
        info.putString("ID", idNo)
        info.putString("birthDate", birthDate)
        info.putParcelable("country", country)
        info.putString("register_type", idName)
        ARouter.getInstance().build("/main/information").with(info).navigation()
    }

    /**
     * Any type other than 0 or 2, including the unselected -1, maps to "IC".
     */
    protected open fun getIdNameByType(type:Int): String {
        return when(type){
            0->"PASSPORT"
            2->"BID"
            else->"IC"
        }
    }

    /**
     * The cast throws if the view's layout params are not MarginLayoutParams; both side margins
     * are set to 10dp in pixels.
     */
    private fun resetMargin(view: View) {
        val layoutParams = view.layoutParams
        val params: ViewGroup.MarginLayoutParams =
            layoutParams as ViewGroup.MarginLayoutParams
        params.leftMargin = SizeUtils.dp2px(10f)
        params.rightMargin = SizeUtils.dp2px(10f)
        view.layoutParams = params
    }

    /**
     * Keeps top and bottom padding at 0 and sets left and right to 10dp.
     */
    private fun resetPadding(view: View) {
        view.setPadding(
            SizeUtils.dp2px(10f),
            0,
            SizeUtils.dp2px(10f),
            0
        )
    }

    /**
     * Only an OK result for request 100 is handled. country is replaced by the returned extra, and
     * the label and button state are refreshed only when it is non-null.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (resultCode == RESULT_OK && requestCode == 100) {
            country =
                data?.getParcelableExtra<CountryCodeModel>("country_code_result")
            country?.let {
                country_tv_name.text = it.displayName
                btn_next.setEnable(checkInput())
            }
        }
    }

    /**
     * Branch order matters. Success with no data means a new owner registration; searchStatus 1
     * shows the exists dialog before isMain is checked; then isMain, then certificateStatus 1;
     * anything else registers as a non-owner.
     */
    private fun handleRegisterObserver(
        input: String,
        map: Map<String, Any?>
    ): Observer<Any> {
        return (SimpleObserverFactory
            .wrap<BaseBean<Model.CheckUserIdData>> { bean ->
                uploadResponseEvent(
                    "selectIdType",
                    mutableMapOf("form" to map),
                    bean
                )
                // A failed response does no navigation and only falls through to stopLoading.
                if (bean.isSuccess) {
                    val data = bean.data as Model.CheckUserIdData?
                    if (data == null) {
                        toRegister(true)
                        stopLoading()
                        return@wrap
                    }
                    // The server's statusMsg is shown as the dialog text, with a single OK button.
                    if (data.searchStatus != null && data.searchStatus == 1) {
                        SimpleDialog
                            .Builder()
                            .markResource(R.mipmap.dialog_authen_icon)
                            .content(data.statusMsg)
                            .isSingleOpt(true)
                            .singleOpt(ExistingUserDialogListener(this), ResourceManager.getString(this,R.string.ok), SimpleDialog.TypeButton.DEFAULT_SOLID)
                            .build().show(supportFragmentManager, "user_exist")
                    } else if (data.isMain) {
                        // input here is the value already converted in the Next handler.
                        val bundle =  Bundle()
                        bundle.putInt("idType", type)
                        bundle.putString("number", input)
                        primaryAccount(data, bundle)
                    } else if (data.certificateStatus == 1) {
                        // The certificate status is stored as its string form, and owner is 1 or 0
                        // from isMain.
                        val userInfo = UserInfo().apply {
                            regionCode = data.regionCode
                            mobile = data.mobile
                            idNumber = input
                            certificateStatus = data.certificateStatus.toString()
                            memberId = data.memberId
                            owner = if (data.isMain) 1 else 0
                            // The outer activity's type is named explicitly to avoid any member of
                            // UserInfo inside apply.
                            idType = getIdType(this@RegisterActivity.type)
                        }
                        authWithMember(userInfo)
                    }else{
                       toRegister(false)
                    }
                }
                // Reached on every path except the null-data return, so the spinner stops after a
                // dialog, a navigation or a failure.
                stopLoading()
            }) as Observer<Any>
    }
    /**
     * Uses the same key names as componentParams; unknown types, including -1, fall back to
     * "icNumber".
     */
    fun getIdType(type: Int): String {
        return when (type) {
            0 -> "passport"
            1 -> "icNumber"
            2 -> "birthCertificateId"
            else -> "icNumber"
        }
    }

    /**
     * The list is inflated into the given ConstraintLayout with width 0 (match constraints) under
     * the v_type row and a 1dp top gap, so it lines up with the row.
     */
    private fun setRecordData(viewGroup: ConstraintLayout) {
        val view = LayoutInflater.from(this).inflate(R.layout.layout_pop_type_select, viewGroup, false)
        val popLayoutParams = ConstraintLayout.LayoutParams(0, ConstraintLayout.LayoutParams.WRAP_CONTENT)
        popLayoutParams.topToBottom = R.id.v_type
        popLayoutParams.leftToLeft = R.id.v_type
        popLayoutParams.rightToRight = R.id.v_type
        popLayoutParams.topMargin = TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP, 1f, resources.displayMetrics).toInt()
        viewGroup.addView(view, popLayoutParams)

        rv_pop = view.findViewById(R.id.rv_pop)
        cv_container = view.findViewById(R.id.cv_container)
        val list = getIDItems()
        val data: MutableList<String> = ArrayList()
        data.addAll(list.asList())
        rv_pop.layoutManager = LinearLayoutManager(this)
        val itemIdTypeAdapter = TypeListAdapter(data, R.layout.layout_pop_list_item)
        itemIdTypeAdapter.setOnItemClickListener { adapter: BaseQuickAdapter<*, *>,
                                                   view1: View,
                                                   position: Int ->
            type_et_type_select.text =
                adapter.data[position] as String
            // The position is translated, not used directly, because the list order differs from
            // the type codes.
            type = transformTypeByPosition(position)
            // The country row is shown only when the chosen type names "PASSPORT"; checkInput also
            // requires a country only for type 0.
            if (getIdNameByType(type).equals("PASSPORT",true)){
                country_item_container.visibility = View.VISIBLE
            }else {
                country_item_container.visibility = View.GONE
            }
            toggle()
            // Runs before the field is cleared below; clearing fires the text watcher, which runs
            // checkInput again.
            btn_next.setEnable(checkInput())
            uploadClickEvent("selectIdType", null)
            // Clears any typed number, so switching type always starts with an empty field and the
            // matching hint.
            resetIDInputHint()
            resetIDInputTextWatcher()
            onSelectTypeChange(type)

        }
        rv_pop.adapter = itemIdTypeAdapter
        // Tapping the type row opens or closes the list and re-validates.
        type_et_type_select.setOnClickListener {
            toggle()
            btn_next.setEnable(checkInput())
        }
    }
    /**
     * The order of this array must agree with transformTypeByPosition.
     */
    protected open fun getIDItems(): Array<String> {
        return ResourceManager.getStringArray(this,R.array.id_items)
    }

    /**
     * Opening slides the card from minus its height to 0 and makes it visible when the animation
     * starts. Closing slides it back up and hides it when the animation ends. isShowing flips at
     * once, so the next tap always runs the opposite direction.
     */
    private fun toggle() {
        if (!isShowing) {
            objectAnimator = ObjectAnimator.ofFloat(
                cv_container, "translationY",
                -cv_container.height.toFloat(), 0f
            )
            objectAnimator?.addListener(object : AnimatorListenerAdapter() {
                override fun onAnimationStart(animation: Animator) {
                    cv_container.visibility = View.VISIBLE
                }
            })

        } else {
            // Uses the card's height at the moment of the call as the slide distance.
            objectAnimator = ObjectAnimator.ofFloat(cv_container, "translationY", 0f, -cv_container.height.toFloat())
            objectAnimator?.addListener(object : AnimatorListenerAdapter() {
                override fun onAnimationEnd(animation: Animator) {
                    cv_container.visibility = View.GONE
                }
            })
        }
        objectAnimator?.setDuration(150)
        objectAnimator?.start()
        isShowing = !isShowing
    }

    override fun title():String {
        return getString(R.string.id_verification)
    }

    /**
     * Returns null for -1 or any unknown type; callers treat null as "no formatting, default
     * hint".
     */
    private fun transTypeToIdType(type: Int): ResetPwdAuthenticateActivity.RegisterType? {
        return when (type) {
            0 -> { ResetPwdAuthenticateActivity.RegisterType.PASSPORT }
            1 -> { ResetPwdAuthenticateActivity.RegisterType.IC }
            2 -> { ResetPwdAuthenticateActivity.RegisterType.BID }
            else -> null
        }
    }
    /**
     * An unknown type and passport both get the generic content hint.
     */
    private fun resetIDInputHint() {
        val idType = transTypeToIdType(type)
        no_et_item_content.setText("")
        no_et_item_content.hint = idType?.let {
            when (it) {
                ResetPwdAuthenticateActivity.RegisterType.BID -> ResourceManager.getString(this, R.string.bc_input_hint)
                ResetPwdAuthenticateActivity.RegisterType.IC -> ResourceManager.getString(this, R.string.ic_input_hint)
                else -> ResourceManager.getString(this, R.string.content_input_hint)
            }
        } ?: ResourceManager.getString(this, R.string.content_input_hint)
    }

    /**
     * The watcher is always removed before being added again, so it is attached at most once. The
     * IC branch sets separator position 2 before attaching; every other case leaves it detached.
     */
    private fun resetIDInputTextWatcher() {
        transTypeToIdType(type)?.let {
            when (it) {
                ResetPwdAuthenticateActivity.RegisterType.BID -> {
                    no_et_item_content.removeTextChangedListener(mNoEtTextWatcher)
                }
                ResetPwdAuthenticateActivity.RegisterType.IC -> {
                    no_et_item_content.removeTextChangedListener(mNoEtTextWatcher)
                    mNoEtTextWatcher?.setSeparatorPosition(2)
                    no_et_item_content.addTextChangedListener(mNoEtTextWatcher)
                }
                else -> {
                    no_et_item_content.removeTextChangedListener(mNoEtTextWatcher)
                }
            }
        } ?: no_et_item_content.removeTextChangedListener(mNoEtTextWatcher)
    }


    override fun hasShadow(): Boolean {
        return true
    }

    override fun hasTitle(): Boolean {
        return true
    }

    /**
     * Called last after a type change, once hint, watcher and button state are updated.
     */
    protected open fun onSelectTypeChange(type: Int) {

    }

    // maps a list position to an ID type (0 = passport, 1 = IC, 2 = birth certificate)
    protected open fun transformTypeByPosition(pos:Int):Int{
        // For example, position 0 gives 1 (IC), 1 gives 2, and 2 gives 0 (passport). Any position
        // past 2 also gives IC.
        val type = when(pos){
            0-> 1
            1 -> 2
            2 -> 0
            else -> 1
        }
        return type
    }

    /**
     * Called from initView after tv_prompt has its default text; the base version keeps that text.
     */
    protected open fun updatePagePrompt(textView: TextView) {
    }

    /**
     * Called at the end of initView; the base version changes nothing.
     */
    protected open fun updateItemInfo() {

    }

}
