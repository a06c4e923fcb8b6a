/*
 * Shows a form, built from a server config in the current language, that asks a member to confirm
 * identity fields, then submits the answers and routes on to authentication. initData reads the
 * intent extras and creates the view model. initView loads the config together with HighestLevel
 * data, and convertWithSort turns the config entries into adapter rows. Submitting sends the
 * adapter's values through viewModel.update and, on success, opens the authentication entry.
 * onActivityResult then either finishes the bridge flow or passes other results to the adapter.
 */
package egnc.moh.obdetia.nativeLib.activities

import android.app.Activity
import android.content.Intent
import android.text.TextUtils
import android.util.Log
import android.view.LayoutInflater
import android.widget.TextView

import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.alibaba.android.arouter.launcher.ARouter
import com.gyf.immersionbar.ImmersionBar
import com.jeremyliao.liveeventbus.LiveEventBus

import egnc.moh.base.pages.AutoHideKeyboardActivity
import egnc.moh.base.utils.FixAndroidBug5497
import egnc.moh.base.utils.MultiLanguageUtils
import egnc.moh.base.view.LoadingButton
import egnc.moh.base.model.SimpleObserverFactory
import egnc.moh.obdetia.model.Model.CompleteInfoItemData
import egnc.moh.obdetia.nativeLib.App
import egnc.moh.obdetia.nativeLib.R
import egnc.moh.obdetia.nativeLib.adapter.CompleteInfoAdapter
import egnc.moh.obdetia.nativeLib.model.CompleteInfoItem
import egnc.moh.obdetia.nativeLib.model.DependOptions
import egnc.moh.obdetia.nativeLib.model.HighestLevel
import egnc.moh.obdetia.nativeLib.model.PageFrom
import egnc.moh.obdetia.nativeLib.viewmodel.CheckMemberViewModel

class CheckMemberActivity : AutoHideKeyboardActivity() {

    @JvmField
    var pageFrom: PageFrom = PageFrom.BRIDGE

    /**
     * Required: a null or empty value finishes the activity in initData before the view model is
     * created.
     */
    var memberId: String? = null

    private val fixAndroidBug5497 = FixAndroidBug5497()
    /**
     * Only forwarded to the complete-info page when the bridge authentication result is not status
     * 1.
     */
    private var fields: ArrayList<String>? = null
    var viewModel: CheckMemberViewModel? = null
    /**
     * A value of 1 selects the "subtitleNeedIC" text and anything else selects "subtitle"; it must
     * be set before setPageText runs.
     */
    private var titleType = 2
    private var isInfoComplete = -1
    /**
     * Passed unchanged as "nam_type" to the authentication entry route.
     */
    var mNamType: String? = null

    override fun getLayoutId(): Int {
        return R.layout.activity_check_member
    }

    override fun initData() {
        super.initData()
        memberId = intent?.getStringExtra(KEY_MEMBER_ID)
        fields = intent?.getStringArrayListExtra(KEY_FIELDS)
        isInfoComplete = intent?.getIntExtra(KEY_IS_INFO_COMPLETE, -1) ?: -1
        val pageFromType = intent?.getIntExtra(KEY_PAGE_FORM, PageFrom.BRIDGE.ordinal)
        // Maps the caller's ordinal back to the enum, so a missing extra or a null intent gives
        // BRIDGE.
        pageFrom = PageFrom.values()[pageFromType ?: PageFrom.BRIDGE.ordinal]
        mNamType = intent.getStringExtra("nam_type")

        if (TextUtils.isEmpty(memberId)
        ) {
            Log.w("CheckMemberActivity","params error")
            finish()
            return
        }

        // The factory uses the App.app application, and the view model is scoped to this activity.
        viewModel = ViewModelProvider(this, ViewModelProvider.AndroidViewModelFactory(App.app)).get(CheckMemberViewModel::class.java)

        setRealPageName("Authenticate_ID_page_native")
        setModuleId("Authentication")
    }

