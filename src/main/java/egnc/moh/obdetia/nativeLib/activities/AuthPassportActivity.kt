/*
 * Collects a passport number, gender, birth date and nationality in a RecyclerView form built from
 * four CompleteInfoItemData entries, then checks them through CheckPassportViewModel. The adapter
 * turns the footer Next button on or off through OnItemOptListener. On click, the adapter's submit
 * returns a key-to-value map, and that map feeds the check request. When the check returns status
 * true, a copy of this screen's extras is changed to name the passport as the ID and is sent to
 * "/main/ocr_recognition". Results from screens started by the form are passed back to the
 * adapter.
 */
package egnc.moh.obdetia.nativeLib.activities

import android.content.Intent
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.widget.TextView
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.alibaba.android.arouter.launcher.ARouter
import com.gyf.immersionbar.ImmersionBar
import com.welvolor.toast.EvydToast
import egnc.moh.base.compat.ResourceManager
import egnc.moh.base.model.SimpleObserverFactory
import egnc.moh.base.utils.CommonUtils
import egnc.moh.base.view.LoadingButton
import egnc.moh.obdetia.login.SceneActivity
import egnc.moh.obdetia.login.SubmitParamUtil
import egnc.moh.obdetia.model.Model.CompleteInfoItemData
import egnc.moh.obdetia.nativeLib.App
import egnc.moh.obdetia.nativeLib.R
import egnc.moh.obdetia.nativeLib.adapter.CompleteInfoAdapter
import egnc.moh.obdetia.nativeLib.model.CompleteInfoItem
import egnc.moh.obdetia.nativeLib.viewmodel.CheckPassportViewModel

/**
 * Auth challenge with passport
 */
class AuthPassportActivity : SceneActivity() {

    /**
     * Created in initData and used only by the Next click handler.
     */
    var mCheckPassportVM: CheckPassportViewModel? = null
    private lateinit var tv_subtitle: TextView
    private lateinit var rv_content: RecyclerView
    /**
     * Both ids fall back to "" in initData, so they are always set before the click handler reads
     * them.
     */
    lateinit var mCardNumber: String
    lateinit var mMemberId: String
    /**
     * Null until handleRvListener runs, which is why onActivityResult uses a safe call.
     */
    private var mAdapter: CompleteInfoAdapter? = null

    override fun getLayoutId(): Int {
        return R.layout.activity_auth_passport
    }

    override fun initImmersionBar() {
        ImmersionBar.with(this).statusBarDarkFont(true).navigationBarColor(R.color.white).statusBarColor(R.color.cFFFCFDFF).fitsSystemWindows(true).init();
    }

    override fun hasShadow(): Boolean {
        return true
    }

    override fun initView() {
        super.initView()
        tv_subtitle = findViewById(R.id.tv_subtitle)
        rv_content = findViewById(R.id.rv_content)
        rv_content.layoutManager = LinearLayoutManager(this)
    }

    override fun initData() {
        super.initData()
        mMemberId = intent.getStringExtra("member_id") ?: ""
        mCardNumber = intent.getStringExtra("card_number") ?: ""
        // The provider is scoped to this activity and uses the App.app application, so the same
        // view model is reused across configuration changes.
        mCheckPassportVM = ViewModelProvider(
            this, ViewModelProvider.AndroidViewModelFactory(
                App.app
            )
        ).get(CheckPassportViewModel::class.java)

        setRealPageName("IC_BC_ocr_change_to_passport")
        setModuleId("Authentication")
    }

    override fun setListener() {
        super.setListener()
        tv_subtitle.text = ResourceManager.getString(this, R.string.auth_with_passport_instead)
        // Needs rv_content bound and mCardNumber/mMemberId read, so it relies on initView and
        // initData running first.
        handleRvListener()
    }

