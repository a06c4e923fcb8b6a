/*
 * Shows a form of member fields built from remote config and submits the user's answers. Intent
 * extras give the member id, business code, wanted field keys, a source tag, an optional uuid and
 * a PageFrom ordinal. setListener checks these, then loadData asks CompleteInfoViewModel for a map
 * holding "config" and "base". The language-specific config becomes items, which are filtered to
 * the wanted keys plus the base fieldList, sorted, and passed with asset-loaded DependOptions to
 * CompleteInfoAdapter; its footer button submits through configModel.update. Outcomes return as an
 * Activity result plus a uuid report through ResponseObservable, or, for PageFrom.PWD, as codes on
 * the "Pwd_Policy" LiveEventBus channel.
 */
package egnc.moh.obdetia.nativeLib.activities

import android.annotation.SuppressLint
import android.content.Intent
import android.util.Log
import android.view.LayoutInflater
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.blankj.utilcode.util.GsonUtils
import com.blankj.utilcode.util.ResourceUtils
import com.welvolor.mobile.scheme.scheme.ResponseObservable
import com.welvolor.mobile.scheme.scheme.SchemeResponse
import com.google.gson.reflect.TypeToken
import com.gyf.immersionbar.ImmersionBar
import com.jeremyliao.liveeventbus.LiveEventBus
import egnc.moh.base.model.SimpleObserverFactory
import egnc.moh.base.pages.AutoHideKeyboardActivity
import egnc.moh.base.utils.FixAndroidBug5497
import egnc.moh.base.utils.MultiLanguageUtils
import egnc.moh.base.view.LoadingButton
import egnc.moh.obdetia.model.Model
import egnc.moh.obdetia.nativeLib.App
import egnc.moh.obdetia.nativeLib.R
import egnc.moh.obdetia.nativeLib.adapter.CompleteInfoAdapter
import egnc.moh.obdetia.nativeLib.model.CompleteInfoItem
import egnc.moh.obdetia.nativeLib.model.DependOptions
import egnc.moh.obdetia.nativeLib.model.PageFrom
import egnc.moh.obdetia.nativeLib.viewmodel.CompleteInfoViewModel
import org.json.JSONObject

class CompleteInfoActivity : AutoHideKeyboardActivity() {
    companion object {
        const val TAG = "CompleteInfoActivity"
        /**
         * Intent extra keys read in initData; KEY_FIELDS must hold a String ArrayList and
         * KEY_PAGE_FORM an Int ordinal of PageFrom.
         */
        const val KEY_MEMBER_ID = "memberId"
        const val KEY_BIZ_CODE = "bizCode"
        const val KEY_FIELDS = "fields"
        const val KEY_FROM = "key_from"
        const val KEY_UUID = "uuid"
        const val KEY_PAGE_FORM = "key_page_form"

    }

    private lateinit var configModel: CompleteInfoViewModel
    private lateinit var rv_content: RecyclerView
    var memberId: String? = null
    var bizCode: String? = null
    private var fields: List<String>? = null
    /**
     * PWD sends outcomes through LiveEventBus instead of setResult and uuid reporting; every other
     * value takes the Activity-result path.
     */
    var pageFrom: PageFrom = PageFrom.BRIDGE

    //判断是否本次传fields做过滤，
    private var disableFilter = false

    private var from: String? = null
    private var uuid: String? = null
    override fun getLayoutId() = R.layout.activity_complete_info

    override fun initData() {
        super.initData()
        memberId = intent?.getStringExtra(KEY_MEMBER_ID)
        bizCode = intent?.getStringExtra(KEY_BIZ_CODE)
        fields = intent?.getStringArrayListExtra(KEY_FIELDS)
        // Falls back to "field_update" when no source is given; the value is sent as "from" with
        // every submit.
        from = intent?.getStringExtra(KEY_FROM)?: "field_update"
        uuid = intent?.getStringExtra(KEY_UUID)
        // A missing extra or null intent yields BRIDGE's ordinal; the int indexes
        // PageFrom.values(), so senders must use the enum's declaration order.
        pageFrom = PageFrom.values()[intent?.getIntExtra(KEY_PAGE_FORM, PageFrom.BRIDGE.ordinal)?:PageFrom.BRIDGE.ordinal]
        configModel = ViewModelProvider(this, ViewModelProvider.AndroidViewModelFactory(App.app)).get(CompleteInfoViewModel::class.java)
    }