    override fun initView() {
        super.initView()
        tv_subtitle = findViewById(R.id.tv_subtitle)
        rv_content = findViewById(R.id.rv_content)
        rv_content.layoutManager = LinearLayoutManager(this)
        ImmersionBar.with(this).statusBarDarkFont(true).init()
        fixAndroidBug5497.fix(window)


        // With PWD the page is not finished here; it only posts 0 on "Pwd_Policy", the same as
        // onBackPressed.
        viewContainer.setOnBackClickListener {
            if(pageFrom == PageFrom.PWD) {
                LiveEventBus.get<Int>("Pwd_Policy").post(0)
            } else {
                finish()
            }
        }
        // Loading stays on until the config is shown; the early finish paths below never stop it.
        startLoading()
        viewModel?.loadData(memberId?: "" )?.observe(this) {
            // The result must hold exactly two entries, read as "config" and "highestLevel"; any
            // other size closes the page.
            if(it.size !=2){
                finish();
                return@observe
            }
            val config = it["config"] as Map<String,Any>
            val locally = it["highestLevel"] as HighestLevel
            if(config.isEmpty()) {
                finish()
                return@observe
            }
            stopLoading()
            //title 显示逻辑
            titleType = if (locally.supplementIc > 0) locally.supplementIc else 2
            // The language block must hold "text", "idOrder" and "list"; the casts throw if any is
            // missing or of another type.
            val data =  getDataByLanguage(config)
            val dataText = data["text"] as Map<String,String>
            val idOrder = data["idOrder"] as ArrayList<Any>
            val list = data["list"] as ArrayList<Any>

            setPageText(dataText)
            val convertData = convertWithSort(list,locally)

            //将idOrder中每一项的label和key转换为选项
            val constraintTypeList = mutableListOf<DependOptions>()
            // Each idOrder entry's "label" and "key" become a DependOptions name and value, in the
            // same order, and are handed to the adapter as the type choices.
            idOrder.forEach { it ->
                val option = DependOptions()
                val map = it as Map<String,String>
                option.name = map["label"]
                option.value = map["key"]
                constraintTypeList.add(option)
            }

            adapter = MyCompleteInfoAdapter(convertData as MutableList<CompleteInfoItemData>,constraintTypeList)
            val footerView =
                LayoutInflater.from(this).inflate(R.layout.item_info_submit, rv_content, false)
            val btnSignup: LoadingButton = footerView.findViewById(R.id.btn_signup)
            // Submit starts disabled; the adapter's onOpt callback enables it only while
            // allOptSuccess is true.
            btnSignup.setEnable(false)
            adapter?.setOnItemOptListener(object : CompleteInfoAdapter.OnItemOptListener {
                override fun onOpt(allOptSuccess: Boolean) {
                    btnSignup.setEnable(allOptSuccess)
                }
            })
            btnSignup.text = dataText["next"]
            adapter?.addFooterView(footerView)
            rv_content.adapter = adapter

            //提交点击
            btnSignup.setOnClickListener {
                uploadClickEvent("confirm", null)
                startLoading()
                // The adapter hands back the collected values; an empty map means there is nothing
                // to send, so loading stops and no request is made.
                adapter?.submit { it ->
                    Log.d("CheckMemberActivity", "submit--> $it")
                    if (it.isEmpty()) {
                        stopLoading()
                        return@submit
                    }
                    // Copied into a mutable map so memberId and the fixed "from" value can be
                    // added before the update call.
                    val params = it.toMutableMap()
                    params?.let {
                        it["memberId"] = memberId
                        it["from"] = "field_update"
                        viewModel?.update(it)?.observe(this, SimpleObserverFactory.wrap {
                            stopLoading()
                            // Only isSuccess with data exactly true moves on; any other response
                            // just stops loading and leaves the form in place.
                            if (it.isSuccess && it.data == true) {
                                when (pageFrom) {
                                    // PWD opens the entry without waiting for a result.
                                    PageFrom.PWD -> {
                                        ARouter.getInstance()
                                            .build("/main/obdetiaAuthenticationEntry")
                                            .withString("pageType", "from_pwd_policy")
                                            .withString("memberId", memberId)
                                            .withString("nam_type",mNamType)
                                            .navigation()
                                    }
                                    // BRIDGE waits for a result under REQUEST_CODE_AUTH, which
                                    // onActivityResult sends to handleBridgeFlow; other PageFrom
                                    // values do nothing after success.
                                    PageFrom.BRIDGE -> {
                                        ARouter.getInstance()
                                            .build("/main/obdetiaAuthenticationEntry")
                                            .withString("pageType", "from_web_auth")
                                            .withString("memberId", memberId)
                                            .withString("nam_type",mNamType)
                                            .navigation(
                                                this,
                                                REQUEST_CODE_AUTH
                                            )
                                    }
                                    else -> {

                                    }
                                }
                            }
                        })
                    }
                }
            }
        }
    }
    /**
     * Builds one CompleteInfoItemData per config entry, each wrapping a single CompleteInfoItem,
     * and keeps the input order. initializeKeysOrder gathers every key first, and priority is
     * carried from one entry into the next call.
     */
    private fun convertWithSort(
        list: java.util.ArrayList<Any>,
        locally: HighestLevel
    ): List<CompleteInfoItemData> {
        val sortList = mutableListOf<Any>()
        sortList.addAll(list)
        val result = mutableListOf<CompleteInfoItemData>()
        val initializeKeysOrder = ArrayList<String>()
        sortList.let { list ->
            list.forEach {
                val map = it as Map<String,Any>
                initializeKeysOrder.add(map["key"] as String)
            }
        }
        var priority: Int = 0
        sortList.forEach{
            val map = it as Map<String,Any>
            map.let { map ->
                val type = map["type"] as String
                val key = map["key"] as String
                val placeholder = map["placeholder"] as? String
                val required = map["require"] as? Boolean
                val requireValue = required?: false
                val label = map["label"] as String
                val needDefault = map["needDefault"] as? Boolean
                val value = map["value"] as String
                val item = map["item"] as? ArrayList<Any>
                var itemSubMap: MutableList<CompleteInfoItem>? = null
                // Sub-items under "item" inherit the parent's type, and a missing "require"
                // becomes false.
                item?.let { item ->
                    val subList = mutableListOf<CompleteInfoItem>()
                    item.forEach {
                        val itemSub = it as Map<String,Any>
                        val keySub = itemSub["key"] as? String
                        val labelSub = itemSub["label"] as? String
                        val placeholderSub = itemSub["placeholder"] as? String
                        val requiredSub = itemSub["require"] as? Boolean
                        val needDefaultSub = itemSub["needDefault"] as? Boolean
                        val valueSub = itemSub["value"] as? String
                        subList.add(CompleteInfoItem(keySub,keySub,labelSub,placeholderSub,type,valueSub,null,null,null,null,false,null,requiredSub?: false,"",0))
                    }
                    itemSubMap = subList
                }
                // Prefills the field from HighestLevel for the five known keys; other keys get no
                // default.
                val defaultValue = getDefaultValue(key,locally)
                val d = CompleteInfoItem(key,key,label,placeholder,type,value,defaultValue,null,itemSubMap,null,false,null,requireValue,"",0)
                //将结果全部注入
                val itemType = CompleteInfoAdapter.getViewTypeByItemType(type)
                //进行优先级
                priority = CompleteInfoAdapter.getConfigPriorityByItemKey(key, priority, initializeKeysOrder)
                result.add(CompleteInfoItemData(0,key,label, mutableListOf(d),placeholder?: "",false,true,itemType))
            }
        }
        return result
    }