    private fun handleRvListener() {
        val mData: MutableList<CompleteInfoItemData> = buildData()
        // set adapter
        mAdapter = CompleteInfoAdapter(mData, null)
        rv_content.adapter = mAdapter
        // add footerview to rv
        val footerView: View = LayoutInflater.from(this).inflate(R.layout.item_info_submit, rv_content, false)
        // attachToRoot is false, so the adapter, not the inflater, places the footer as the last
        // row.
        mAdapter!!.addFooterView(footerView)
        // next
        val sbtn_ok = footerView.findViewById<LoadingButton>(R.id.btn_signup)
        // Stays disabled until the adapter calls onOpt(true).
        sbtn_ok.setEnable(false)
        // This is the same button as sbtn_ok, looked up a second time to set its label.
        footerView.findViewById<LoadingButton>(R.id.btn_signup)
            .setText(ResourceManager.getString(this, R.string.next))
        mAdapter?.setOnItemOptListener(object : CompleteInfoAdapter.OnItemOptListener {
            override fun onOpt(enable: Boolean) {
                sbtn_ok.setEnable(enable)
            }
        })
        sbtn_ok.setOnClickListener {
            uploadClickEvent("next", null)
            startLoading()
            // An empty map ends loading and sends no request.
            mAdapter?.submit { it ->
                Log.d("CheckMemberActivity", "submit--> $it")
                if (it.isEmpty()) {
                    stopLoading()
                    return@submit
                }
                val passport = it["passport"]
                // icNumber carries the card number this page was opened with. passport carries
                // the passport number typed into the form.
                mCheckPassportVM?.checkPassport(
                    it["birthdate"],
                    it["gender"],
                    icNumber = mCardNumber,
                    memberId = mMemberId,
                    nationality = it["country"],
                    passport = passport
                )
                    ?.observe(this, SimpleObserverFactory.wrap { d ->
                        stopLoading()
                        // Three outcomes: a successful call with status true navigates on, status
                        // false shows the server message, and a failed call shows d.msg. Loading
                        // stops in each case.
                        if (d.isSuccess && d.data != null) {
                            if (d.data!!.status) {
                                // Intent.getExtras returns a copy, so the keys below do not change
                                // this activity's own intent. If the screen was opened with no
                                // extras, bundle is null and nothing happens.
                                val bundle = intent.extras
                                bundle?.apply {
                                    putString("id_type", "passport")
                                    // The old and new key pairs both get "passport" and the
                                    // encrypted passport number.
                                    putString(
                                        "card_number",
                                        CommonUtils.cardEncrypt(passport as String)
                                    )
                                    putString(
                                        "id_type_new",
                                        "passport"
                                    )
                                    putString(
                                        "card_number_new",
                                        CommonUtils.cardEncrypt(passport as String)
                                    )
                                    putInt("show_agreement", 0)
                                    // Inside apply, this is the bundle, so every incoming extra
                                    // plus the overrides goes to the route.
                                    ARouter.getInstance()
                                        .build("/main/ocr_recognition")
                                        .with(this)
                                        .navigation()
                                }
                            } else {
                                // If the message is null, nothing is shown and the user stays on
                                // the form.
                                d.data!!.msg?.let {
                                    EvydToast.showShort(it)
                                }
                            }
                        } else {
                            EvydToast.showShort(d.msg)
                        }
                    })
            }
        }

    }

    /**
     * The first constructor argument of each entry, 0 to 3, matches its position in this list.
     */
    fun buildData(): MutableList<CompleteInfoItemData> {
        val list = mutableListOf<CompleteInfoItemData>()
        list.add(initPassportData())
        list.add(initGenderData())
        list.add(initBirthDateData())
        list.add(initNationalityData())
        return list
    }

    private fun initPassportData(): CompleteInfoItemData {
        val item = CompleteInfoItem()
        item.key = "passport"
        // This item's isRequired is false, unlike the nationality entry's field, which is left at
        // the CompleteInfoItem default.
        item.isRequired = false
        return CompleteInfoItemData(
            0,
            "passport",
            ResourceManager.getString(this, R.string.passport_number),
            mutableListOf(item),
            ResourceManager.getString(this, R.string.passport_signup_hint),
            false,
            true,
            0
        )
    }

    /**
     * The single field holds two sub-items, male then female, and shows male until the user picks
     * one. Its apiKey and key are both "gender".
     */
    private fun initGenderData(): CompleteInfoItemData {
        val items = mutableListOf<CompleteInfoItem>()
        val item0 = CompleteInfoItem()
        item0.label = ResourceManager.getString(this, R.string.male)
        val item1 = CompleteInfoItem()
        item1.label = ResourceManager.getString(this, R.string.female)
        items.add(item0)
        items.add(item1)
        val item = CompleteInfoItem()
        item.apiKey = "gender"
        item.key = "gender"
        item.item = items
        item.defaultShowValue = ResourceManager.getString(this, R.string.male)
        return CompleteInfoItemData(
            1,
            "gender",
            ResourceManager.getString(this, R.string.title_gender_signup),
            mutableListOf(item),
            "",
            false,
            true,
            2
        )
    }

    private fun initBirthDateData(): CompleteInfoItemData {
        val item = CompleteInfoItem()
        // The same SubmitParamUtil key is used for the field and for the entry, so both stay in
        // step if that key changes.
        item.key = SubmitParamUtil.getDateOfBirthKey(false)
        item.placeholder = ResourceManager.getString(this, R.string.date_of_birth_hint_signup)
        return CompleteInfoItemData(
            2,
            SubmitParamUtil.getDateOfBirthKey(false),
            ResourceManager.getString(this, R.string.title_birth_date_signup),
            mutableListOf(item),
            ResourceManager.getString(this, R.string.date_of_birth_hint_signup),
            false,
            true,
            5
        )
    }

    private fun initNationalityData(): CompleteInfoItemData {
        val item = CompleteInfoItem()
        item.key = "country"
        item.label = ResourceManager.getString(this, R.string.title_country_signup)
        item.placeholder = ResourceManager.getString(this, R.string.nationality_signup_hint)
        // Type "country" sets this field apart from the others, which leave type unset.
        item.type = "country"
        return CompleteInfoItemData(
            3,
            "country",
            ResourceManager.getString(this, R.string.title_country_signup),
            mutableListOf(item),
            ResourceManager.getString(this, R.string.nationality_signup_hint),
            false,
            false,
            1
        )
    }

    override fun hasTitle(): Boolean = true

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Only RESULT_OK results reach the adapter, so a cancelled screen leaves the form as it
        // was.
        if (resultCode == RESULT_OK)
            mAdapter?.onActivityResult(requestCode, resultCode, data)
    }

    override fun title(): String = ResourceManager.getString(this, R.string.ocr_recognition)
}
