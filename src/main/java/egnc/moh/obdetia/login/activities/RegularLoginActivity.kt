/*
 * Pages three login screens in a ViewPager: verification code, password and biometric, in that
 * order. The "loginType" extra picks the start page. The fragment list is filled in initData and
 * then served by the adapter built in initView. A new intent or a result for request 1100 changes
 * the page without animation. isSelfUpload is set back to true on each resume, can be turned off
 * by a page through setUploadBySelf, and is reported to the base class through isUploadBySelf.
 * Back presses go through PressedHooker.
 */
package egnc.moh.obdetia.login.activities

import android.app.Activity
import android.content.Intent
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentPagerAdapter
import androidx.viewpager.widget.ViewPager
import egnc.moh.base.pages.BaseActivity
import egnc.moh.obdetia.R
import egnc.moh.obdetia.compone.PressedHooker
import egnc.moh.obdetia.login.fragments.RegularLoginBiometricRecognizeFragment
import egnc.moh.obdetia.login.fragments.RegularLoginPwdFragment
import egnc.moh.obdetia.login.fragments.RegularLoginVerificationCodeFragment

class RegularLoginActivity : BaseActivity() {

    companion object {
        const val LOGIN_TYPE = "loginType"
    }
    /**
     * Page index into fragments: 0 code, 1 password, 2 biometric.
     */
    private var type = 0
    private lateinit var viewPager: ViewPager
    private val fragments : ArrayList<Fragment> = arrayListOf()
    private val hooker = PressedHooker()
    private var isSelfUpload: Boolean = true

    override fun getLayoutId(): Int {
        return egnc.moh.obdetia.nativeLib.R.layout.layout_common_container_vp
    }

    override fun initData() {
        super.initData()
        fragments.add(RegularLoginVerificationCodeFragment())
        fragments.add(RegularLoginPwdFragment())
        fragments.add(RegularLoginBiometricRecognizeFragment())
        // With no extra the password page (1) opens first, while onNewIntent below falls back to
        // 0, the code page.
        type = intent.getIntExtra(LOGIN_TYPE, 1)
    }

    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)
        if (intent != null) {
            type = intent.getIntExtra(LOGIN_TYPE, 0)
            // viewPager is lateinit, so this depends on initView having run before a new intent
            // arrives.
            viewPager.setCurrentItem(type, false)
        }
    }

    override fun initView() {
        setContentView(getLayoutId())
        super.initView()
        viewPager = findViewById<ViewPager>(R.id.container)
        // With this behavior only the visible page reaches RESUMED and the others stop at STARTED,
        // so each page's onResume/onPause follows paging.
        viewPager.adapter = object : FragmentPagerAdapter(supportFragmentManager, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT) {
            override fun getCount(): Int {
                return fragments.size
            }

            override fun getItem(position: Int): Fragment {
                // Hands back the same instances held in fragments. The adapter asks for an item
                // only when no fragment for that position is already attached.
                return fragments[position]
            }
        }
        viewPager.setCurrentItem(type, false)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // 1100 is the request code used when a page's switch-method button opens the login-ways
        // screen.
        if (resultCode == Activity.RESULT_OK && requestCode == 1100) {
            // If there is no data the value is null, and a missing extra gives -1. Neither matches
            // a branch, so the current page stays.
            val chooseKey = data?.getIntExtra("choose_key", -1)
            // Chosen login way mapped to its page: verification code, password, biometric
            when (chooseKey) {
                1 -> {
                    viewPager.setCurrentItem(0, false)
                }

                2 -> {
                    viewPager.setCurrentItem(1, false)
                }

                3 -> {
                    viewPager.setCurrentItem(2, false)
                }
            }
        }
    }

    override fun onResume() {
        // Done before super.onResume, so after coming back from another screen self-upload is on
        // again until a page turns it off.
        isSelfUpload = true
        super.onResume()
    }


    override fun onBackPressed() {
        hooker.onBackPressed {
            super.onBackPressed()
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        fragments.clear()
    }

    override fun isUploadBySelf(): Boolean {
        return isSelfUpload
    }

    /**
     * AbsRegularLoginFragment calls this with false just before it opens the login-ways screen.
     */
    fun setUploadBySelf(isSelfUpload: Boolean) {
        this.isSelfUpload = isSelfUpload
    }
}
