/*
 * Binds a form made of three kinds of rows: text inputs, a two-choice gender selector and a date
 * picker row. It gathers their values into one shared map, keyed by each item's itemKey. Binding
 * writes an item's content into that map. The text watcher, the radio change listener and the
 * picker callback overwrite entries as the user edits, then call checkInput to enable or disable
 * the sign-up button in the footer. One date picker is built on the first date-row bind and reused
 * after that. The caller reads the map through submit, which first adds resident, ID-type and
 * owner fields.
 */
package egnc.moh.obdetia.login.adpter

import android.app.Activity
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.TextView

import androidx.core.content.res.ResourcesCompat

import com.bigkoo.pickerview.builder.TimePickerBuilder
import com.bigkoo.pickerview.listener.OnTimeSelectListener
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
import egnc.moh.obdetia.login.activities.InformationActivity
import egnc.moh.obdetia.model.Model
import egnc.moh.obdetia.nativeLib.App
import egnc.moh.obdetia.nativeLib.R
import egnc.moh.obdetia.nativeLib.activities.ResetPwdAuthenticateActivity
import egnc.moh.obdetia.nativeLib.model.CountryCodeModel
import egnc.moh.obdetia.nativeLib.utils.ViewUtils

import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.HashMap
import java.util.Locale

/**
 * The type argument becomes pageType. Page 2 requires name, date of birth and an IC or birth
 * certificate number before sign-up is enabled. Pages 1 and 3 require name and date of birth, and
 * only page 1 submits a resident value of 0.
 */
