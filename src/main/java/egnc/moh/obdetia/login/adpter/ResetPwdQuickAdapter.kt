/*
 * Renders the identity-check form for a password reset as a multi-type list: an ID-number field, a
 * gender radio group, a birth-date wheel picker, an ID-type options picker and a country row. Rows
 * store what the user types or picks in adapter-level fields rather than in the items. Each change
 * calls checkInput2, which enables the footer's signup button only once the ID type, ID number,
 * birth date and country are all known. Picking an ID type sets idType and rebinds every row, so
 * the input row gets the matching hint and formatting watcher. The host reads the collected values
 * through submit and handles country choice through the SelectCountryListener it registers.
 */
package egnc.moh.obdetia.login.adpter

import android.app.Activity
import android.graphics.Typeface
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.widget.EditText
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.TextView

import androidx.appcompat.widget.AppCompatTextView
import androidx.core.content.res.ResourcesCompat

import com.bigkoo.pickerview.builder.OptionsPickerBuilder
import com.bigkoo.pickerview.builder.TimePickerBuilder
import com.bigkoo.pickerview.listener.OnOptionsSelectListener
import com.bigkoo.pickerview.listener.OnTimeSelectListener
import com.bigkoo.pickerview.view.OptionsPickerView
import com.bigkoo.pickerview.view.TimePickerView
import com.blankj.utilcode.util.ActivityUtils
import com.blankj.utilcode.util.ColorUtils
import com.blankj.utilcode.util.KeyboardUtils
import com.blankj.utilcode.util.LogUtils
import com.chad.library.adapter.base.BaseMultiItemQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder

import egnc.moh.base.compat.ResourceManager
import egnc.moh.base.utils.ExceptionUtils
import egnc.moh.base.view.LoadingButton
import egnc.moh.obdetia.login.SubmitParamUtil
import egnc.moh.obdetia.model.IdTypeBean
import egnc.moh.obdetia.model.Model
import egnc.moh.obdetia.nativeLib.App
import egnc.moh.obdetia.nativeLib.R
import egnc.moh.obdetia.nativeLib.activities.ResetPwdAuthenticateActivity
import egnc.moh.obdetia.nativeLib.utils.ViewUtils

import java.util.Calendar
import java.util.LinkedHashMap

/**
 *
 * 多布局
 */
