/*
 * Shows a letter-grouped list of countries from CountryLoader, with a side letter bar and sticky
 * headers that follow each other, and returns the chosen country to the calling activity as a
 * CountryCodeModel. initData reads the TYPE and CODE extras and builds the letter list, the
 * letter-to-row map and the default selection, all of which setListener later uses. In
 * country-code mode a tapped row is returned at once. In region mode a tap only moves the
 * selection, and the confirm button returns it. Toolbar navigation returns RESULT_CANCELED.
 */
package egnc.moh.obdetia.nativeLib.activities

import android.app.Activity
import android.content.Intent
import android.text.TextUtils
import android.view.View
import android.widget.LinearLayout
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.blankj.utilcode.util.SizeUtils
import com.gyf.immersionbar.ImmersionBar
import egnc.moh.base.compat.ResourceManager
import egnc.moh.base.config.RouteConstants
import egnc.moh.base.pages.SimpleStateActivity
import egnc.moh.base.view.LoadingButton
import egnc.moh.obdetia.compone.CountryLoader
import egnc.moh.obdetia.nativeLib.R
import egnc.moh.obdetia.nativeLib.adapter.CountryCodeWithHeaderAdapter
import egnc.moh.obdetia.nativeLib.itemdecoration.StickyRecyclerHeadersDecoration
import egnc.moh.obdetia.nativeLib.model.CountryCodeModel
import egnc.moh.obdetia.nativeLib.view.QuickSideBarView
import java.util.Locale

