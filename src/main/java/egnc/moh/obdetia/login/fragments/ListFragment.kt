/*
 * Builds a sign-up form as a RecyclerView whose rows come from the subclass's data and whose
 * footer holds a loading submit button. Setup follows the lifecycle order: initDataBeforeView gets
 * the view model, initData inflates the footer, initView wires the adapter and the click handler,
 * and setListener hooks the soft keyboard. On submit the adapter turns the form into a map. The
 * main account goes through signUp and then handleResult. Any other member goes through saveMember
 * and then routes to the authentication entry with the returned memberId. Keyboard height changes
 * can scroll the list up by the tab bar height.
 */
package egnc.moh.obdetia.login.fragments

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.alibaba.android.arouter.launcher.ARouter
import com.blankj.utilcode.util.BarUtils
import com.blankj.utilcode.util.KeyboardUtils
import com.google.android.material.tabs.TabLayout
import egnc.moh.base.compat.ResourceManager
import egnc.moh.base.model.BaseBean
import egnc.moh.base.model.SimpleObserverFactory
import egnc.moh.base.utils.FixAndroidBug5497
import egnc.moh.base.view.LoadingButton
import egnc.moh.obdetia.login.SignUpHandler
import egnc.moh.obdetia.login.activities.InformationActivity
import egnc.moh.obdetia.login.adpter.MultipleItemQuickAdapter
import egnc.moh.obdetia.login.vm.LoginViewModel
import egnc.moh.obdetia.model.Model
import egnc.moh.obdetia.nativeLib.App
import egnc.moh.obdetia.nativeLib.R
import egnc.moh.obdetia.nativeLib.view.SimpleDialog

/**
 * Base for the sign-up form tabs. Subclasses supply the page type and the rows, and data must
 * be non-null by initView or the adapter build throws.
 */
abstract class ListFragment : InformationFragment<Model.ItemData>() {
    private lateinit var rv_info: RecyclerView
    /**
     * Applied to the activity window in initDataBeforeView and released in onDestroy, so the two
     * calls stay paired over the fragment's life.
     */
    private val fixAndroidBug5497 = FixAndroidBug5497()
    private lateinit var model: LoginViewModel
    private lateinit var footerView: View
    private lateinit var btn_loading: LoadingButton
    override fun initDataBeforeView(savedInstanceState: Bundle?) {
        super.initDataBeforeView(savedInstanceState)
        fixAndroidBug5497.fix(mActivity.window)
        // Scoped to this fragment, so each tab instance gets its own LoginViewModel built with the
        // application context.
        model =
            ViewModelProvider(this, ViewModelProvider.AndroidViewModelFactory(App.app)).get(
                LoginViewModel::class.java
            )
    }

    override fun isTitleBarEnable(): Boolean = false

    override fun initData() {
        super.initData()
        val inflater = LayoutInflater.from(context)
        // Inflated here, before initView, because initView attaches the click listener to the
        // button and adds this view as the adapter footer.
        footerView = inflater.inflate(R.layout.item_info_submit, null, false)
        btn_loading = footerView.findViewById(R.id.btn_signup)
        btn_loading.text = ResourceManager.getString(mActivity, R.string.signup)
    }

    override fun resLayoutId(): Int {
        return R.layout.fragment_information_list;
    }

    override fun initView() {
        super.initView()
        rv_info = mRootView.findViewById(R.id.rv_info)
        // Uses a vertical layout manager, then clears only the top padding of the list's parent
        // and keeps its left, right and bottom padding.
        rv_info.layoutManager = LinearLayoutManager(context)
        (rv_info.parent as View).setPadding(
            (rv_info.parent as View).paddingLeft,
            0,
            (rv_info.parent as View)!!.paddingRight,
            (rv_info.parent as View)!!.paddingBottom
        )
        val multipleItemQuickAdapter =
            MultipleItemQuickAdapter(getPageType(), isMain, data!!)
        rv_info.adapter = multipleItemQuickAdapter
        btn_loading.setOnClickListener {
            val map = multipleItemQuickAdapter.submit(InformationActivity.RegisterType.PASSPORT, isMain)
            // An empty map from submit ends the click before the loading state starts, so nothing
            // is sent.
            if (map.isEmpty()) return@setOnClickListener
            btn_loading.startLoading()
            if (isMain) {
                // The cast throws unless the map holds a String under "passport"; in
                // NonResidentFragment that key is the last row.
                val id = map["passport"] as String
                uploadClickEvent(
                    "signUp",
                    mutableMapOf("form" to map, "idType" to "passport", "idValue" to id),
                )
                // The observer stops the loading first, so the button is released whatever the
                // outcome, then reports the response and hands the bean to handleResult.
                model.signUp(map)
                    .observe(
                        this, SimpleObserverFactory.wrap { bean ->
                            btn_loading.stopLoading()
                            uploadResponseEvent("signUp", mutableMapOf("form" to map), bean)
                            handleResult(bean)
                        }
                    )
            } else {
                model.saveMember(map).observe(this, SimpleObserverFactory.wrap { bean ->
                    btn_loading.stopLoading()
                    if (bean.isSuccess) {
                        // Assumes a successful bean carries a map with a String memberId; a failed
                        // bean only stops the loading.
                        val memberId = (bean.data as Map<*, *>)["memberId"] as String
                        ARouter.getInstance().build("/main/obdetiaAuthenticationEntry")
                            .withString("memberId", memberId).navigation()
                    }
                })
            }
        }
        // Added after the listener is set, so the footer button already responds when it first
        // appears.
        multipleItemQuickAdapter.addFooterView(footerView)
    }