class ResetPwdQuickAdapter(type: Int, isMain: Boolean, data: MutableList<Model.ItemData>) :
    BaseMultiItemQuickAdapter<Model.ItemData, BaseViewHolder>(data) {


    /**
     * View-type codes registered in init; an item's type must be one of these to get a layout.
     */
    companion object {
        const val TYPE_INPUT = 0
        const val TYPE_SELECT = 1
        const val TYPE_SELECT_DATE = 2
        const val TYPE_SELECT_TYPE = 3
        const val TYPE_SELECT_NATIONAL = 4
    }

    /**
     * Index of the chosen entry in the ID-type picker. It starts at -1, so the first pick always
     * counts as a change and is applied.
     */
    private var mIdTypePosition = -1

    /**
     * Built on the first tap of the ID-type row and reused on every later tap.
     */
    private var mOptionPicker: OptionsPickerView<String>? = null

    /**
     * Set by the host; without it, tapping the country row does nothing.
     */
    private var countryListener: SelectCountryListener? = null

    fun setOnCountrySelectorListener(listener: SelectCountryListener) {
        countryListener = listener
    }

    /**
     * Built once, on the first bind of the date row. Its select listener keeps that bind's
     * TextView, so later binds reuse the same picker and starting date.
     */
    private var datePickerDialog: TimePickerView? = null
    /**
     * Only checkInput reads this.
     */
    private var pageType = 0
    /**
     * Set only when the user picks an ID type. The input row checks isInitialized before reading
     * it. submit reads it without that check, so a type must be picked before submit is called.
     */
    private lateinit var idType: ResetPwdAuthenticateActivity.RegisterType

    /**
     * Window y-coordinate of the ID-number field, recorded when it gains focus, for the host to
     * read.
     */
    var offsetY = 0f

    /**
     * Form values read by checkInput2 and written out by submit. Gender starts as "male", matching
     * the row's default check.
     */
    private var idTypeStr = ""
    private var idNumStr = ""
    private var genderStr = "male"
    private var birthDate = ""

    /**
     * sendCountryCode is the value passed to the country listener and submitted as nationality.
     */
    private var countryName = ""
    private var countryCode = ""
    private var sendCountryCode = ""

    /**
     * While true, checkInput2 keeps the button disabled. It is cleared by a preset country on the
     * item or by a tap on the country row when a listener is set.
     */
    private var isCountryCodeEmpty = true

    /**
     * Created once, against the first EditText bound after an ID type is known, and reused on
     * later binds.
     */
    private var mIDInputTextWatcher: FormattingTextWatcher? = null
    /**
     * Month names, indexed by the zero-based Calendar month in format2.
     */
    private val monthList = ResourceManager.getStringArray(App.app, R.array.date_month)

    // 最终的数据
    private val submitData = LinkedHashMap<String, Any>()

    private var isMain = false

    /**
     * Maps each view type to its layout and keeps the constructor flags.
     */
    init {
        addItemType(TYPE_INPUT, R.layout.reset_pwd_item_info_edit)
        addItemType(TYPE_SELECT, R.layout.reset_pwd_item_info_gender)
        addItemType(TYPE_SELECT_DATE, R.layout.reset_pwd_item_info_date)
        addItemType(TYPE_SELECT_TYPE, R.layout.reset_pwd_item_info_id_type)
        addItemType(TYPE_SELECT_NATIONAL, R.layout.reset_pwd_item_info_country)
        pageType = type
        this.isMain = isMain
    }

    override fun convert(helper: BaseViewHolder, item: Model.ItemData) {
        when (helper.itemViewType) {
            TYPE_INPUT -> {
                helper.setText(R.id.tv_item_name, item.title)
                helper.getView<TextView>(R.id.tv_important).visibility = View.GONE

                val editView = helper.getView<EditText>(R.id.et_item_content)

                editView.isEnabled = item.isEdit
                // A value the user already typed wins over the item's saved feedback, so rebinding
                // after notifyDataSetChanged keeps the entry.
                editView.setText(if (idNumStr.isNotEmpty()) idNumStr else item.editorFeedback ?: "")

                // Syncs the field with what is actually shown, trimmed, e.g. saved feedback "
                // 12345 " becomes "12345".
                idNumStr = editView.text.toString().trim()

                try {
                    // The tag holds the watcher added on this view's previous bind. Removing it
                    // stops watchers from piling up on recycled views.
                    if (editView.tag != null && editView.tag is TextWatcher) {
                        editView.removeTextChangedListener((editView.tag as TextWatcher?))
                    }
                } catch (e: Exception) {
                    LogUtils.d("MultipleItemQuickAdapter", ExceptionUtils.convert(e))
                }

                // 输入框内容
                if (item.isEdit) {
                    editView.setTextColor(ColorUtils.getColor(R.color.cFF3C3E41))
                } else {
                    editView.setTextColor(ColorUtils.getColor(R.color.cFF9D9FA0))
                }

                // 输入框hint
                var hint: CharSequence = item.hint
                hint = if (hint.isEmpty()) ResourceManager.getString(context, R.string.please_input) else hint
                // Hint and formatting depend on the picked ID type, so this step is skipped until
                // one exists.
                if (::idType.isInitialized) {
                    if (mIDInputTextWatcher == null) {
                        mIDInputTextWatcher = FormattingTextWatcher(editView)
                    }
                    when (idType) {
                        ResetPwdAuthenticateActivity.RegisterType.IC -> {
                            hint = ResourceManager.getString(context, R.string.ic_input_hint)
                            // Removed before being added, so the formatting watcher is attached at
                            // most once.
                            editView.removeTextChangedListener(mIDInputTextWatcher)
                            mIDInputTextWatcher?.setSeparatorPosition(2)
                            editView.addTextChangedListener(mIDInputTextWatcher)
                        }
                        ResetPwdAuthenticateActivity.RegisterType.BID -> {
                            hint = ResourceManager.getString(context, R.string.bc_input_hint)
                            // Types other than IC get no formatting watcher.
                            editView.removeTextChangedListener(mIDInputTextWatcher)
                        }
                        else -> {
                            editView.removeTextChangedListener(mIDInputTextWatcher)
                        }
                    }
                }
                editView.hint = hint

                // onTextChanged runs before afterTextChanged updates idNumStr, so only the second
                // check sees the new text.
                val textWatcher: TextWatcher = object : TextWatcher {
                    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                        checkInput2()
                    }

                    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
                    override fun afterTextChanged(s: Editable?) {
                        idNumStr = s.toString().trim()
                        checkInput2()
                    }
                }
                editView.tag = textWatcher
                editView.addTextChangedListener(textWatcher)
                // Records where the focused field sits so the host can use offsetY; the position
                // argument is kept by the listener class.
                editView.onFocusChangeListener = object : OnFocusChangeListener(helper.adapterPosition) {
                    override fun onFocusChange(v: View?, hasFocus: Boolean) {
                        if (v != null && hasFocus) {
                            val location = IntArray(2)
                            v.getLocationInWindow(location)
                            offsetY = location[1].toFloat()
                        }
                    }
                }
            }
            TYPE_SELECT -> {

                helper.setText(R.id.tv_item_name, item.title)
                helper.getView<TextView>(R.id.tv_important).visibility = View.GONE

                val rgGender = helper.getView<RadioGroup>(R.id.rg_gender)
                // Maps the checked button to genderStr, resets every button's colour, then
                // highlights the checked one at the end.
                rgGender.setOnCheckedChangeListener { radioGroup, radioId ->
                    when (radioId) {
                        R.id.rb_female ->
                            genderStr = "female"
                        R.id.rb_male ->
                            genderStr = "male"
                    }

                    // Every child of the group is cast to RadioButton, so the layout must hold
                    // only RadioButtons.
                    for (i in 0 until radioGroup.childCount) {
                        val radioButton = radioGroup.getChildAt(i) as RadioButton
                        radioButton.setTextColor(ColorUtils.getColor(R.color.cFF3C3E41))
                        if (radioButton.id == radioId) {
                            if (i + 1 < radioGroup.childCount - 1) {
                                radioGroup.getChildAt(i + 2).background
                            }
                        }
                    }

                    radioGroup.findViewById<RadioButton>(radioId).setTextColor(ColorUtils.getColor(R.color.cFF18BAB5))
                }

                // The listener above is already set, so these checks also set genderStr.
                // selectPosition 0 means male and any other value female; null falls back to male.
                item.selectPosition?.let {
                    if (it.toInt() == 0) {
                        rgGender.check(R.id.rb_male)
                    } else {
                        rgGender.check(R.id.rb_female)
                    }
                }
                if(item.selectPosition==null){
                    rgGender.check(R.id.rb_male)
                }


                // A tap re-checks the tapped button through the group, which fires the listener
                // above.
                helper.getView<RadioButton>(R.id.rb_male).setOnClickListener { view ->
                    rgGender.check(view.id)
                }
                helper.getView<RadioButton>(R.id.rb_female).setOnClickListener { view ->
                    rgGender.check(view.id)
                }

                // content must hold at least two Strings, used as the male and female labels.
                helper.setText(R.id.rb_male, item.content[0] as String)
                helper.setText(R.id.rb_female, item.content[1] as String)
                // Stores the first label under the item's key no matter which button is checked;
                // submit sends gender from genderStr instead.
                submitData[item.itemKey] = item.content[0] as String
            }
            TYPE_SELECT_DATE -> {
                // 生日选择
                helper.setText(R.id.tv_item_name, item.title)
                val tvContent = helper.getView<TextView>(R.id.et_item_content)
                // Defaults: 1 January 1990. The month is zero-based as in Calendar.
                var yearDef = 1990
                var monthDef = 0
                var dayDef = 1
                tvContent.hint = item.hint

                // 查找已保存的日期
                var isFind = false
                try {
                    // 已保存的内容切割获取年月日
                    val temp = item.editorFeedback?.split("-")
                    // Saved feedback is read as "year-month-day" with a one-based month. For
                    // example, "1985-07-03" gives yearDef 1985, monthDef 6 and dayDef 3, and a
                    // month of 0 stays 0. A non-numeric part throws, which leaves isFind false,
                    // but any fields parsed before it keep their new values.
                    if (temp == null || temp.size < 3) {
                        isFind = false
                    } else {
                        yearDef = if (temp[0].isNotEmpty()) {
                            Integer.parseInt(temp[0])
                        } else {
                            1990
                        }
                        monthDef = if (temp[1].isNotEmpty()) {
                            if (Integer.parseInt(temp[1]) < 1) {
                                Integer.parseInt(temp[1])
                            } else {
                                Integer.parseInt(temp[1]) - 1
                            }
                        } else {
                            0
                        }
                        dayDef = if (temp[2].isNotEmpty()) {
                            Integer.parseInt(temp[2])
                        } else {
                            1
                        }
                        isFind = true
                    }
                } catch (e: Exception) {
                    isFind = false
                }


                val calendar = Calendar.getInstance()
                if (isFind) {
                    try {
                        // With day 3, month 6 and year 1985 this shows "03 " plus monthList[6]
                        // plus " 1985", and birthDate becomes "1985-07-03".
                        tvContent.text = format2(dayDef, monthDef, yearDef)

                        birthDate = "$yearDef-${pairMonth(monthDef)}-${pairDay(dayDef)}"
                    } catch (e: Exception) {
                    }
                }

                // The starting date is applied only when the picker is first built; later binds do
                // not move it.
                if (datePickerDialog == null) {
                    calendar.set(Calendar.YEAR, yearDef)
                    calendar.set(Calendar.MONTH, monthDef)
                    calendar.set(Calendar.DAY_OF_MONTH, dayDef)

                    // Splits the picked Date into Calendar fields, then updates the label,
                    // birthDate and the button state.
                    datePickerDialog = TimePickerBuilder(context, OnTimeSelectListener { date, _ ->
                        val selectedDate = Calendar.getInstance()
                        selectedDate.time = date
                        val year = selectedDate[Calendar.YEAR]
                        val month = selectedDate[Calendar.MONTH]
                        val day = selectedDate[Calendar.DAY_OF_MONTH]
                        tvContent.text = format2(day, month, year)
                        birthDate = "${year}-${pairMonth(month)}-${pairDay(day)}"
                        checkInput2()
                    })
                        .setDate(calendar)
                        .setLayoutRes(R.layout.pickerview_custom) { v ->
                            val tvCancel = v.findViewById<TextView>(R.id.tv_cancel)
                            val tvTitle = v.findViewById<TextView>(R.id.tv_confirm)
                            tvCancel.text = ResourceManager.getString(context, R.string.cancel)
                            tvTitle.text = ResourceManager.getString(context, R.string.confirm)

                            // Cancel just closes. Confirm first hands the wheel's date to the
                            // select listener above through returnData, then closes.
                            tvCancel.setOnClickListener { datePickerDialog!!.dismiss() }
                            tvTitle.setOnClickListener {
                                datePickerDialog!!.returnData()
                                datePickerDialog!!.dismiss()

                            }
                        }
                        .setContentTextSize(18)
                        .setTypeFace(ResourcesCompat.getFont(context!!, R.font.lato_regular))
                        .setLineSpacingMultiplier(1.8f)
                        .setItemVisibleCount(7)
                        .setLabel("", "", "", "", "", "")
                        .build()
                }

                // On tap the keyboard is hidden first, and the picker opens 50 ms later so the two
                // do not overlap.
                if (datePickerDialog != null) {
                    tvContent.setOnClickListener {
                        // Falls back to the top activity when the adapter context is not an
                        // Activity, because hiding the keyboard needs one.
                        val activity: Activity = if (context is Activity) {
                            context as Activity
                        } else {
                            ActivityUtils.getTopActivity()
                        }

                        KeyboardUtils.hideSoftInput(activity)

                        tvContent.postDelayed({
                            datePickerDialog?.show()
                        }, 50)
                    }
                }

            }

            TYPE_SELECT_TYPE -> {
                // The heading view may be missing from the layout, hence the safe call.
                helper.getView<TextView>(R.id.type_title)?.apply {
                    text = ResourceManager.getString(context, R.string.account_confirm)
                }
                helper.setText(R.id.type_tv_item_name, item.title)
                helper.getView<TextView>(R.id.type_tv_important).visibility = View.GONE
                val tvSelect = helper.getView<AppCompatTextView>(R.id.type_et_type_select)
                tvSelect.hint = item.hint
                tvSelect.setOnClickListener { view ->
                    if (mOptionPicker == null) {
                        mOptionPicker = OptionsPickerBuilder(tvSelect.context, OnOptionsSelectListener { options1, option2, options3, v ->
                            if (mIdTypePosition != options1) {
                                mIdTypePosition = options1
                                if (options1 <= item.content.size) {
                                    tvSelect.text = (item.content[mIdTypePosition] as? IdTypeBean)?.typeName ?: ""
                                    // A content entry that is not an IdTypeBean falls back to IC.
                                    idType = (item.content[mIdTypePosition] as? IdTypeBean)?.type ?: ResetPwdAuthenticateActivity.RegisterType.IC

                                    // These keys are what checkInput2 tests for and what submit
                                    // sends as idType.
                                    idTypeStr = when (idType) {
                                        ResetPwdAuthenticateActivity.RegisterType.PASSPORT -> {
                                            "passport"
                                        }
                                        ResetPwdAuthenticateActivity.RegisterType.IC -> {
                                            "icNumber"
                                        }
                                        ResetPwdAuthenticateActivity.RegisterType.BID -> {
                                            "birthCertificateId"
                                        }
                                    }
                                }
                                // Rebinds every row so the input row gets the hint and watcher for
                                // the new idType.
                                notifyDataSetChanged()
                            }
                        })
                            .setLayoutRes(R.layout.option_pickerview_custom) { v ->
                                val tvCancel = v.findViewById<TextView>(R.id.tv_cancel)
                                val tvSubmit = v.findViewById<TextView>(R.id.tv_confirm)
                                tvCancel.text = ResourceManager.getString(tvSelect.context, R.string.cancel)
                                tvSubmit.text = ResourceManager.getString(tvSelect.context, R.string.confirm)
                                tvCancel.setOnClickListener { mOptionPicker?.dismiss() }
                                // Confirm fires the select listener through returnData, closes the
                                // picker, then re-checks the button.
                                tvSubmit.setOnClickListener {
                                    mOptionPicker?.let {
                                        it.returnData()
                                        it.dismiss()
                                        checkInput2()
                                    }
                                }
                            }
                            .setTypeface(Typeface.DEFAULT)
                            .build<String>()

                        // Non-IdTypeBean entries and null names are dropped. Picker indexes match
                        // content indexes only when every entry is an IdTypeBean with a name.
                        val items = item.content.mapNotNull {
                            (it as? IdTypeBean)?.typeName
                        }
                        mOptionPicker?.setPicker(items)
                    }

                    // Same keyboard handling as the date row: hide it, then show the picker after
                    // 50 ms at the last picked index.
                    val activity: Activity = if (tvSelect.context is Activity) {
                        tvSelect.context as Activity
                    } else {
                        ActivityUtils.getTopActivity()
                    }

                    KeyboardUtils.hideSoftInput(activity)
                    view.postDelayed({
                        mOptionPicker?.let {
                            it.setSelectOptions(mIdTypePosition)
                            it.show()
                        }
                    }, 50)
                }
            }
            TYPE_SELECT_NATIONAL -> {
                helper.setText(R.id.country_tv_item_name, item.title)
                helper.getView<TextView>(R.id.country_tv_important).visibility = View.GONE
                val textView = helper.getView<AppCompatTextView>(R.id.country_et_type_select)
                textView.hint = item.hint

                val itemCountryName = item.countryName
                // A preset non-empty country name fills the row and marks the country as known.
                if (itemCountryName != null && itemCountryName.count() > 0) {
                    countryName = itemCountryName
                    textView.text = countryName
                    countryCode = item.countryCode ?: ""
                    sendCountryCode = item.countrySendCode ?: ""
                    isCountryCodeEmpty = false

                    checkInput2()
                }

                // Passes the current send code to the host, which handles the actual choice. The
                // flag is cleared at tap time.
                textView.setOnClickListener {
                    if (countryListener != null) {
                        countryListener!!.onSelect(sendCountryCode)
                        isCountryCodeEmpty = false
                    }
                }
            }
        }
    }

    /**
     * Turns a zero-based month into a two-digit one-based month: 0 becomes "01" and 11 becomes
     * "12".
     */
    private fun pairMonth(num: Int): String {
        val num2 = num + 1
        return if (num2 < 10) {
            "0$num2"
        } else {
            num2.toString()
        }
    }

    /**
     * Pads single-digit days: 5 becomes "05", 12 stays "12".
     */
    private fun pairDay(day: Int): String {
        return if (day < 10) {
            "0$day"
        } else {
            day.toString()
        }
    }

    /**
     * 检查用户填写的信息
     */
    private fun checkInput() {
        // Reads only submitData, not the row fields. Page type 2 needs name, birth date and either
        // IC or birth-certificate number. Types 1 and 3 need name and birth date. Any other type
        // leaves the button as it is.
        val btnNext = footerLayout?.findViewById<LoadingButton>(R.id.btn_signup)

        if (pageType == 2) {
            val passResult1 = checkSubmitDataStringNotEmpty("name")
            val passResult2 = checkSubmitDataStringNotEmpty(SubmitParamUtil.getDateOfBirthKey(isMain))
            val passResult3 =
                (checkSubmitDataStringNotEmpty("icNumber") || checkSubmitDataStringNotEmpty("birthCertificateId"))
            btnNext?.setEnable(passResult1 && passResult2 && passResult3)
        } else if (pageType == 1 || pageType == 3) {
            val passResult1 = checkSubmitDataStringNotEmpty("name")
            val passResult2 = checkSubmitDataStringNotEmpty(SubmitParamUtil.getDateOfBirthKey(isMain))
            btnNext?.setEnable(passResult1 && passResult2)
        }
    }

    /**
     * The button is found in the footer and stays as it is if there is none. For example, with
     * type "icNumber", number "123", birth date "1990-01-01" and a country known, it is enabled;
     * clearing the number disables it again.
     */
    private fun checkInput2() {
        val btnNext = footerLayout?.findViewById<LoadingButton>(R.id.btn_signup)
        val passResult1 = idTypeStr.length > 0
        val passResult2 = idNumStr.length > 0
        val passResult3 = birthDate.length > 0

        btnNext?.setEnable(passResult1 && passResult2 && passResult3&&!isCountryCodeEmpty )
    }

    /**
     * Day padded to two digits, then the month name and the year, separated by spaces; month must
     * be 0 to 11 for monthList.
     */
    private fun format2(day: Int, month: Int, year: Int): String {
        val sb = StringBuilder()
        if (day < 10) {
            sb.append("0").append(day)
        } else {
            sb.append(day)
        }
        sb.append(" ")
            .append(monthList[month])
            .append(" ")
            .append(year)
        return sb.toString()
    }

    /**
     * 保存用户提交的Data
     */
    fun submit(registerType: ResetPwdAuthenticateActivity.RegisterType, isMain: Boolean): MutableMap<String, Any> {
        // Writes the five collected values, overwriting earlier ones, and returns submitData
        // itself, so keys written earlier, such as the gender row's, are included. idNumber is
        // passed through the ViewUtils converter together with idType.
        submitData!!["idType"] = idTypeStr
        submitData!!["idNumber"] = ViewUtils.getInterfaceValueViaFormatValue(this.idType, idNumStr)
        submitData!!["gender"] = genderStr
        submitData!!["birthdate"] = birthDate
        submitData!!["nationality"] = sendCountryCode

        return submitData
    }

    /**
     * 检查可以提交的数据集中是否有指定的String属性
     */
    private fun checkSubmitDataStringNotEmpty(key: String): Boolean {
        // True when the key holds a non-null value; an empty string still counts as present.
        return if (submitData[key] != null) true else false
    }


    /**
     * Open so each bind can override onFocusChange; the base version does nothing. It keeps the
     * adapter position from bind time.
     */
    open inner class OnFocusChangeListener(val position: Int) : View.OnFocusChangeListener {
        override fun onFocusChange(v: View?, hasFocus: Boolean) {

        }
    }

    /**
     * Implemented by the host; receives the current send code when the country row is tapped.
     */
    interface SelectCountryListener {
        fun onSelect(countryCode: String)
    }

}