class MultipleItemQuickAdapter(type: Int, private var isMain: Boolean, data: MutableList<Model.ItemData>) :
    BaseMultiItemQuickAdapter<Model.ItemData, BaseViewHolder>(data) {
    private var pageType: Int
    /**
     * Indexed by the 0-based Calendar.MONTH value in format, so January reads element 0.
     */
    private val monthList = ResourceManager.getStringArray(App.app, R.array.date_month)
    /**
     * Shared by every date row and built lazily in convert, so at most one picker exists per
     * adapter.
     */
    private var datePickerDialog: TimePickerView? = null
    /**
     * Shared state for all rows. submit returns this same instance, so edits made after submit
     * still show up in the returned map.
     */
    private val submitData = mutableMapOf<String, Any?>()
    /**
     * Keyed by EditText instance, so a recycled view reuses its one formatting watcher instead of
     * stacking new ones.
     */
    private val mIDInputTextWatchers = HashMap<EditText, FormattingTextWatcher>() // IC or BC number
    /**
     * Window y coordinate of the input that last gained focus. It is kept public so callers can
     * read it.
     */
    var offsetY = 0f

    init {
        pageType = type
        // BaseMultiItemQuickAdapter picks the layout from each item's type, and convert switches
        // on the same constants.
        addItemType(TYPE_INPUT, R.layout.item_info_edit)
        addItemType(TYPE_SELECT, R.layout.item_info_gender)
        addItemType(TYPE_SELECT_DATE, R.layout.item_info_date)
    }

    override fun convert(holder: BaseViewHolder, item: Model.ItemData) {
        when (holder.itemViewType) {
            TYPE_INPUT -> {
                holder.setText(R.id.tv_item_name, item.title)
                val important = holder.getView<TextView>(R.id.tv_important)
                if (item.important) important.visibility = View.VISIBLE else important.visibility = View.GONE
                val content = holder.getView<EditText>(R.id.et_item_content)
                content.isEnabled = item.isEdit
                try {
                    // Views are recycled, so the watcher left from the previous bind is removed
                    // first. Otherwise it would keep writing edits under the previous item's key.
                    if (content.tag != null && content.tag is TextWatcher) {
                        content.removeTextChangedListener(content.tag as TextWatcher)
                    }
                } catch (e: Exception) {
                    LogUtils.d("MultipleItemQuickAdapter", ExceptionUtils.convert(e))
                }

                if (item.isEdit) {
                    content.setTextColor(ColorUtils.getColor(R.color.cFF9D9FA0))
                } else {
                    content.setTextColor(ColorUtils.getColor(R.color.cFF9D9FA0))
                }
                /**正常输入*/
                content.setHint(getHintByItemKey(item.itemKey, item.hint))
                // A CountryCodeModel shows its displayName, but its code is what goes into the
                // map.
                if (item.content.isNotEmpty()) {
                    item.content[0]?.let {
                        if (it is CountryCodeModel) {
                            content.text.clear()
                            content.text.append(it.displayName)
                            submitData[item.itemKey] = it.code
                        }
                        if (it is String) {
                            content.text.clear()
                            content.text.append(it)
                            submitData[item.itemKey] = it.trim()
                        }
                    }
                } else {
                    content.text.clear()
                    // With no item content, the field is cleared, and any string already stored
                    // for the key is kept but trimmed.
                    if (submitData.containsKey(item.itemKey)) {
                        (submitData[item.itemKey])?.let {
                            if (it is String) {
                                submitData[item.itemKey] = it.trim()
                            }
                        }
                    }
                }
                // The ID formatting watcher is registered before the value watcher below, so it
                // receives each change first.
                initIDInputTextWatcher(item.itemKey, content)
                val textWatcher = object : android.text.TextWatcher {
                    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {

                    }

                    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {

                    }

                    override fun afterTextChanged(s: Editable?) {
                        val trimValue = s?.toString()?.trim()
                        // ID keys store the value ViewUtils derives from the formatted text, and
                        // other keys store the trimmed text.
                        val idType = getIdTypeByItemKey(item.itemKey)
                        submitData[item.itemKey] =
                            if (idType != null) ViewUtils.getInterfaceValueViaFormatValue(idType, trimValue) else trimValue
                        checkInput()
                    }
                }
                // Storing the watcher in the tag is what lets the next bind of this view remove
                // it.
                content.tag = textWatcher
                content.addTextChangedListener(textWatcher)
                content.setOnFocusChangeListener(object :
                    OnFocusChangeListener(holder.adapterPosition) {
                    override fun onFocusChange(v: View?, hasFocus: Boolean) {
                        v?.let {
                            if (hasFocus) {
                                val location = IntArray(2)
                                it.getLocationInWindow(location)
                                // location[1] is the view's top edge in window coordinates.
                                offsetY = location[1].toFloat()
                            }
                        }
                    }
                })
            }

            TYPE_SELECT -> {
                holder.setText(R.id.tv_item_name, item.title)
                val important = holder.getView<TextView>(R.id.tv_important)
                if (item.important) important.visibility = View.VISIBLE else important.visibility = View.GONE
                val rgGender = holder.getView<RadioGroup>(R.id.rg_gender)
                rgGender.setOnCheckedChangeListener { group, checkedId ->
                    if (checkedId == R.id.rb_female) {
                        submitData[item.itemKey] = "female"
                    } else if (checkedId == R.id.rb_male) {
                        submitData[item.itemKey] = "male"
                    }
                    var i = 0
                    while (i < group.childCount) {
                        // The cast requires every child of the group to be a RadioButton.
                        val rb = group.getChildAt(i) as RadioButton
                        rb.setTextColor(ColorUtils.getColor(R.color.cFF3C3E41))
                        if (rb.id == checkedId) {
                            if (i + 1 < group.childCount - 1) {
                                group.getChildAt(i + 2).background
                            }
                        }
                        i++
                    }
                    // All buttons were reset to the normal color above, so only the checked one
                    // ends up highlighted.
                    val radioButton = group.findViewById<RadioButton>(checkedId)
                    radioButton.setTextColor(ColorUtils.getColor(R.color.cFF18BAB5))
                }
                // The change listener is already set, so this check restores the stored selection,
                // defaulting to male when nothing is stored yet.
                rgGender.check(if (submitData[item.itemKey] == "female") R.id.rb_female else R.id.rb_male)
                // Clicks go through check so the change listener runs and updates the map and the
                // colors.
                holder.getView<RadioButton>(R.id.rb_male).setOnClickListener { v ->
                    rgGender.check(v.id)
                }
                holder.getView<RadioButton>(R.id.rb_female).setOnClickListener { v ->
                    rgGender.check(v.id)
                }
                // The item content must hold at least two strings: the male label at index 0 and
                // the female label at index 1.
                holder.setText(R.id.rb_male, item.content[0] as String)
                holder.setText(R.id.rb_female, item.content[1] as String)
                // This runs after the check, so after each bind the key holds the male/female value
                // of the checked button.
                submitData[item.itemKey] = if (rgGender.checkedRadioButtonId == R.id.rb_female) "female" else "male"
            }

            TYPE_SELECT_DATE -> {
                holder.setText(R.id.tv_item_name, item.title)
                val content = holder.getView<TextView>(R.id.et_item_content)
                content.hint = item.hint
                if (item.content.isNotEmpty()) {
                    // Content is expected as yyyy-MM-dd and is stored unchanged. For example,
                    // "2001-03-07" parses to day 7 and month 2, which displays as "07 " followed
                    // by monthList[2] and " 2001".
                    val date = item.content[0] as String
                    val calendar = convertStringToCalendar(date)
                    content.text =
                        format(calendar[Calendar.DAY_OF_MONTH], calendar[Calendar.MONTH], calendar[Calendar.YEAR])
                    submitData[item.itemKey] = date
                }
                if (item.isEdit) {
                    content.setTextColor(ColorUtils.getColor(R.color.cFF9D9FA0))
                } else {
                    content.setTextColor(ColorUtils.getColor(R.color.cFF9D9FA0))
                }
                content.isEnabled = item.isEdit

                // The selection callback writes to the content view and itemKey captured when the
                // picker is built, and later date rows reuse this same picker.
                if (datePickerDialog == null) {
                    val startDate: Calendar = Calendar.getInstance()
                    // The picker opens on 1 January 1990.
                    startDate.set(Calendar.YEAR, 1990)
                    startDate[Calendar.MONTH] = Calendar.JANUARY
                    startDate[Calendar.DAY_OF_MONTH] = 1

                    datePickerDialog = TimePickerBuilder(context, OnTimeSelectListener { date, v ->
                        val calendar: Calendar = Calendar.getInstance()
                        calendar.time = date
                        val year: Int = calendar.get(Calendar.YEAR)
                        val month: Int = calendar.get(Calendar.MONTH)
                        val dayOfMonth: Int = calendar.get(Calendar.DAY_OF_MONTH)
                        content.text = format(dayOfMonth, month, year)
                        // Month is 0-based here, so year 2001, month 2 and day 7 are stored as
                        // "2001-03-07".
                        submitData[item.itemKey] = "$year-${pairMonth(month)}-${pairDay(dayOfMonth)}"
                        checkInput()
                    }).setDate(startDate)
                        .setLayoutRes(
                            R.layout.pickerview_custom
                        ) { v ->
                            val cancel = v.findViewById<TextView>(R.id.tv_cancel)
                            val submit = v.findViewById<TextView>(R.id.tv_confirm)
                            cancel.text = ResourceManager.getString(context, R.string.cancel)
                            submit.text = ResourceManager.getString(context, R.string.confirm)
                            // build() has assigned datePickerDialog before these custom buttons
                            // can be clicked.
                            cancel.setOnClickListener { datePickerDialog!!.dismiss() }
                            submit.setOnClickListener {
                                // returnData delivers the wheels' current date to the
                                // OnTimeSelectListener above, and only then is the picker
                                // dismissed.
                                datePickerDialog!!.returnData()
                                datePickerDialog!!.dismiss()
                            }
                        }
                        .setContentTextSize(18)
                        .setTypeFace(ResourcesCompat.getFont(context, R.font.lato_regular))
                        .setLineSpacingMultiplier(1.8F)
                        .setItemVisibleCount(7)
                        .setLabel("", "", "", "", "", "")
                        .build()
                }
                datePickerDialog?.let {
                    content.setOnClickListener { v ->
                        val activity: Activity? =
                            if (context is Activity) context as Activity else ActivityUtils.getTopActivity()
                        KeyboardUtils.hideSoftInput(activity)
                        // The 50 ms delay lets the keyboard start hiding before the picker is
                        // shown.
                        v.postDelayed({ datePickerDialog?.show() }, 50)
                    }
                }
            }
        }
    }

    /**
     * The IC and birth certificate fields use fixed resource hints, and every other key keeps the
     * item's own hint.
     */
    private fun getHintByItemKey(itemKey: String, hint: String): String = when (itemKey) {
        "icNumber" -> ResourceManager.getString(context, R.string.ic_input_hint)
        "birthCertificateId" -> ResourceManager.getString(context, R.string.bc_input_hint)
        else -> hint
    }

    /**
     * Only icNumber keeps the formatting watcher, with its separator position set to 2. Removing
     * it before adding it means a repeated bind never registers it twice. Every other key leaves
     * the watcher detached.
     */
    private fun initIDInputTextWatcher(itemKey: String, editText: EditText) {
        if (mIDInputTextWatchers[editText] == null) {
            mIDInputTextWatchers[editText] = FormattingTextWatcher(editText)
        }
        val textWatcher: FormattingTextWatcher? = mIDInputTextWatchers[editText]
        when (itemKey) {
            "icNumber" -> {
                editText.removeTextChangedListener(textWatcher)
                textWatcher?.setSeparatorPosition(2)
                editText.addTextChangedListener(textWatcher)
            }
            "birthCertificateId" -> {
                editText.removeTextChangedListener(textWatcher)
            }
            else -> {
                editText.removeTextChangedListener(textWatcher)
            }
        }
    }

    /**
     * A null result means the field's value is stored as plain trimmed text, with no ID
     * conversion.
     */
    private fun getIdTypeByItemKey(itemKey: String): ResetPwdAuthenticateActivity.RegisterType? {
        return when (itemKey) {
            "icNumber" -> ResetPwdAuthenticateActivity.RegisterType.IC
            "passport" -> ResetPwdAuthenticateActivity.RegisterType.PASSPORT
            "birthCertificateId" -> ResetPwdAuthenticateActivity.RegisterType.BID
            else -> {
                null
            }
        }
    }

    private fun convertStringToCalendar(dateString: String): Calendar {
        val dateFormat = SimpleDateFormat("yyyy-MM-dd", Locale.getDefault())
        // Parses with the default locale. A string that does not match yyyy-MM-dd makes parse
        // throw, and nothing here catches it.
        val date = dateFormat.parse(dateString)
        val calendar = Calendar.getInstance()
        calendar.time = date
        return calendar
    }

    /**
     * Converts a 0-based Calendar month to a two-digit string, so 0 gives "01" and 11 gives "12".
     */
    private fun pairMonth(num: Int): String = (num + 1).let { if (it < 10) "0$it" else "$it" }

    /**
     * Pads a day below 10 to two digits, so 7 gives "07" and 15 stays "15".
     */
    private fun pairDay(num: Int) = if (num < 10) "0$num" else "$num"

    private fun checkInput() {
        // If there is no footer or no sign-up button, the safe calls make this a no-op. Page types
        // other than 1, 2 and 3 leave the button unchanged.
        val footLayout: LinearLayout? = this.footerLayout
        val btnSignUp = footLayout?.findViewById<LoadingButton>(R.id.btn_signup)
        if (pageType == 2) {
            val name = checkSubmitDataStringNotEmpty("name")
            val dob = checkSubmitDataStringNotEmpty(SubmitParamUtil.getDateOfBirthKey(isMain))
            // Either ID key is enough for page 2.
            val id = checkSubmitDataStringNotEmpty("icNumber") ||
                    checkSubmitDataStringNotEmpty("birthCertificateId")
            btnSignUp?.setEnable(name && id && dob)
        } else if (pageType == 1 || pageType == 3) {
            val name = checkSubmitDataStringNotEmpty("name")
            val dob = checkSubmitDataStringNotEmpty(SubmitParamUtil.getDateOfBirthKey(isMain))
            btnSignUp?.setEnable(name && dob)
        }
    }

    /**
     * Shows the day padded to two digits, then the month name, then the year. For example, (5, 0,
     * 1990) gives "05 " followed by monthList[0] and " 1990".
     */
    private fun format(dayOfMonth: Int, month: Int, year: Int): String =
        "${if (dayOfMonth < 10) "0" + dayOfMonth else dayOfMonth} ${monthList[month]} $year"

    fun submit(
        registerType: InformationActivity.RegisterType,
        isMain: Boolean,
    ): MutableMap<String, Any?> {
        // The key name depends on isMain. The value is 0 only when pageType is 1, and 1 for any
        // other page.
        submitData[if (isMain) "isResident" else "isResidents"] =
            if (pageType == 1) 0 else 1
        // For a non-main registration, the chosen ID type picks which stored entry becomes
        // idNumber. If that key was never written, idNumber is null.
        if (!isMain) {
            val idType = when (registerType) {
                InformationActivity.RegisterType.PASSPORT -> {
                    "passport"
                }
                InformationActivity.RegisterType.IC -> {
                    "icNumber"
                }
                InformationActivity.RegisterType.BID -> {
                    "birthCertificateId"
                }
            }

            submitData["from"] = "member_add"
            submitData["idType"] = idType
            submitData["idNumber"] = submitData[idType]
            // This branch runs only when isMain is false, so the value written here is 0.
            submitData["isOwner"] = if (isMain) 1 else 0
        }
        return submitData
    }

    /**
     * Null or an empty string counts as missing.
     */
    private fun checkSubmitDataStringNotEmpty(key: String): Boolean = submitData[key]?.toString()?.isNotEmpty() == true

    /**
     * Carries the bound row's adapter position. The base callback does nothing, and convert
     * overrides it to record offsetY.
     */
    open inner class OnFocusChangeListener(val position: Int) : View.OnFocusChangeListener {
        override fun onFocusChange(v: View?, hasFocus: Boolean) {}
    }

    companion object {
        /**
         * These must match the view types passed to addItemType in init.
         */
        const val TYPE_INPUT = 0
        const val TYPE_SELECT = 1
        const val TYPE_SELECT_DATE = 2
    }
}
