/*
 * Shows RegularLoginHomeFragment in a single container, built with the "lastToken" extra, and
 * sends back presses through PressedHooker. initData reuses a fragment the manager already holds
 * in the container, as after recreation, and creates a new one only when there is none. initView
 * then adds it only if it is not yet added, and shows and commits it.
 */
package egnc.moh.obdetia.login.activities

import androidx.fragment.app.Fragment
import egnc.moh.base.pages.BaseActivity
import egnc.moh.obdetia.R
import egnc.moh.obdetia.compone.PressedHooker
import egnc.moh.obdetia.login.fragments.RegularLoginHomeFragment

class RegularLoginHomeActivity : BaseActivity() {

    private lateinit var newInstance: Fragment

    private val hooker = PressedHooker()

    override fun getLayoutId(): Int {
        return egnc.moh.obdetia.nativeLib.R.layout.layout_common_container
    }

    override fun initData() {
        super.initData()
        val token = intent?.getStringExtra("lastToken")
        newInstance = supportFragmentManager.findFragmentById(R.id.container)
            ?: RegularLoginHomeFragment.newInstance(token)
        if (intent?.getBooleanExtra("animation", false) == true) {
            // When the caller asks for animation, this window uses the ActivityTranslucent
            // animation style.
            window.setWindowAnimations(R.style.ActivityTranslucent)
        }
    }

    override fun initView() {
        setContentView(getLayoutId())
        super.initView()
        val beginTransaction = supportFragmentManager.beginTransaction()
        // A restored fragment is already added, and adding it again would throw, so only a new one
        // is added.
        if (!newInstance.isAdded) {
            beginTransaction.add(R.id.container, newInstance)
        }
        beginTransaction.show(newInstance)
        beginTransaction.commit()
    }

    override fun onBackPressed() {
        hooker.onBackPressed {
            super.onBackPressed()
        }
    }
}
