/*
 * Hosts a two-tab pager of list pages, resident first and non-resident second, each built from
 * this fragment's arguments bundle. buildData creates the pages and keeps them. initView links the
 * tabs to the pager, aligns the first tab and installs an adapter over the inherited data list.
 * setListener then forwards each page selection to the matching page and opens on the second tab.
 */
package egnc.moh.obdetia.login.fragments

import android.os.Bundle
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentPagerAdapter
import androidx.viewpager.widget.ViewPager

import com.blankj.utilcode.util.ReflectUtils
import com.blankj.utilcode.util.SizeUtils
import com.google.android.material.tabs.TabLayout

import egnc.moh.base.pages.SimpleStateFragment
import egnc.moh.obdetia.nativeLib.R

class PassportInfoEditorFragment : InformationFragment<ListFragment>() {
    /**
     * Arguments bundle, set in buildData and handed to a page's onSelected on every selection.
     */
    private lateinit var dataForm: Bundle

    /**
     * Kept so onPageSelected can reach a page by its position.
     */
    private lateinit var fragments: MutableList<ListFragment>
    override fun buildData(): MutableList<ListFragment> {
        dataForm = requireArguments()
        fragments = mutableListOf(ListFragment.newResidentTab(dataForm), ListFragment.newNonResidentTab(dataForm))
        return fragments
    }
    private lateinit var vp_info: androidx.viewpager.widget.ViewPager
    private lateinit var tb_layout: TabLayout
    override fun initView() {
        super.initView()
        viewContainer.toolbar.setBackgroundColor(0xfffcfdff.toInt())
        vp_info = findViewById(R.id.vp_info)
        tb_layout = findViewById(R.id.tb_layout)
        tb_layout.setupWithViewPager(vp_info)
        tb_layout.getTabAt(0)?.let {
            // Once laid out, shift the first tab and pull the container up so the tab text lines up with it
            it.view.post {
                (it.view.layoutParams as LinearLayout.LayoutParams).setMargins(SizeUtils.dp2px(16f), 0, 0, 0)
                it.view.setPadding(0, 0, 0, 0)
                // Reads TabLayout's private textView field from the tab view, so this depends on
                // that internal field name.
                val textView = ReflectUtils.reflect(it.view).field("textView").get<TextView>()
                // Gap above the text inside the tab, e.g. a 48px tab with 20px text gives 14px.
                val top = (it.view.height.toFloat() - textView.height) / 2
                mRootView.findViewById<View>(R.id.cl_container).apply {
                    // Lowers the container's top padding by that gap, clamped at zero: 10px
                    // padding with a 14px gap gives 0, not -4.
                    setPadding(paddingLeft, (paddingTop - top.toInt()).coerceAtLeast(0), paddingRight, paddingBottom)
                }
            }
        }
        // Only the visible page is resumed; the others stop at started.
        vp_info.adapter = object : FragmentPagerAdapter(childFragmentManager, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT) {
            override fun getCount(): Int {
                return data!!.size
            }

            override fun getItem(position: Int): Fragment {
                return data!![position]
            }

            override fun getPageTitle(position: Int): CharSequence? {
                // Every page must be a SimpleStateFragment here, since its title() becomes the tab
                // label.
                return (data!![position] as SimpleStateFragment).title()
            }
        }
    }

    override fun setListener() {
        super.setListener()
        vp_info.addOnPageChangeListener(object : ViewPager.SimpleOnPageChangeListener() {
            override fun onPageSelected(position: Int) {
                // Indexes the list kept by buildData, so pager positions must follow that list's
                // order.
                fragments[position].onSelected(dataForm)
            }
        })
        // Runs after the listener is added, so moving from page 0 to page 1 fires onPageSelected
        // for the second page.
        vp_info.setCurrentItem(1, false)
    }

    override fun resLayoutId(): Int = R.layout.fragment_information_passport
}