    @SuppressLint("CheckResult")
    override fun initView() {
        super.initView()
        rv_content = findViewById(R.id.rv_content)
        rv_content.layoutManager = LinearLayoutManager(this)
        ImmersionBar.with(this).statusBarDarkFont(true).init()
        fixAndroidBug5497.fix(window)
        // The toolbar back button matches system back: PWD posts 0, any other mode reports
        // failure, which also cancels and finishes.
        viewContainer.setOnBackClickListener {
            if (pageFrom == PageFrom.PWD)
                LiveEventBus.get<Any>("Pwd_Policy").post(0)
            else
                reportUUID(false)
        }
    }

    /**
     * Reports to ResponseObservable only when a uuid was passed. A failure also sets
     * RESULT_CANCELED and finishes here, while success callers set their own result and finish.
     */
    fun reportUUID(success: Boolean) {
        if(!uuid.isNullOrEmpty()) {
            ResponseObservable.getInstance().reportResponse(uuid!!, SchemeResponse(success))
        }
        if(!success) {
            this.setResult(RESULT_CANCELED)
            this.finish()
        }
    }

    /**
     * In PWD mode the screen stays open and only code 0 is posted.
     */
    override fun onBackPressed() {
        if (pageFrom == PageFrom.PWD)
            LiveEventBus.get<Any>("Pwd_Policy").post(0)
        else {
            super.onBackPressed()
            reportUUID(false)
        }
    }

    override fun setListener() {
        super.setListener()
        // Both are required; buildItems relies on this check for `fields!!` and loadData for
        // `memberId!!`.
        if (memberId.isNullOrEmpty() || fields.isNullOrEmpty()) {
            Log.w(TAG, "params error")
            reportUUID(false)
            return
        }
        loadData()
    }

    private fun loadData() {
        startLoading()
        configModel.loadData(memberId!!).observe(this) {
            // Exactly two entries, "config" and "base", are expected; any other size fails the
            // page.
            if (it.size != 2) {
                reportUUID(false)
                return@observe
            }
            val configData = it["config"] as Map<String, Any?>
            val baseData = it["base"] as Map<String, Any?>
            baseData["isInfoComplete"]

            // The loading indicator is stopped only once both maps are non-empty.
            if (configData.isEmpty() || baseData.isEmpty()) {
                reportUUID(false)
                return@observe
            }
            stopLoading()
            // Any wrong cast, a missing text, title or confirm value, or a bad options asset
            // throws inside this block and ends in reportUUID(false).
            try {
                val completeFields = baseData["fieldList"] as List<String>
                val map = getDataByLanguage(configData)
                val text = map["text"] as Map<String, Any?>?
                val info = map["complete_info"] as Map<String, Any?>
                val title = text?.get("title") as String
                val confirm = text["confirm"] as String
                updateTitle(title)
                val result = handleData(info, completeFields)
                setAdapter(result.first, result.second, confirm)
            } catch (e: Exception) {
                e.printStackTrace()
                reportUUID(false)
            }
        }
    }

    /**
     * Builds and sorts the filtered items, then reads DependOptions from the assets JSON, whose
     * top-level keys are language codes, selecting the list for the current language.
     */
    private fun handleData(
            infos: Map<String, Any?>,
            baseFields: List<String>,
    ): Pair<MutableList<Model.CompleteInfoItemData>, List<DependOptions>> {
        val data = buildItems(infos, baseFields)
        CompleteInfoAdapter.sort(data)
        val optionsStr = ResourceUtils.readAssets2String("config/complete_options.json")
        // getString throws JSONException when the current language has no entry; loadData's catch
        // turns that into a failure report.
        val optionJson = JSONObject(optionsStr).getString(MultiLanguageUtils.getCurrentLanguage(this).language)

        val options: List<DependOptions> = GsonUtils.fromJson(optionJson, object : TypeToken<List<DependOptions>>() {}.type)
        return Pair(data, options)
    }

