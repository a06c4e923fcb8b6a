/*
 * Renders a form as a multi-type list and collects what the user enters into one shared map,
 * submitData, keyed by each row's key. Every bind fills the row from its CompleteInfoItem and
 * wires pickers, radio buttons, text watchers or a country route that write into submitData. For
 * most rows it also registers a check task that marks or clears the row's error. submit runs every
 * task, drops empty values and hands the map to a callback, or hands over an empty map when any
 * error is set or the counted keys don't match the expected number of fields.
 * handleContentIsFilled reruns submit after each change so an OnItemOptListener learns whether the
 * form is complete.
 */
package egnc.moh.obdetia.nativeLib.adapter

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Intent
import android.text.Editable
import android.text.TextUtils
import android.text.TextWatcher
import android.util.Log
import android.util.SparseArray
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.TextView
import androidx.core.content.res.ResourcesCompat
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.Observer
import com.alibaba.android.arouter.launcher.ARouter
import com.bigkoo.pickerview.builder.OptionsPickerBuilder
import com.bigkoo.pickerview.builder.TimePickerBuilder
import com.bigkoo.pickerview.view.OptionsPickerView
import com.bigkoo.pickerview.view.TimePickerView
import com.blankj.utilcode.util.ActivityUtils
import com.blankj.utilcode.util.ColorUtils
import com.blankj.utilcode.util.KeyboardUtils
import com.blankj.utilcode.util.SizeUtils
import com.chad.library.adapter.base.BaseMultiItemQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.welvolor.log.EvydLog
import com.jeremyliao.liveeventbus.LiveEventBus
import egnc.moh.base.compat.ResourceManager
import egnc.moh.obdetia.model.Model
import egnc.moh.obdetia.nativeLib.App
import egnc.moh.obdetia.nativeLib.R
import egnc.moh.obdetia.nativeLib.model.CompleteInfoItem
import egnc.moh.obdetia.nativeLib.model.CountryCodeModel
import egnc.moh.obdetia.nativeLib.model.DependOptions
import egnc.moh.obdetia.view.ErrorTipsView
import java.util.Calendar
import java.util.Collections

/**
 * The options list feeds both the idType picker and, through its first entry and that entry's
 * children, the districts and countries pickers of the place row.
 */
open class CompleteInfoAdapter(data: MutableList<Model.CompleteInfoItemData>, internal val options: List<DependOptions?>?) : BaseMultiItemQuickAdapter<Model.CompleteInfoItemData, BaseViewHolder>(data) {
    /**
     * Re-entry guard for submit, so a nested submit returns at once without running its callback.
     */
    private var isHandling: Boolean = false
    private var datePicker: TimePickerView? = null
    /**
     * Shared result map, written by pickers, radio buttons and check tasks; keys are never cleared
     * except by removeEmptyData, so values persist across submits.
     */
    internal val submitData = mutableMapOf<String, Any?>()
    /**
     * Set through setOnItemOptListener; while it is null, handleContentIsFilled does nothing.
     */
    private var mOnItemOptListener: OnItemOptListener? = null
    interface OnItemOptListener {
        fun onOpt(enable: Boolean)
    }
    /**
     * Month names looked up by zero-based month index in format, so the array needs twelve
     * entries.
     */
    private val monthList: Array<String> = ResourceManager.getStringArray(App.app, R.array.date_month)
    /**
     * One options picker per type key ("relationship", "idType", "districts", "countries");
     * initPicker fills it once and later binds reuse it.
     */
    internal val optionPickerPool = mutableMapOf<String, OptionsPickerView<Any>>()
    /**
     * Error flag per row key from the last run of the check tasks; checkErrorIfNotNone fails the
     * submit if any value is true, and keys stay until overwritten.
     */
    internal var errors = mutableMapOf<String, Boolean>()
    //提交前依次执行的各条目错误检查任务
    private val checkErrorTasks = mutableListOf<() -> Unit>()
    // The check task currently registered by each holder
    private val holderTasks = mutableMapOf<BaseViewHolder, () -> Unit>()
    /**
     * One date picker per item key, created by handleDate on the first bind of that row.
     */
    private val datePickerPool = mutableMapOf<String, TimePickerView>()
    /**
     * Subclasses return false to hide the country row; its check task is registered either way.
     */
    open fun needNationalityShow(): Boolean = true

    /**
     * Records the task under the holder as well, so the next bind of the same holder can take it
     * out of checkErrorTasks and keep one task per holder.
     */
    private fun addCheckTask(holder: BaseViewHolder, task: () -> Unit) {
        holderTasks[holder] = task
        checkErrorTasks.add(task)
    }

    init {
        addItemType(TYPE_INPUT, R.layout.item_info_edit_complete_info)
        addItemType(TYPE_SELECT, R.layout.item_info_select_complete_info)
        addItemType(TYPE_SELECT_GENDER, R.layout.item_info_gender_complete_info)
        addItemType(TYPE_SELECT_DATE, R.layout.item_info_date_complete_info)
        addItemType(TYPE_INPUT_PHONE, R.layout.item_info_phone_input_complete_info)
        addItemType(TYPE_INPUT_PLACE, R.layout.item_input_place)
    }

    /**
     * Hook run when the idType picker changes from one non-null value to a different one.
     */
    open fun notifyIdTypeSwitch() {
    }