    /**
     * Acts only on a successful bean. A loginStatus of "SUCCESS" shows a single-button dialog
     * whose OK calls SignUpHandler.handleStatus. Any other status calls it at once with the same
     * arguments. A failed bean does nothing here.
     */
    private fun handleResult(bean: BaseBean<egnc.moh.base.account.model.Model.UserData>) {
        bean.takeIf { it.isSuccess }?.let {
            if (it.data.loginStatus == "SUCCESS") {
                SimpleDialog.Builder().markResource(R.mipmap.ic_reset_success)
                    .title(ResourceManager.getString(mActivity, R.string.signup_success))
                    .isSingleOpt(true)
                    .singleOpt(object : SimpleDialog.SimpleDialogListener {
                        override fun onClick() {
                            SignUpHandler.handleStatus(bean.data, 10, "vcode")
                        }
                    },ResourceManager.getString(mActivity, R.string.ok),SimpleDialog.TypeButton.DEFAULT_SOLID)
                    .build().show(childFragmentManager, "signup_success")
            } else {
                SignUpHandler.handleStatus(bean.data, 10, "vcode")
            }
        }
    }

    override fun setListener() {
        super.setListener()
        // Registered here and unregistered in onDestroy; each height change runs fixOffsetY.
        KeyboardUtils.registerSoftInputChangedListener(mActivity) { height -> fixOffsetY(height) }
    }

    abstract fun getPageType(): Int

    /**
     * Visible height is decorView bottom minus keyboard height, less the nav bar when it shows.
     * With bottom 2000, keyboard 800 and nav bar 100 the result is 1100. If the adapter's offsetY
     * is 1200, the list scrolls down by the tab layout height after 20 ms. Nothing happens when
     * the activity has no tb_layout.
     */
    private fun fixOffsetY(height: Int) {
        val mRecyclerView = findViewById<RecyclerView>(R.id.rv_info)
        val tabLayout = mActivity.findViewById<TabLayout>(R.id.tb_layout)
        val multipleItemQuickAdapter = rv_info.adapter as MultipleItemQuickAdapter
        // 获取 windows 可见高度
        val visibleHeight: Int = mActivity.window.decorView.bottom - height
        if ((if (BarUtils.isNavBarVisible(mActivity)) visibleHeight - BarUtils.getNavBarHeight() else visibleHeight)
            < multipleItemQuickAdapter.offsetY
        ) { // 计算后小于偏移值，需要移动
            if (tabLayout != null) {
                val finalTabLayout = tabLayout
                mRecyclerView.postDelayed(
                    { mRecyclerView.scrollBy(0, finalTabLayout.height) }, 20L
                )
            }
        }
    }

    /**
     * Redraws the whole list after subclasses change data rows in place, as onSelected does.
     */
    fun onDataChanged() {
        rv_info.adapter?.notifyDataSetChanged()
    }

    abstract fun onSelected(data: Bundle)

    override fun onDestroy() {
        // Cleanup runs before super.onDestroy, while mActivity and its window are still in use by
        // this fragment.
        KeyboardUtils.unregisterSoftInputChangedListener(mActivity.window)
        fixAndroidBug5497.release(mActivity.window)
        super.onDestroy()
    }

    companion object {
        /**
         * The bundle becomes the arguments that the subclass's buildData reads for its first
         * values.
         */
        fun newResidentTab(data: Bundle): ListFragment = ResidentFragment().apply { arguments = data }
        fun newNonResidentTab(data: Bundle): ListFragment = NonResidentFragment().apply {
            arguments = data
        }
    }
}
