/*
 * Hosts a single LoginFragment built from the country code and phone number passed in the
 * launching intent, and closes at once when either is missing. initData reads both extras and
 * creates the fragment. initView sets the content layout and adds the fragment to the container
 * only while the container is still empty, so a fragment the manager restored after recreation is
 * kept instead of being added a second time.
 */
package egnc.moh.obdetia.login.activities

import android.text.TextUtils
import android.widget.FrameLayout
import androidx.fragment.app.Fragment
import com.gyf.immersionbar.ImmersionBar
import egnc.moh.base.R
import egnc.moh.obdetia.login.SceneActivity
import egnc.moh.obdetia.login.fragments.LoginFragment
import egnc.moh.obdetia.nativeLib.model.CountryCodeModel

class LoginActivity : SceneActivity() {
    private var country: CountryCodeModel? = null
    private var phone: String? = null
    private lateinit var container: FrameLayout
    private var fragment: Fragment? = null

    override fun isTitleBarEnable(): Boolean {
        return false
    }

    override fun getLayoutId(): Int {
        return egnc.moh.obdetia.nativeLib.R.layout.layout_common_container
    }

    override fun initImmersionBar() {
        ImmersionBar.with(this).statusBarDarkFont(true)
            .navigationBarColor(egnc.moh.obdetia.R.color.white).navigationBarDarkIcon(true)
            .statusBarColor(egnc.moh.base.R.color.cFFFCFDFF)
            .fitsSystemWindows(true).init()
    }

    override fun initData() {
        super.initData()
        country = intent?.getParcelableExtra<CountryCodeModel>("country_code_result")
        // A missing extra becomes an empty string, so the `!!` below cannot throw, and an empty
        // phone is treated the same as a missing country.
        phone = intent?.getStringExtra("phone_key") ?: ""
        if (country == null || TextUtils.isEmpty(phone!!)) {
            // Finishing leaves fragment null, so the takeIf chain in initView adds nothing.
            finish()
        } else {
            fragment = LoginFragment(phone!!, country!!)
        }
    }

    override fun initView() {
        setContentView(getLayoutId())
        super.initView()
        container = findViewById<FrameLayout>(egnc.moh.obdetia.R.id.container)
        val ft = supportFragmentManager.beginTransaction()
        fragment?.takeIf { supportFragmentManager.findFragmentById(egnc.moh.obdetia.R.id.container) == null }?.let {
            ft.add(egnc.moh.obdetia.R.id.container, it)
            ft.show(it)
            // Allowing state loss lets the add go through even if the activity state has already
            // been saved.
            ft.commitAllowingStateLoss()
        }
    }
}
