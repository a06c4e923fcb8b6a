/*
 * Shows a failure screen after an authentication attempt, with its title, body and button text
 * chosen by the "key_auth_type" intent extra. The value "digital_id" selects one set of strings.
 * Any other value, or a missing extra, selects the other set. Views are bound in initView and the
 * extra is read in initData. setListener then fills the text and wires the retry button.
 */
package egnc.moh.obdetia.nativeLib.activities

import android.widget.TextView
import com.gyf.immersionbar.ImmersionBar
import com.jeremyliao.liveeventbus.LiveEventBus
import egnc.moh.base.compat.ResourceManager
import egnc.moh.obdetia.login.SceneActivity
import egnc.moh.obdetia.nativeLib.R

class AuthNamFailActivity : SceneActivity() {
    private lateinit var mTryAgainTv: TextView
    private lateinit var mTitleTv: TextView
    private lateinit var mContentTv: TextView
    private var mAuthType: String? = null

    override fun getLayoutId(): Int = R.layout.activity_auth_nam_fail

    override fun initImmersionBar() {
        ImmersionBar.with(this).statusBarDarkFont(true).navigationBarColor(R.color.white)
            .statusBarColor(R.color.cFFFCFDFF).fitsSystemWindows(true).init()
    }

    override fun initView() {
        super.initView()

        mTryAgainTv = findViewById(R.id.tv_try_again)
        mTitleTv = findViewById(R.id.tv_title)
        mContentTv = findViewById(R.id.tv_content)
    }

    override fun initData() {
        super.initData()

        mAuthType = intent.getStringExtra("key_auth_type")
    }

    override fun setListener() {
        super.setListener()
        // loadPage reads the views bound in initView and the mAuthType read in initData, so both
        // must have run first. An unbound lateinit view throws here.
        loadPage()
        mTryAgainTv.setOnClickListener {
            // Posts "Reload" on the "NAM" channel to any observer and then closes this screen.
            LiveEventBus.get<Any>("NAM").post("Reload")
            finish()
        }
    }

    private fun loadPage() {
        // The same check is repeated on each of the three lines, so a null or unknown type gives
        // all three nam strings.
        mTitleTv.text = ResourceManager.getString(this, if (mAuthType == "digital_id") R.string.bid_failed_title else R.string.nam_fail_title)
        mContentTv.text = ResourceManager.getString(this, if (mAuthType == "digital_id") R.string.bid_failed_desc else R.string.nam_fail_content)
        mTryAgainTv.text = ResourceManager.getString(this, if (mAuthType == "digital_id") R.string.bid_failed_try else R.string.try_again)
    }

    override fun hasTitle(): Boolean = true

    override fun title(): String = ResourceManager.getString(this, R.string.did_nav_title)

    override fun hasShadow(): Boolean = true

}