    /**
     * Hook run at the end of each plain input bind, after the default text and check task are set.
     */
    open fun onInputInit(input: EditText, item: Model.CompleteInfoItemData) {
    }

    @SuppressLint("SetTextI18n", "CheckResult")
    override fun convert(holder: BaseViewHolder, item: Model.CompleteInfoItemData) {
        val contentData = item.content[0] as CompleteInfoItem?
        holderTasks.remove(holder)?.let { checkErrorTasks.remove(it) }
        // Before the when, the previous task of this holder has been removed, so rows that
        // register no task on this bind (gender, or a null content) keep none.
        holder.getViewOrNull<View>(R.id.tv_important)?.visibility = if (item.important) View.VISIBLE else View.GONE
        // The view type comes from getViewTypeByItemType, which maps the row's item key to one of
        // the six layouts added in init.
        when (holder.itemViewType) {
            TYPE_INPUT -> {
                val tvName = holder.getView<TextView>(R.id.tv_item_name)
                val input = holder.getView<EditText>(R.id.et_item_content)
                EvydLog.d(LOG_TAG, "input init[${input.hashCode()}]")
                val errorTipsView = holder.getView<ErrorTipsView>(R.id.etv_error)
                input.hint = item.hint
                tvName.text = item.title
                // A new watcher is added on every bind. Each edit clears the error, then
                // handleContentIsFilled runs all check tasks, which can show this or another row's
                // error again.
                input.addTextChangedListener(object : TextWatcher {
                    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
                        hideError(input, errorTipsView)
                    }

                    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                        hideError(input, errorTipsView)
                    }

                    override fun afterTextChanged(s: Editable?) {
                        hideError(input, errorTipsView)
                        //输入变化后刷新表单填写状态
                        handleContentIsFilled()
                    }
                })
                contentData?.run {
                    //设置默认值
                    if (!TextUtils.isEmpty(defaultShowValue as? String)) {
                        input.setText(defaultShowValue as String)
                    }
                    // Hook for subclasses to adjust the text just set from the default value.
                    resetTextIfNecessary(input, defaultShowValue)
                    //检查是否有误差数据错误
                    addCheckTask(holder) {
                        // The text is trimmed and passed through formatInput before the check, so
                        // "   " on a required row becomes "" and is an error.
                        val text = formatInput(input.text.toString().trim())
                        val hasError = isRequired && text.isEmpty()
                        if (hasError) {
                            showError(input, errorTipsView, null)
                        } else {
                            // A blank text on an optional row is stored as "" here and dropped
                            // later by removeEmptyData.
                            submitData[key] = text
                        }
                        errors[key] = hasError
                    }
                }
                // Runs even when the content is null, in which case no check task is registered
                // for this row.
                onInputInit(input, item)
            }
            TYPE_SELECT -> {
                val name = holder.getView<TextView>(R.id.type_tv_item_name)
                val select = holder.getView<TextView>(R.id.type_et_type_select)
                val selectIcon = holder.getView<ImageView>(R.id.type_iv_type_select)
                val errorTipsView = holder.getView<ErrorTipsView>(R.id.etv_error)
                // A select row with no content returns early, after its old check task was
                // removed, so it takes no part in the checks.
                if (contentData == null) {
                    return
                }
                name.text = contentData.label
                select.hint = contentData.placeholder
                //添加选择项
                val selectedKey = contentData.type
                // Types other than these three get labels and hints but no picker, click action or
                // check task.
                when (selectedKey) {
                    "relationship" -> {
                        //关联人关系
                        //检查关系是否是正常的
                        addCheckTask(holder) {
                            // The check reads the text shown, not submitData, so a value set only
                            // on screen still passes.
                            val hasError = contentData.isRequired && TextUtils.isEmpty(select.text)
                            if (hasError) {
                                showError(select, errorTipsView, null)
                            }
                            errors[contentData.key] = hasError
                        }
                        // The picker is built only on the first bind for this type, so the
                        // callback and the select view it writes to are those of that first bind.
                        initPicker(selectedKey, contentData.item, { index ->
                            val relationship = contentData.item[index]
                            select.text = relationship.label
                            submitData[contentData.key] = relationship.label
                            handleContentIsFilled()
                            hideError(select, errorTipsView)
                        })
                        // Hides the keyboard before showing the picker so the picker is not
                        // covered by it.
                        select.setOnClickListener {
                            optionPickerPool[selectedKey]?.apply {
                                hideSoftKeyboard()
                                show()
                            }
                        }
                    }
                    "country" -> {
                        //国籍
                        // 国籍如果有默认值，优先展示
                        selectIcon.setImageResource(R.mipmap.arrow_right)
                        // Applied after the click and check are wired; a CountryCodeModel default
                        // fills the row on every bind through handleCountry.
                        val defaultCountry = contentData.defaultShowValue
                        select.setOnClickListener {
                            // The selection page receives the current code when one was chosen
                            // before, read back from the view's tag.
                            val postcard = ARouter.getInstance().build("/main/country_code")
                            if(select.tag!=null){
                                val tag = select.tag as CountryCodeModel
                                postcard.withString("code",tag.code)
                            }
                            postcard.withString("country_region","type_country_region");
                            // The request code tags the result so onActivityResult and the
                            // observer below can tell it apart from the phone region result.
                            postcard.navigation(ActivityUtils.getTopActivity(),REQUEST_CODE_COUNTRY_1)
                            // A new observer is registered on each tap and is bound to the host's
                            // lifecycle; without a LifecycleOwner context no result reaches this
                            // row.
                            if(context is LifecycleOwner){
                                LiveEventBus.get<SparseArray<Any?>>("country_result").observe(context as LifecycleOwner, object : Observer<SparseArray<Any?>> {
                                    override fun onChanged(value: SparseArray<Any?>) {
                                    val result = value as? SparseArray<CountryCodeModel>
                                    if(result!=null){
                                        // Each tap waits for one result; the observer leaves once its own entry arrives.
                                        if(result.indexOfKey(REQUEST_CODE_COUNTRY_1) >= 0){
                                            LiveEventBus.get<SparseArray<Any?>>("country_result").removeObserver(this)
                                        }
                                        // A null entry for this code leaves the row unchanged.
                                        val codeModel = result.get(REQUEST_CODE_COUNTRY_1)
                                        if(codeModel!=null){
                                            handleCountry(select,codeModel, errorTipsView,contentData)
                                        }
                                    }
                                    }
                                })
                            }
                        }
                        addCheckTask(holder) {
                            val hasError = contentData.isRequired && TextUtils.isEmpty(select.text)
                            if (hasError) {
                                showError(select, errorTipsView, null)
                            }
                            errors[contentData.key] = hasError
                        }
                        // Only a CountryCodeModel default is used; any other type is ignored.
                        defaultCountry.let {
                            if(it is CountryCodeModel){
                                handleCountry(select, it, errorTipsView, contentData)
                            }
                        }
                        // Hiding the item view leaves the row in the adapter's data, so
                        // calculateIncludePlaceSize still counts it.
                        if (!needNationalityShow() ) {
                            holder.itemView.visibility = View.GONE
                        } else {
                            holder.itemView.visibility = View.VISIBLE
                        }
                    }
                    "idType" -> {
                        //证件类型
                        addCheckTask(holder) {
                            val hasError = contentData.isRequired && TextUtils.isEmpty(select.text)
                            if (hasError) {
                                showError(select, errorTipsView, null)
                            }
                            errors[contentData.key] = hasError
                        }
                        // When the row is not editable the selector is disabled and shows no
                        // arrow, but a default value is still applied below.
                        if (item.isEdit) {
                            select.isEnabled = true
                            select.setOnClickListener {
                                hideSoftKeyboard()
                                optionPickerPool[selectedKey]?.show()
                            }
                            selectIcon.visibility = View.VISIBLE
                        } else {
                            selectIcon.visibility = View.GONE
                            select.isEnabled = false
                        }
                        // With no options there is no picker, so the row can only pass its check
                        // if not required.
                        if (options != null) {
                            initPicker(selectedKey, options, {
                                val selectContent = options[it]
                                select.text = selectContent?.name
                                // The value from before this selection is read first so a change
                                // of type can be detected; the first selection, from null, does
                                // not call notifyIdTypeSwitch.
                                val lastIdType = submitData[contentData.key]
                                submitData[contentData.key] = selectContent?.value
                                if (lastIdType != null && submitData[contentData.key] != null && lastIdType != submitData[contentData.key]) {
                                    notifyIdTypeSwitch()
                                }
                                handleContentIsFilled()
                                hideError(select, errorTipsView)
                            })
                            //设置默认选中项
                            contentData.defaultShowValue.let {
                                // The default is matched against each option's value, ignoring
                                // case; null options or values are skipped by the elvis continue.
                                if(it is String){
                                    for((index,option) in options.withIndex()){
                                        val result = option?.value?.equals(it, ignoreCase = true)?:continue
                                        if(!result){
                                            continue
                                        }
                                        // Selecting the matching index and calling returnData runs
                                        // the selected callback, so the default fills the text and
                                        // submitData as a user pick would.
                                        val pickView = optionPickerPool[selectedKey]
                                        pickView?.setSelectOptions(index)
                                        pickView?.returnData()
                                    }
                                }
                            }
                        }

                    }
                }
            }
            TYPE_SELECT_GENDER -> {
                holder.setText(R.id.tv_item_name, item.title)
                val rgGender = holder.getView<RadioGroup>(R.id.rg_gender)
                if (contentData == null) return
                // Selecting a button writes the fixed strings "Male" or "Female", not the shown
                // labels, and refreshes the fill state.
                rgGender.setOnCheckedChangeListener { group, checkedId ->
                    when (checkedId) {
                        R.id.rb_female -> {
                            submitData[contentData.key] = "Female"
                            handleContentIsFilled()
                        }
                        R.id.rb_male -> {
                            submitData[contentData.key] = "Male"
                            handleContentIsFilled()
                        }
                    }
                    // Every child of the group is cast to RadioButton and reset to the grey text
                    // color before the checked one is tinted.
                    for (i in 0 until group.childCount) {
                        val v = group.getChildAt(i) as RadioButton
                        v.setTextColor(ColorUtils.getColor(R.color.cFF3C3E41))

                        if (v.id == checkedId && i + 1 < group.childCount - 1)
                            group.getChildAt(i + 2).background
                    }
                    group.findViewById<RadioButton>(checkedId).setTextColor(ColorUtils.getColor(R.color.cFF18BAB5))
                }
                // The content must hold at least two items: index 0 labels the male button, index
                // 1 the female one.
                holder.setText(R.id.rb_male, contentData.item[0].label)
                holder.setText(R.id.rb_female, contentData.item[1].label)
                holder.getView<RadioButton>(R.id.rb_male).setOnClickListener {
                    rgGender.check(it.id)
                }

                holder.getView<RadioButton>(R.id.rb_female).setOnClickListener {
                    rgGender.check(it.id)
                }
                // Set when the default matches an item label; without a match the row falls back
                // to male below.
                var hasSetDefault = false

                // For example, a default equal to the label of item 1, in any case, checks female;
                // a match at any other index checks male.
                contentData.defaultShowValue.let {
                    if(it is String){
                        for((index,o) in contentData.item.withIndex()){
                            if(o.label.equals(it,ignoreCase = true)){
                                hasSetDefault = true
                                if(index==1){
                                    rgGender.check(R.id.rb_female)
                                }else{
                                    rgGender.check(R.id.rb_male)
                                }
                            }
                        }
                    }
                }

                // Checking here fires the change listener, so a gender value is always in
                // submitData after binding; this row registers no check task.
                if(!hasSetDefault){
                    rgGender.check(R.id.rb_male)
                }
            }
            TYPE_SELECT_DATE -> {
                holder.setText(R.id.tv_item_name, item.title)
                val errorView = holder.getView<ErrorTipsView>(R.id.etv_error)
                val selectDate = holder.getView<TextView>(R.id.et_item_content)
                // A null content returns before the picker and check task are set up.
                if (contentData == null) return
                selectDate.hint = contentData.placeholder
                // Sets the default date text and builds or reuses the picker for this item key
                // before the click handler needs it.
                handleDate(contentData, selectDate, errorView, item)
                selectDate.setOnClickListener {
                    hideSoftKeyboard()
                    // The picker is shown after a 50 ms delay, which lets the keyboard-hide
                    // request run first.
                    selectDate.postDelayed({
                        datePickerPool[item.itemKey]?.show()
                    }, 50)
                }
                // Only the shown text is checked; the date value itself reaches submitData from
                // the picker callback under the item key.
                addCheckTask(holder) {
                    val hasError = contentData.isRequired && TextUtils.isEmpty(selectDate.text)
                    if (hasError) {
                        showError(selectDate, errorView, null)
                    }
                    errors[contentData.key] = hasError
                }
            }
            TYPE_INPUT_PHONE -> {
                val tvName = holder.getView<TextView>(R.id.type_tv_item_name)
                val regionTvSelect = holder.getView<TextView>(R.id.type_county_select)
                val phoneInput = holder.getView<EditText>(R.id.type_et_type_select)
                val selectIcon = holder.getView<ImageView>(R.id.type_iv_type_select)
                val errorTipsView = holder.getView<ErrorTipsView>(R.id.etv_error)
                val phoneInputLayout = holder.getView<View>(R.id.ll_phone_input)

                // These watchers only clear the error; unlike the plain input, phone edits do not
                // call handleContentIsFilled.
                phoneInput.addTextChangedListener(object : TextWatcher {
                    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
                        hideError(phoneInputLayout, errorTipsView)
                    }

                    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                        hideError(phoneInputLayout, errorTipsView)
                    }

                    override fun afterTextChanged(s: Editable?) {
                        hideError(phoneInputLayout, errorTipsView)
                    }
                })
                tvName.text = contentData?.label

                contentData?.apply {
                    phoneInput.hint = placeholder
                }
                contentData?.also {
                    // Only the "phone" and "bn" types register a check task; any other type just
                    // logs.
                    val selectedKey = it.type
                    when (selectedKey) {
                        "phone" -> {
                            // The default region comes from the content's text map; a missing
                            // "iso2" or "regionCode" shows as the text "null".
                            val defaultRegionText = it.text
                            val iso2 = defaultRegionText["iso2"]
                            val regionCode = defaultRegionText["regionCode"]
                            // The default is shown as the two values joined with nothing between,
                            // while a chosen region is shown as code, "+", region code.
                            regionTvSelect.text = iso2.toString() + regionCode
                            regionTvSelect.setOnClickListener {
                                val code = regionTvSelect.tag
                                val postcard = ARouter.getInstance().build("/main/country_code")
                                // The selection page is opened with the region chosen before when
                                // the tag holds one, else with the default "iso2".
                                if(code==null){
                                    postcard.withString("code",defaultRegionText["iso2"].toString())
                                }else{
                                    postcard.withString("code",(code as CountryCodeModel).code)
                                }
                                postcard.navigation(ActivityUtils.getTopActivity(),REQUEST_CODE_COUNTRY_3)
                                if(context is LifecycleOwner){
                                    // This observer keeps listening after a result; a chosen
                                    // region only changes the text and tag, not submitData.
                                    LiveEventBus.get<SparseArray<Any?>>("country_result").observe(context as LifecycleOwner, Observer {
                                        val result = it as? SparseArray<CountryCodeModel>
                                        if(result!=null){
                                            val codeModel = result.get(REQUEST_CODE_COUNTRY_3)
                                            if(codeModel!=null){
                                                regionTvSelect.text = codeModel.code+"+"+codeModel.regionCode
                                                regionTvSelect.tag = codeModel
                                            }
                                        }
                                    })
                                }
                            }
                            addCheckTask(holder) {
                                // Unlike the plain input, the phone text is not trimmed before
                                // formatInput.
                                val phone = formatInput(phoneInput.text.toString())
                                val hasError = contentData.isRequired && phone.isEmpty()
                                if (hasError) {
                                    showError(phoneInputLayout, errorTipsView, null)
                                } else {
                                    submitData[contentData.key] = phone
                                }
                                errors[contentData.key] = hasError
                            }
                        }
                        "bn" -> {
                            // The prefix is fixed from the content's pre value, so the arrow is
                            // hidden and the right padding set to 10 dp.
                            selectIcon.visibility = View.GONE
                            regionTvSelect.setPadding(regionTvSelect.paddingLeft, regionTvSelect.paddingTop, SizeUtils.dp2px(10F), regionTvSelect.paddingBottom)
                            regionTvSelect.text = contentData.pre.toString()
                            addCheckTask(holder) {
                                val bn = formatInput(phoneInput.text.toString())
                                val hasError = contentData.isRequired && bn.isEmpty()
                                if (hasError) {
                                    showError(phoneInputLayout, errorTipsView, null)
                                } else {
                                    submitData[contentData.key] = bn
                                }
                                errors[contentData.key] = hasError
                            }
                        }
                        else -> {
                            Log.d("CompleteInfoAdapter", "Can not found the type")
                        }
                    }
                }
            }
            TYPE_INPUT_PLACE -> {
                val districtsLayout = holder.getView<View>(R.id.v_districts)
                val countriesLayout = holder.getView<View>(R.id.v_countries)
                val citiesLayout = holder.getView<View>(R.id.v_cities)
                val mainName = holder.getView<TextView>(R.id.type_tv_item_name)
                val mainNameImportant = holder.getView<TextView>(R.id.type_tv_important)
                val districtsName = districtsLayout.findViewById<TextView>(R.id.type_tv_item_name)
                val districtsNameImportant = districtsLayout.findViewById<TextView>(R.id.tv_important)
                val districtsSelect = districtsLayout.findViewById<TextView>(R.id.type_et_type_select)
                val countriesName = countriesLayout.findViewById<TextView>(R.id.type_tv_item_name)
                val countriesNameImportant = countriesLayout.findViewById<TextView>(R.id.type_tv_important)
                val countriesSelect = countriesLayout.findViewById<TextView>(R.id.type_et_type_select)
                val citiesName = citiesLayout.findViewById<TextView>(R.id.tv_item_name)
                val citiesNameImportant = citiesLayout.findViewById<TextView>(R.id.tv_important)
                val citiesInput = citiesLayout.findViewById<EditText>(R.id.et_item_content)
                val citiesErrorTips = citiesLayout.findViewById<ErrorTipsView>(R.id.etv_error)
                // The three sub-row labels get the same fixed ARGB color, with an alpha below
                // full.
                citiesName.setTextColor(0x7F3C3E41)
                countriesName.setTextColor(0x7F3C3E41)
                districtsName.setTextColor(0x7F3C3E41)
                contentData?.apply {
                    // The content's item list must hold three entries, read by index 0, 1 and 2 as
                    // districts, countries and cities.
                    if(this.item != null) {
                        val districtsData = this.item[0]
                        val countriesData = this.item[1]
                        val citiesData = this.item[2]

                        districtsName.text = districtsData.label
                        districtsNameImportant?.visibility = if (districtsData.isRequired) View.VISIBLE else View.GONE
                        districtsSelect.hint = districtsData.placeholder
                        // The first option is the default district, and its children supply the
                        // default country below; an empty options list or empty children fails
                        // here.
                        val firstOptions = options?.get(0)!!
                        var children = firstOptions.children
                        districtsSelect.text = firstOptions.name
                        districtsSelect.setOnClickListener {
                            optionPickerPool["districts"]?.apply {
                                hideSoftKeyboard()
                                show()
                            }
                        }
                        if (options != null) {
                            // Picking a district shows its first child as the country and loads
                            // its children into the countries picker.
                            initPicker("districts", options, { index ->
                                val district = options[index]
                                districtsSelect.text = district?.name
                                if (district != null) {
                                    //切换区域后同步刷新下级选项
                                    children = district.children
                                    // Assigns the captured children variable, which the countries
                                    // callback below reads, so both pickers index the same list
                                    // after a district change.
                                    countriesSelect.text = (children[0] as DependOptions.DependChildren).name
                                    optionPickerPool["countries"]?.setPicker(children as List<Any>)
                                }
                            })
                        }
                        countriesName.text = countriesData.label
                        countriesNameImportant?.visibility = if (countriesData.isRequired) View.VISIBLE else View.GONE
                        countriesSelect.hint = countriesData.placeholder
                        // The first child of the default district is shown as the initial country.
                        countriesSelect.text = (children[0] as DependOptions.DependChildren).name
                        countriesSelect.setOnClickListener {
                            optionPickerPool["countries"]?.apply {
                                hideSoftKeyboard()
                                show()
                            }
                        }
                        // Built once per adapter, like every pooled picker, so later binds keep
                        // this first callback and the children variable it captured.
                        initPicker("countries", children, { index ->
                            val country = children[index] as DependOptions.DependChildren
                            countriesSelect.text = country.name
                        })
                        citiesName.text = citiesData.label
                        citiesNameImportant?.visibility = if (citiesData.isRequired) View.VISIBLE else View.GONE
                        citiesInput.hint = citiesData.placeholder

                        // District and country are stored as the text shown when the task runs;
                        // only the city is checked for being empty.
                        addCheckTask(holder) {
                            submitData[districtsData.key] = districtsSelect.text.toString()
                            submitData[countriesData.key] = countriesSelect.text.toString()
                            val city = formatInput(citiesInput.text.toString())
                            val hasError = citiesData.isRequired && city.isEmpty()
                            if (hasError) {
                                showError(citiesInput, citiesErrorTips, null)
                            } else {
                                submitData[citiesData.key] = city
                            }
                            errors[citiesData.key] = hasError
                        }

                        citiesInput.addTextChangedListener(object : TextWatcher {
                            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
                                hideError(citiesInput, citiesErrorTips)
                            }

                            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                                hideError(citiesInput, citiesErrorTips)
                            }

                            override fun afterTextChanged(s: Editable?) {
                                hideError(citiesInput, citiesErrorTips)
                            }
                        })
                    }
                }
                // The place row's own important marker is always hidden; the sub-rows show their
                // own.
                mainName.text = contentData?.label
                mainNameImportant.visibility = View.GONE
            }
        }
    }

    /**
     * Applies a chosen or default country: shows its display name, keeps the model in the tag for
     * the next selection, stores its code and refreshes the fill state.
     */
    private fun handleCountry(select:TextView,codeModel: CountryCodeModel,errorTipsView: ErrorTipsView, data: CompleteInfoItem?){
        select.text = codeModel.displayName
        select.tag = codeModel
        hideError(select, errorTipsView)
        // A null data fails here; every caller in this adapter passes the row's non-null content.
        submitData[data!!.key] = codeModel.code
        handleContentIsFilled()
    }

    private fun hideSoftKeyboard() {
        // Falls back to the top activity when the adapter's context is not an Activity.
        val activity = if (context is Activity) context as Activity else ActivityUtils.getTopActivity()
        KeyboardUtils.hideSoftInput(activity)
    }

    /**
     * Builds an options picker for the type the first time only; later calls with the same type
     * change nothing, so the first call's data and callback stay in use.
     */
    @SuppressLint("CheckResult")
    private fun initPicker(type: String, data: List<Any?>, selected: (Int) -> Unit, isConstraints: Boolean = false, selectChange: ((Int) -> Unit)? = null) {
        // Data changes for an existing picker go through setPicker on the pooled view, as the
        // districts callback does for countries.
        if (optionPickerPool[type] == null) {
            // Only the first wheel's index is passed on, since every picker here has one level.
            val toBuilder = OptionsPickerBuilder(context) { options1, _, _, _ ->
                selected(options1)
            }.setLayoutRes(R.layout.option_pickerview_custom) { v ->
                val cancel = v.findViewById<TextView>(R.id.tv_cancel)
                val confirm = v.findViewById<TextView>(R.id.tv_confirm)
                cancel.text = ResourceManager.getString(context, R.string.cancel)
                confirm.text = ResourceManager.getString(context, R.string.confirm)
                //取消按钮
                cancel.setOnClickListener {
                    optionPickerPool[type]?.dismiss()
                }

                //确定按钮
                confirm.setOnClickListener {
                    // Confirm calls returnData, which runs the selected callback with the current
                    // wheel index, before closing the picker.
                    optionPickerPool[type]?.let {
                        it.returnData()
                        it.dismiss()
                    }
                }
            }
            // The change listener is added only when isConstraints is true; none of the calls in
            // this adapter pass it.
            if (isConstraints) {
                toBuilder.setOptionsSelectChangeListener { options1, _, _ ->
                    if (selectChange != null) {
                        selectChange(options1)
                    }
                }
            }
            val build = toBuilder.build<Any>()
            build.setPicker(data)
            optionPickerPool[type] = build
        }
    }

    /**
     * Parses a default date, shows it, and builds the pooled picker for the item key; without a
     * default the picker starts on 1 January 1990.
     */
    private fun handleDate(t: CompleteInfoItem, select: TextView, errorView: ErrorTipsView, item: Model.CompleteInfoItemData) {
        var calendarDay = 1
        var calendarMouth = 0
        var calendarYear = 1990

        val defaultShowValue = t.defaultShowValue
        var resetDate = false

        // The default is split on "-" as year, month, day: "1995-03-07" gives year 1995, month
        // index 2 and day 7. A part that is not a number, or fewer than three parts, throws here.
        if (!TextUtils.isEmpty(defaultShowValue as? String)) {
            val dateContent: List<String> = (t.defaultShowValue as String).split("-")
            calendarYear = dateContent[0].toInt()
            calendarMouth = dateContent[1].toInt() - 1
            calendarDay = dateContent[2].toInt()
            //根据默认值重新设置日期文字
            select.text = format(calendarDay, calendarMouth, calendarYear)
            resetDate = true
        }
        // One date picker is kept per item key. It is built when that row is first bound, and its
        // callback writes to that row's text view and item key.
        datePicker = datePickerPool[item.itemKey]
        // An existing picker is reused as is, so a new default applies only to the text, not to
        // the wheel's date.
        if (datePicker == null) {
            val calendar = Calendar.getInstance()
            calendar.set(Calendar.YEAR, calendarYear)
            calendar.set(Calendar.MONTH, calendarMouth)
            calendar.set(Calendar.DAY_OF_MONTH, calendarDay)
            // The callback turns the chosen date into the shown text and a zero-padded value: 7
            // March 1995 is stored as "1995-03-07".
            datePicker = TimePickerBuilder(context) { date, _ ->
                val cal = Calendar.getInstance()
                cal.time = date
                val calendarYear = cal.get(Calendar.YEAR)
                val calendarMouth = cal.get(Calendar.MONTH)
                val calendarDay = cal.get(Calendar.DAY_OF_MONTH)
                select.text = format(calendarDay, calendarMouth, calendarYear)
                submitData[item.itemKey] = "$calendarYear-${pairMonth(calendarMouth)}-${pairDay(calendarDay)}"
                handleContentIsFilled()
                hideError(select, errorView)
            }.setDate(calendar).setLayoutRes(R.layout.pickerview_custom) { v ->
                val cancel = v.findViewById<TextView>(R.id.tv_cancel)
                val confirm = v.findViewById<TextView>(R.id.tv_confirm)
                cancel.text = ResourceManager.getString(context, R.string.cancel)
                confirm.text = ResourceManager.getString(context, R.string.confirm)
                //取消按钮
                cancel.setOnClickListener {
                    datePickerPool[item.itemKey]?.dismiss()
                }

                //确定按钮
                confirm.setOnClickListener {
                    datePickerPool[item.itemKey]?.returnData()
                    datePickerPool[item.itemKey]?.dismiss()
                }
            }
                    .setContentTextSize(18)
                    .setLineSpacingMultiplier(1.8F)
                    .setItemVisibleCount(7)
                    .setLabel("", "", "", "", "", "").build()
            datePickerPool[item.itemKey] = datePicker!!
        }

        // With a default, returnData runs the callback once with the wheel's current date, so
        // submitData gets the date in the same form as a user pick.
        if (resetDate) {
            datePicker!!.returnData()   /*先设置默认值，净化数据*/
        }
    }


    /**
     * Day 5, month 0 and year 1990 give "05", the first month name and "1990" joined by spaces.
     */
    private fun format(dayOfMonth: Int, month: Int, year: Int): String {
        val day = if (dayOfMonth < 10) "0$dayOfMonth" else "" + dayOfMonth
        return "$day ${monthList[month]} $year"
    }

    /**
     * Takes a zero-based month: 0 gives "01", 11 gives "12".
     */
    private fun pairMonth(month: Int): String {
        return if (month + 1 < 10) "0" + (month + 1) else (month + 1).toString()
    }

    /**
     * Pads one-digit days: 7 gives "07", 15 stays "15".
     */
    private fun pairDay(day: Int): String {
        return if (day < 10) "0$day" else day.toString()
    }

    /**
     * Hook applied to input, phone, bn and city text before checks and storage; returns the text
     * unchanged here.
     */
    open fun formatInput(originalInput: String): String {
        return originalInput
    }
    /**
     * 将国家/地区选择页返回的结果通过事件总线分发给对应条目
     */
    fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // The host screen has to forward its results here; the model is posted under its request
        // code, and a missing extra posts a null entry, which the observers ignore.
        if(requestCode== REQUEST_CODE_COUNTRY_3 || requestCode== REQUEST_CODE_COUNTRY_1) {
            val countryCodeModel = data?.getParcelableExtra<CountryCodeModel>("country_code_result")
            val sparseArray = SparseArray<CountryCodeModel?>()
            sparseArray.put(requestCode,countryCodeModel)
            LiveEventBus.get<SparseArray<CountryCodeModel?>>("country_result")
                    .post(sparseArray)
        }
    }

    /**
     * Hook called right after a plain input gets its default text; it does nothing here.
     */
    open fun resetTextIfNecessary(et: EditText, content:Any?) {}

    /**
     * Set a listener for handleContentIsFilled to report to; without one, edits never trigger a
     * submit.
     */
    fun setOnItemOptListener(listener: OnItemOptListener) {
        mOnItemOptListener = listener
    }

    /**
     * Puts the error border drawable on the view and shows the tips view.
     */
    internal fun showError(view: View?, errorTipsView: ErrorTipsView?, errorTipsText: String?) {
        if (view != null) {
            view.background = ResourcesCompat.getDrawable(context.resources, R.drawable.shape_ffe35b45_corner_round_4, null)
        }
        errorTipsView?.visibility = View.VISIBLE
        // A null or empty text keeps whatever the tips view already shows; every call in this
        // adapter passes null.
        if (!TextUtils.isEmpty(errorTipsText)) {
            errorTipsView?.setText(errorTipsText!!)
        }
    }

    /**
     * Undoes showError by hiding the tips and restoring the normal selector background.
     */
    internal fun hideError(view: View, errorView: View) {
        errorView.visibility = View.GONE
        view.background = ResourcesCompat.getDrawable(context.resources, R.drawable.selector_info_edit, null)
    }

    /**
     * The callback gets submitData only when no row is in error and the count of collected keys
     * equals the expected number of fields; otherwise it gets an empty map.
     */
    fun submit(submit: (Map<String, Any?>) -> Unit) {
        // A submit that starts inside another one, such as from a callback that changes a row,
        // returns without calling its own callback.
        if (isHandling) {
            Log.d("CompleteInfoAdapter", "submit handling")
            return
        }
        isHandling = true
        //执行所有检查任务
        checkErrorTasks.forEach {
            // Tasks run in the order their rows were bound, each writing its value into submitData
            // and its flag into errors.
            it.invoke()
        }
        // Null and empty values are dropped before the count below; checked rows left blank
        // without an error are optional and are counted back in there.
        removeEmptyData()
        // The flag is reset before the callback so the caller can submit again from it.
        if (checkErrorIfNotNone()) {
            isHandling = false
            Log.d("CompleteInfoAdapter", "submit data have errors")
            submit(mapOf())
            return
        }
        //检查哪些数据未填写的
        val dataSize = submitData.keys.size + errors.keys.count { !submitData.containsKey(it) }
        // Any difference, more keys or fewer, makes the form count as incomplete.
        val size = dataSize - calculateIncludePlaceSize()
        Log.d("CompleteInfoAdapter", "size equ: $size")
        if (size != 0) {
            isHandling = false
            submit(mapOf())
            return
        }
        // The callback receives the live map, not a copy, so later changes to the form show in it.
        submit(submitData)
        isHandling = false
    }

    /**
     * Keys are collected first and removed in a second loop, because removing while iterating the
     * key set would throw a ConcurrentModificationException.
     */
    private fun removeEmptyData() {
        val submitKey = submitData.keys
        // A null value or one whose string form is empty is removed, so a blank text counts as not
        // filled.
        var removeKey = mutableListOf<String>()
        for (s in submitKey) {
            if (submitData[s] == null || submitData[s].toString().isEmpty()) {
                removeKey.add(s)
            }
        }
        Log.d("CompleteInfoAdapter", "no data items:$removeKey")
        for (key in removeKey) {
            submitData.remove(key)
        }
    }

    /**
     * True as soon as any recorded flag is true, including flags left by rows no longer bound.
     */
    private fun checkErrorIfNotNone(): Boolean {
        for (error in errors) {
            if (error.value) {
                return true
            }
        }
        return false
    }

    /**
     * Returns the number of fields submit expects: one per row, with the place row counted as its
     * number of sub-items.
     */
    private fun calculateIncludePlaceSize(): Int {
        var places: MutableList<CompleteInfoItem>? = null
        var hasPlace = false
        // Only the last "place" row's items are used, and a row whose content isn't a
        // CompleteInfoItem contributes zero items.
        data.forEach {
            if (it.itemKey == "place") {
                places = (it.content[0] as? CompleteInfoItem)?.item
                hasPlace = true
            }
        }
        val simpleSize = data.size
        return if (hasPlace) {
            // For example, five rows with a three-part place give 5 - 1 + 3 = 7.
            simpleSize - 1 + (places?.size ?: 0)
        } else {
            simpleSize
        }
    }

    /**
     * Runs a full submit to learn whether the form is complete and tells the listener true only
     * when it gets a non-empty map.
     */
    internal fun handleContentIsFilled() {
        if (mOnItemOptListener != null) {
            // Because submit runs every check task, this can show errors on required rows that are
            // still empty.
            submit {
                mOnItemOptListener!!.onOpt(it.isNotEmpty())
            }
        }
    }
    companion object{
        /**
         * Request codes for the phone region row and the nationality row; each row picks out its
         * own result from the posted SparseArray.
         */
        const val REQUEST_CODE_COUNTRY_3 = 1024
        const val REQUEST_CODE_COUNTRY_1 = 1025
        const val LOG_TAG = "CompleteInfoAdapter_LOG"
        const val TYPE_INPUT = 0
        const val TYPE_SELECT = 1
        const val TYPE_SELECT_GENDER = 2
        const val TYPE_SELECT_DATE = 5
        const val TYPE_INPUT_PHONE = 3
        const val TYPE_INPUT_PLACE = 4

        /**
         * Maps an item key to a view type; any key not listed uses the plain input layout.
         */
        fun getViewTypeByItemType(key: String): Int {
            return when (key) {
                "gender" -> TYPE_SELECT_GENDER
                "birthdate","date" -> TYPE_SELECT_DATE
                "bn", "phone" -> TYPE_INPUT_PHONE
                "relationship","country","idType" -> TYPE_SELECT
                "place" -> TYPE_INPUT_PLACE
                else -> TYPE_INPUT
            }
        }

        /**
         * When the key is in keysSorted, adds one for each entry up to and including it: keys [a,
         * b, c], key b and priority 10 give 12; an unknown key leaves the priority unchanged.
         */
        fun getConfigPriorityByItemKey(key: String, priority: Int,keysSorted: List<String>): Int {
            var priority = priority
            if (keysSorted.contains(key)) {
                for (k in keysSorted) {
                    priority++
                    if (k == key) break
                }
            }
            return priority
        }

        /**
         * Sorts in place by ascending priority, comparing by subtraction.
         */
        fun sort(list: MutableList<Model.CompleteInfoItemData>) {
            Collections.sort(list) { o1, o2 ->
                o1.priority - o2.priority
            }
        }
    }
}