    /**
     * "nationality" reads nationalityVo rather than a field of the same name; unknown keys return
     * null.
     */
    private fun getDefaultValue(key:String,highestLevel: HighestLevel):Any? {
        return when(key){
            "gender" ->{highestLevel.gender}
            "birthdate" ->{highestLevel.birthdate}
            "idType" ->{highestLevel.idType}
            "idNumber" ->{highestLevel.idNumber}
            "nationality" ->{highestLevel.nationalityVo}
            else ->{
                null
            }
        }
    }

    private fun setPageText(dataText: Map<String, String>) {
        // Both texts come from the language block; a missing key leaves the view with null text.
        val tvSubStr = if (titleType == 1) "subtitleNeedIC" else "subtitle"
        val subTitle = dataText.get(tvSubStr)
        val title = dataText.get("title")
        tv_subtitle.text = subTitle
        updateTitle(title)
    }

    /**
     * Mirrors the toolbar back: PWD stays and posts 0 on "Pwd_Policy", and any other origin closes
     * normally.
     */
    override fun onBackPressed() {
        if (pageFrom == PageFrom.PWD) {
            LiveEventBus.get<Int>("Pwd_Policy").post(0)
        } else {
            super.onBackPressed()
        }
    }

    /**
     * Status 1 returns RESULT_OK. Otherwise, with fields present, it opens the complete-info page
     * with FLAG_ACTIVITY_FORWARD_RESULT so that page answers this activity's caller, then
     * finishes. With no fields it returns RESULT_CANCELED. Missing data gives a null status, which
     * counts as not 1.
     */
    private fun handleBridgeFlow(data: Intent?) {
        val status = data?.getIntExtra("status", -1)
        if (status == 1) {
            setResult(Activity.RESULT_OK)
            finish()
        } else {
            if (!fields.isNullOrEmpty()) {
                ARouter.getInstance().build("/main/page_complete_info")
                    .withFlags(Intent.FLAG_ACTIVITY_FORWARD_RESULT)
                    .withString(KEY_MEMBER_ID, memberId)
                    .withStringArrayList(KEY_FIELDS, fields)
                    .navigation(this)
                finish()
            } else {
                setResult(Activity.RESULT_CANCELED)
                finish()
            }
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // An authentication result is acted on only when it is RESULT_OK and the origin is BRIDGE;
        // otherwise the page stays open.
        if (requestCode == REQUEST_CODE_AUTH) {
            if (resultCode == Activity.RESULT_OK) {
                when(pageFrom) {
                    PageFrom.BRIDGE -> handleBridgeFlow(data)
                    else -> {}
                }
            }
        } else if(resultCode == Activity.RESULT_OK) {
            (adapter as? MyCompleteInfoAdapter) ?.onActivityResult(requestCode, resultCode, data)
        }
    }

    private lateinit var rv_content: RecyclerView
    private var adapter: MyCompleteInfoAdapter? = null
    private lateinit var tv_subtitle: TextView

    /**
     * Malay selects the "bm" block and every other language uses "en"; the cast throws if that
     * block is absent.
     */
    private fun getDataByLanguage(addrMap: Map<String,Any>) : Map<String,Any>{
        val addrLanguage = if (MultiLanguageUtils.getCurrentLanguage(this) == MultiLanguageUtils.TypeLanguage.MALAYU) {
            "bm"
        } else {
            "en"
        }
        return addrMap[addrLanguage] as Map<String,Any>
    }

    companion object {
        /**
         * Marks the authentication result that onActivityResult passes to handleBridgeFlow.
         */
        const val REQUEST_CODE_AUTH = 1024
        const val KEY_MEMBER_ID = "memberId"
        const val KEY_FIELDS = "fields"
        const val KEY_IS_INFO_COMPLETE = "key_is_info_complete"
        const val KEY_PAGE_FORM = "key_page_form"

        const val REQUEST_CODE_COMPLETE_INFO = 2048
    }
}