    /**
     * Stays null until config has loaded; setAdapter assigns it before the submit listener can
     * fire.
     */
    private var adapter: CompleteInfoAdapter? = null
    private val fixAndroidBug5497 = FixAndroidBug5497()
    private fun setAdapter(
        data: MutableList<Model.CompleteInfoItemData>,
        options: List<DependOptions>,
        confirmText: String
    ) {
        // The submit button is a footer view, so it scrolls after the last form item.
        adapter = CompleteInfoAdapter(data, options)
        val footerViewMe =
            LayoutInflater.from(this).inflate(R.layout.item_info_submit, rv_content, false)
        val loadingButton = footerViewMe.findViewById<LoadingButton>(R.id.btn_signup)
        loadingButton.setEnable(true)
        loadingButton.setText(confirmText)
        adapter!!.addFooterView(footerViewMe)
        rv_content.adapter = adapter
        loadingButton.setOnClickListener {
            startLoading()
            adapter!!.submit {
                Log.d(TAG, "submit--> $it")
                // An empty map from the adapter means nothing is sent; only loading stops and the
                // form stays open.
                if (it.isEmpty()) {
                    stopLoading()
                    return@submit
                }
                // A mutable copy lets memberId, bizCode and from travel beside the adapter's field
                // values.
                val finalData = it.toMutableMap()
                finalData["memberId"] = memberId
                finalData["bizCode"] = bizCode
                finalData["from"] = from
                val result = configModel.update(finalData)
                result?.observe(this, SimpleObserverFactory.wrap {
                    stopLoading()
                    // Only data == true counts as done; a failed response, false or a non-Boolean
                    // just stops loading.
                    if (it.isSuccess()) {
                        val result = it.data as? Boolean
                        if (result == true) {
                            // PWD posts code 2; other modes return RESULT_OK with extra
                            // result=true, report the uuid and finish.
                            if (pageFrom == PageFrom.PWD)
                                LiveEventBus.get<Any>("Pwd_Policy").post(2)
                            else {
                                setResult(RESULT_OK, intent.putExtra("result", result))
                                reportUUID(true)
                                finish()
                            }
                        }
                    }
                })
            }
        }
    }

    /**
     * MALAYU selects the "bm" block and any other language "en". A missing block casts null to a
     * non-null Map and throws, which loadData catches.
     */
    private fun getDataByLanguage(it: Map<String, Any?>): Map<String, Any?> {
        val value = it[if (MultiLanguageUtils.getCurrentLanguage(this) == MultiLanguageUtils.TypeLanguage.MALAYU) "bm" else "en"]
        return value as Map<String, Any?>
    }

    /**
     * Converts each config entry to a CompleteInfoItemData, then keeps those whose key is in the
     * merged field list.
     */
    private fun buildItems(
            infos: Map<String, Any?>, baseFields: List<String>
    ): MutableList<Model.CompleteInfoItemData> {
        val list = ArrayList<Model.CompleteInfoItemData>()
        infos.forEach {
            // Round-tripping through JSON turns the untyped map value into a CompleteInfoItem.
            val item = GsonUtils.fromJson(GsonUtils.toJson(it.value), CompleteInfoItem::class.java)
            val label = item.label
            val key = item.key
            val viewType = CompleteInfoAdapter.getViewTypeByItemType(item.type)
            val priorityKeys = mutableListOf(
                    "mobile", "gender", "birthdate", "icNumber", "birthCertificateId", "passport",
                    "parentIcNumber", "relationship", "nationality", "place", "bnNumber"
            )
            // key!! here and label!! below make an entry without key or label throw, which fails
            // the whole load.
            val priority = CompleteInfoAdapter.getConfigPriorityByItemKey(key!!, 0, priorityKeys)
            list.add(
                    Model.CompleteInfoItemData(
                            priority,
                            key,
                            label!!,
                            mutableListOf(item),
                            item.placeholder,
                            item.isRequired,
                            false,
                            viewType
                    )
            )
        }
        // 过滤
        val filterFields = mergeFiled(fields!!, baseFields)
        val filterList = ArrayList<Model.CompleteInfoItemData>()
        // address-related fields are edited through the "place" item
        if (filterFields.contains("mukim") || filterFields.contains("address") || filterFields.contains("district"))
            filterFields.add(0, "place")
        list.forEach {
            // With disableFilter true every built item is kept.
            if (!disableFilter && !filterFields.contains(it.itemKey))
                return@forEach
            filterList.add(it)
        }
        return filterList
    }

    /**
     * The LinkedHashSet drops duplicates while keeping first-seen order, intent fields before base
     * fields; a new mutable list is returned so buildItems can insert "place".
     */
    private fun mergeFiled(fields: List<String>, baseFields: List<String>): MutableList<String> {
        val result = ArrayList<String>()
        val set: MutableSet<String> = LinkedHashSet()
        if (!fields.isNullOrEmpty()) {
            set.addAll(fields)
        }
        if (!baseFields.isNullOrEmpty()) {
            set.addAll(baseFields)
        }
        set.forEach {
            result.add(it)
        }
        return result
    }

    /**
     * Only RESULT_OK results reach the adapter; cancelled results are ignored.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (resultCode == RESULT_OK) {
            adapter?.onActivityResult(requestCode, resultCode, data)
        }
    }

    /**
     * The base class's title bar is turned off; this screen uses viewContainer's back button.
     */
    override fun isTitleBarEnable(): Boolean {
        return false
    }
}
