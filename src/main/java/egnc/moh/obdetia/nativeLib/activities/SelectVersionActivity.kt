/*
 * Lets the user pick an old or new card template before moving on to OCR recognition. initData
 * reads the "id_type" extra. initView finds the views and calls handlePageData, which uses that
 * type to set the VersionView orientation and to show or hide the passport-switch link. A tap on
 * VersionView stores the chosen position and enables the Next button. Next adds a "template" int
 * to the intent's extras and routes to "/main/ocr_recognition" through ARouter. The passport link
 * opens a dialog whose left option routes to passport authentication with the same extras.
 */
package egnc.moh.obdetia.nativeLib.activities

import android.view.View
import android.widget.TextView

import com.alibaba.android.arouter.launcher.ARouter
import com.gyf.immersionbar.ImmersionBar

import egnc.moh.base.compat.ResourceManager
import egnc.moh.base.view.LoadingButton
import egnc.moh.obdetia.login.SceneActivity
import egnc.moh.obdetia.nativeLib.R
import egnc.moh.obdetia.nativeLib.view.SimpleDialog
import egnc.moh.obdetia.nativeLib.view.VersionSelectView
import egnc.moh.obdetia.nativeLib.view.VersionView

class SelectVersionActivity : SceneActivity() {

    private lateinit var mVersionSelectView:VersionSelectView
    private lateinit var mVersionView:VersionView

    private lateinit var mSelectCardTv:TextView
    private lateinit var mSwitchPassportTv:TextView
    private lateinit var mLoadingButton:LoadingButton


    /**
     * Set once in initData; handlePageData reads it to choose the layout.
     */
    private lateinit var mIDType:String
    /**
     * Holds the last position reported by mVersionView, starting at OLD_VERSION.
     */
    private var mVersionType:VersionView.Position = VersionView.Position.OLD_VERSION

    override fun getLayoutId(): Int =R.layout.activity_select_version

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
        // A missing extra falls back to "icNumber", so the screen then uses the IC-card layout.
        this.mIDType = this.intent.getStringExtra("id_type") ?: "icNumber"
    }

    override fun initView() {
        super.initView()
        this.mVersionSelectView = this.findViewById(R.id.view_select_version)
        this.mVersionView = findViewById(R.id.view_version)

        this.mSelectCardTv = findViewById(R.id.tv_select_version)
        this.mSwitchPassportTv = findViewById(R.id.tv_swich_passport)

        this.mLoadingButton = findViewById(R.id.lb_next)
        // handlePageData reads the lateinit mIDType, so initData must have run before this point
        // or the read throws.
        this.handlePageData()
    }

    private fun handlePageData() {
        // Only the exact value "icNumber" gets the vertical layout and the passport link; any
        // other id_type gets the horizontal layout with the link hidden.
        if (mIDType == "icNumber") {
            this.mVersionView.setOrientation(VersionView.Orientation.VERTICAL)
            mSwitchPassportTv.visibility = View.VISIBLE
        } else {
            this.mVersionView.setOrientation(VersionView.Orientation.HORIZONTAL)
            mSwitchPassportTv.visibility = View.GONE
        }

        this.mVersionSelectView.setData(
            ResourceManager.getString(this,R.string.title_select_version),
            ResourceManager.getString(this,R.string.upload_and_submit)
        )

        this.mVersionSelectView.setProgress(1)

        this.mSelectCardTv.text = ResourceManager.getString(this,R.string.select_card_desc)
        this.mSwitchPassportTv.text = ResourceManager.getString(this,R.string.ocr_switch_passport)

        // Next starts disabled with a grey background; the only place that enables it is the
        // VersionView click handler below.
        this.mLoadingButton.setEnable(false)
        this.mLoadingButton.setBackgroundResource(R.drawable.shape_r20_9d9fa0_636567)
        this.mLoadingButton.setText(ResourceManager.getString(this,R.string.next))
    }

    override fun setListener() {
        super.setListener()
        this.mSwitchPassportTv.setOnClickListener {

            val dialog = SimpleDialog
                .Builder()
                .markResource(-1)
                .content(ResourceManager.getString(this, R.string.switch_card_desc))
                .customView(R.layout.view_switch_passport_content, object :
                    SimpleDialog.OnCustomViewInflateListener {
                    // The dialog hands its content text to the inflated custom view, which shows
                    // it in tv_content.
                    override fun onCustomViewInflated(v: View, content: String?) {
                        val customTv = v.findViewById<TextView>(R.id.tv_content)
                        customTv.text = content
                    }
                })
                .leftOpt(
                    object:SimpleDialog.SimpleDialogListener {
                        override fun onClick() {
                            // The extras are forwarded unchanged; if the activity was started
                            // without extras, tapping this option does nothing.
                            val args = this@SelectVersionActivity.intent.extras
                            if (args != null) {
                                val intent = ARouter.getInstance().build("/main/page_auth_passport").with(args)
                                intent.navigation()
                            }
                        }
                    },
                    ResourceManager.getString(this, R.string.auth_with_passport),SimpleDialog.TypeButton.DEFAULT_SOLID
                )
                .rightOpt(object : SimpleDialog.SimpleDialogListener {
                    override fun onClick() {

                    }

                },ResourceManager.getString(this, R.string.continue_with_ic),SimpleDialog.TypeButton.DEFAULT_CORNER)
                .setOrientation(SimpleDialog.TypeOrientation.TYPE_vertical)
            // The tag "switch_passport" names the dialog fragment in the support fragment manager.
            dialog.build().show(this.supportFragmentManager,"switch_passport")
        }

        // Each tap overwrites mVersionType and enables Next, so the last choice made is the one
        // submitted.
        this.mVersionView.setOnClickEvent {type:VersionView.Position->
            this.mVersionType = type
            this.mLoadingButton.setEnable(true)

        }

        this.mLoadingButton.setOnClickListener {
            // For example, choosing NEW_VERSION sends template 1 with the other extras; with no
            // extras, the click does nothing.
            val args = this.intent.extras
            if(args != null) {
                // 0 selects the old card template, 1 the new one
                if (this.mVersionType == VersionView.Position.OLD_VERSION) {
                    args.putInt("template", 0)
                } else {
                    args.putInt("template", 1)
                }
                ARouter.getInstance().build("/main/ocr_recognition").with(args).navigation()
            }

        }
    }

    /**
     * Uses the same string resource as the heading passed to mVersionSelectView.
     */
    override fun title(): String {
        return ResourceManager.getString(this,R.string.title_select_version)
    }

    override fun hasTitle(): Boolean {
        return true
    }



}
