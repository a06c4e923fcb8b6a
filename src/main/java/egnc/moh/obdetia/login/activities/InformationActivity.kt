package egnc.moh.obdetia.login.activities

import android.os.Bundle
import androidx.fragment.app.Fragment
import com.gyf.immersionbar.ImmersionBar
import egnc.moh.obdetia.login.SceneActivity
import egnc.moh.obdetia.login.fragments.IDInfoEditorFragment
import egnc.moh.obdetia.login.fragments.PassportInfoEditorFragment

/**
 * The sign-up details page (/main/information). The extras say whose account it is ("owner"),
 * the document ("register_type", a RegisterType name), its number ("ID"), "birthDate" and
 * "country"; a passport opens the resident/non-resident tabs, an IC or birth certificate the
 * identity form. The fragments carry their own title bars.
 */
class InformationActivity : SceneActivity() {

    enum class RegisterType {
        PASSPORT,
        IC,
        BID
    }

    override fun isTitleBarEnable(): Boolean {
        return false
    }

    override fun getLayoutId(): Int {
        return egnc.moh.obdetia.nativeLib.R.layout.layout_common_container
    }

    override fun initImmersionBar() {
        ImmersionBar.with(this).statusBarDarkFont(true).fitsSystemWindows(true).init()
    }

    override fun initView() {
        setContentView(getLayoutId())
        super.initView()
        val extras = intent?.extras ?: Bundle()
        val type = RegisterType.valueOf(extras.getString("register_type").takeUnless { it.isNullOrEmpty() } ?: RegisterType.IC.name)
        val fragment: Fragment = if (type == RegisterType.PASSPORT) {
            PassportInfoEditorFragment().apply { arguments = extras }
        } else {
            IDInfoEditorFragment.newInstance(type, extras)
        }
        if (supportFragmentManager.findFragmentById(egnc.moh.obdetia.R.id.container) != null) return
        supportFragmentManager.beginTransaction()
            .add(egnc.moh.obdetia.R.id.container, fragment)
            .commitAllowingStateLoss()
    }
}