class CountryCodeActivity : SimpleStateActivity(), QuickSideBarView.OnQuickSideBarTouchListener,
    StickyRecyclerHeadersDecoration.OnStickyHeaderObserve,
    CountryCodeWithHeaderAdapter.OnItemClickListener {
    private var mQuickBarView: QuickSideBarView? = null
    private lateinit var mRecyclerView: RecyclerView
    private lateinit var mConfirmTv: LoadingButton
    private var mLetters: List<String> = emptyList()
    /**
     * Maps a first letter to the index of the first row whose name starts with it. The containsKey
     * check keeps the earliest index for each letter.
     */
    private val mLetterPositionMap = HashMap<String, Int>()
    private var mLinearLayoutManager: LinearLayoutManager? = null
    private var decoration: StickyRecyclerHeadersDecoration? = null
    private var mCountryList: ArrayList<ArrayList<Any>>? = null
    /**
     * Stays -1 when no row's column 3 matches mCode. In that case the initial scroll is skipped
     * and the confirm button starts disabled.
     */
    private var mDefaultSelect = -1
    private lateinit var mAdapterCountry: CountryCodeWithHeaderAdapter
    /**
     * Used when the CODE extra is missing or empty.
     */
    private val mDefaultCode = "BN"
    private lateinit var mCode: String
    private lateinit var title: String
    private lateinit var mCountryType: String

    override fun getLayoutId(): Int {
        return R.layout.activity_country_code
    }

    override fun initImmersionBar() {
        ImmersionBar.with(this)
            .statusBarDarkFont(true)
            .navigationBarColor(R.color.white)
            .statusBarColor(R.color.cFFFCFDFF)
            .fitsSystemWindows(true)
            .init()
    }


    override fun initData() {
        super.initData()
        // A missing TYPE extra falls back to country-code mode.
        mCountryType = intent.getStringExtra(TYPE) ?: TYPE_COUNTRY_CODE
        mCode = intent.getStringExtra(CODE) ?: ""
        if (TextUtils.isEmpty(mCode)) mCode = mDefaultCode
        if (mCountryType == TYPE_COUNTRY_CODE) {
            setPageId(RouteConstants.getReportId("/main/country_code", 0))
            title = ResourceManager.getString(this, R.string.country_code)
        } else {
            setPageId(RouteConstants.getReportId("/main/country_code", 1))
            title = ResourceManager.getString(this, R.string.country_or_region)
        }
        mCountryList = CountryLoader.getCountryList()
        // Each row is read by position: column 0 is the name, whose first character is its group
        // letter, and column 3 is compared with mCode, ignoring case. Rows "Albania", "Algeria"
        // and "Belgium" give the letters [A, B] and the map {A=0, B=2}. Repeated letters map to ""
        // and are filtered out. If several rows match the code, the last one becomes
        // mDefaultSelect.
        mLetters = mCountryList?.mapIndexed { index, strings ->
            val letter = strings[0].toString().substring(0, 1)
            if (strings[3].toString().lowercase() == mCode.lowercase()) mDefaultSelect = index

            if (!mLetterPositionMap.containsKey(letter)) {
                mLetterPositionMap[letter] = index
                letter
            } else {
                ""
            }
        }?.filter {
            it.isNotEmpty()
        } ?: emptyList()
        val letters: ArrayList<String> = ArrayList()
        mCountryList?.forEach {
            letters.add(it[0].toString().substring(0, 1))
        }

    }

    override fun initView() {
        super.initView()
        mRecyclerView = findViewById(R.id.rv_country_code)
        mQuickBarView = findViewById(R.id.quickSideBarView)
        mConfirmTv = findViewById(R.id.tv_confirm)
        // In country-code mode a tap returns immediately, so the ll_opt row is hidden.
        if (mCountryType == TYPE_COUNTRY_CODE) {
            findViewById<LinearLayout>(R.id.ll_opt).visibility = View.GONE
        }

    }

    override fun setListener() {
        super.setListener()
        mAdapterCountry = CountryCodeWithHeaderAdapter().apply {
            // The side bar receives one letter per group, in list order.
            mQuickBarView?.setLetters(mLetters)
            setMSelectItem(mDefaultSelect)
            setOnItemClickListener(this@CountryCodeActivity)
            setMCountryType(mCountryType)
        }

        decoration = StickyRecyclerHeadersDecoration(mAdapterCountry).apply {
            setOnStickyHeaderObserve(this@CountryCodeActivity)
        }
        // The rows are added after the sticky-header decoration has been built on this adapter.
        mAdapterCountry.apply { addAll(mCountryList) }
        mLinearLayoutManager = LinearLayoutManager(this)
        mRecyclerView.layoutManager = mLinearLayoutManager
        mRecyclerView.addItemDecoration(decoration!!)
        mRecyclerView.adapter = mAdapterCountry
        mQuickBarView?.setOnQuickSideBarTouchListener(this)

        viewContainer.toolbar.setNavigationOnClickListener {
            handleCountryCode(-1)
        }
        mConfirmTv.setOnClickListener {
            handleCountryCode(mAdapterCountry.getMSelectItem())
        }
        // A row that is first in its letter group is scrolled with offset 0. Any other row gets a
        // 40dp offset.
        if (mDefaultSelect >= 0) {
            val scrollOffset = if (!isSelectedFirstElement()) SizeUtils.dp2px(40f) else 0
            mLinearLayoutManager?.scrollToPositionWithOffset(mDefaultSelect, scrollOffset);
        }
        // Confirm starts enabled only if the passed code matched a row.
        mConfirmTv.setEnable(mDefaultSelect >= 0)
    }

    override fun title(): String {
        return title
    }


    override fun hasTitle(): Boolean {
        return true
    }

    override fun hasShadow(): Boolean {
        return true
    }

    override fun isTitleBarEnable(): Boolean {
        return true
    }


    /*
        right side bar
     */
    override fun onLetterChanged(letter: String?, position: Int, y: Float) {
        // The highlight is set for any touched letter, but the list scrolls only when the letter
        // has an entry in mLetterPositionMap.
        decoration?.highLightLetter = letter
        val pos = mLetterPositionMap[letter]
        pos?.let {
            mLinearLayoutManager?.scrollToPositionWithOffset(it, 0)
        }
    }

    override fun onLetterTouching(touching: Boolean) {


    }


    /**
     * header text show
     */
    override fun onStickHeaderChange(position: Int) {
        // Derives the side bar's current letter from the uppercased first character of the country
        // name at the header position.
        mQuickBarView?.let {
            val chooseLetter =
                (mCountryList?.get(position)?.get(0) as String).uppercase(Locale.getDefault())
                    .substring(0, 1)
            it.setChooseLetter(chooseLetter)
        }
    }

    override fun onItemClick(position: Int) {
        if (mCountryType == TYPE_COUNTRY_REGION) {
            handleCountryRegion(position)
        } else handleCountryCode(position)
    }

    private fun handleCountryCode(position: Int) {
        val intent = Intent()
        // A position of -1, as passed by toolbar navigation, returns RESULT_CANCELED with no
        // extras.
        if (position >= 0) {
            // Columns 0 to 3 fill the CountryCodeModel constructor in order. The same row index is
            // read from mCountryList, which holds the rows given to the adapter.
            val countryName = mCountryList?.get(position)?.get(0) as String
            val countryShort = mCountryList?.get(position)?.get(1) as String
            val countryCode = mCountryList?.get(position)?.get(2) as String
            val countryLanguage = mCountryList?.get(position)?.get(3) as String
            val model =
                CountryCodeModel(countryName, countryShort, countryCode, countryLanguage)
            intent.putExtra(
                RESULT_KEY,
                model
            )
            setResult(Activity.RESULT_OK, intent)

            val props: MutableMap<String, Any> = LinkedHashMap()
            props["selected"] = model
            // The chosen model is sent as the "selected" property of the "confirm" click event
            // before the activity finishes.
            uploadClickEvent("confirm", props)

        } else {
            setResult(Activity.RESULT_CANCELED, intent)
        }
        finish()
    }

    private fun handleCountryRegion(position: Int) {
        // Both the new and the previous rows are redrawn so that only one shows as selected. The
        // old row is skipped while it is still -1.
        val oldSelect = mAdapterCountry.getMSelectItem()
        mAdapterCountry.setMSelectItem(position)
        mAdapterCountry.notifyItemChanged(mAdapterCountry.getMSelectItem())
        if (oldSelect >= 0) {
            mAdapterCountry.notifyItemChanged(oldSelect)
        }
        mConfirmTv.setEnable(true)
    }

    /**
     * Returns true when mDefaultSelect is the index stored for its letter. With the map {A=0,
     * B=2}, a selection at 3 ("Bolivia") looks up B=2, which is not 3, so it returns false. The
     * caller checks mDefaultSelect >= 0 before calling.
     */
    private fun isSelectedFirstElement(): Boolean {
        val selectData = mCountryList?.get(mDefaultSelect)
        selectData?.let {
            val chooseLetter =
                (selectData[0] as String).uppercase(Locale.getDefault())
                    .substring(0, 1)
            val guessPosition = mLetterPositionMap[chooseLetter]
            guessPosition?.let {
                if (it == mDefaultSelect) {
                    return true
                }
            }
        }
        return false
    }

    companion object {
        /**
         * RESULT_KEY is the result intent's extra holding the chosen model. TYPE and CODE are the
         * launch extras read in initData.
         */
        const val RESULT_KEY = "country_code_result"
        const val TYPE = "country_region"
        const val CODE = "code"

        /**
         * These are the two values expected in the TYPE extra. Any value other than
         * TYPE_COUNTRY_CODE uses the region title and page id.
         */
        const val TYPE_COUNTRY_CODE = "type_country_code"
        const val TYPE_COUNTRY_REGION = "type_country_region"
    }
}
