/*
 * A base fragment that hands its layout, title bar and loading states to a SimpleViewContainer,
 * whose overrides call back into this fragment's hooks. initView sets up the container on the root
 * view, inflates the subclass layout into the container's content view, can shift one chosen view
 * up under the toolbar, and then styles the status and navigation bars. The loading methods
 * forward to the container, and each stop method picks a different end status.
 */
package egnc.moh.base.pages

import android.os.Build
import android.view.View
import android.view.ViewGroup
import androidx.annotation.IdRes
import androidx.annotation.LayoutRes
import com.blankj.utilcode.util.SizeUtils
import com.gyf.immersionbar.ImmersionBar

abstract class SimpleStateFragment : BaseFragment(), ILoadingModel {

    /**
     * The container calls back into the fragment each time it asks, so subclass overrides of these
     * hooks take effect.
     */
    protected var viewContainer: SimpleViewContainer = object : SimpleViewContainer() {
        override fun isTitleBarEnable() = this@SimpleStateFragment.isTitleBarEnable()
        override fun title(): String? = this@SimpleStateFragment.title()
        override fun hasTitle(): Boolean = this@SimpleStateFragment.hasTitle()
        override fun hasShadow(): Boolean = this@SimpleStateFragment.hasShadow()
    }

    @LayoutRes
    abstract fun resLayoutId(): Int


    open fun title(): String? = null


    override fun initView() {
        super.initView()
        viewContainer.initBaseView(mRootView, mActivity);

        // A zero layout id leaves the container's content view as it is and skips the margin
        // adjustment.
        if (resLayoutId() != 0) {
            val contentView = viewContainer.contentView();
            // Inflating with the parent but without attaching gives correct layout params, and
            // clearing first leaves this layout as the only child.
            val inflate = layoutInflater.inflate(resLayoutId(), contentView, false)
            contentView.removeAllViews();
            contentView.addView(inflate);

            if (isTitleBarEnable()) {
                val adjustMarginId = adjustMarginId()
                if (adjustMarginId != 0) {
                    adjustActionBarMargin(adjustMarginId)
                }
            }
        }

        ImmersionBar.with(this)
            .statusBarDarkFont(true)
            .navigationBarColor(android.R.color.white)
            .init()
    }

    // 减掉页面顶部和ActionBar高度相同的偏移
    protected open fun adjustActionBarMargin(id: Int) {
        val adjustRootView = findViewById<View>(id)
        // Posting waits until the toolbar is laid out, so appBar.height is measured; on P and
        // later a fixed 56dp is used instead, e.g. 168px at density 3. Each call subtracts again,
        // so calling twice shifts twice.
        viewContainer.toolbar.post {
            val lp = adjustRootView.layoutParams as ViewGroup.MarginLayoutParams
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                lp.topMargin -= SizeUtils.dp2px(56f)
            } else {
                lp.topMargin -= viewContainer.appBar.height
            }
            adjustRootView.layoutParams = lp
        }
    }

    protected open fun adjustMarginId(): Int = 0

    protected open fun isTitleBarEnable(): Boolean = true

    protected open fun hasShadow(): Boolean = false

    protected open fun hasTitle(): Boolean = false

    /**
     * The cast is unchecked: a wrong T fails where the value is used, and an unknown id gives
     * null.
     */
    protected fun <T : View?> findViewById(@IdRes id: Int): T {
        return mRootView.findViewById<View>(id) as T
    }

    /**
     * Final, so subclasses give their layout through resLayoutId and the fragment's own layout
     * always comes from the container.
     */
    final override fun getLayoutId(): Int = viewContainer.layoutResId()

    open fun setOnBackClickListener(listener: OnBackClickListener?) {
        viewContainer.setOnBackClickListener(listener)
    }

    protected open fun updateTitle(title: String?) {
        viewContainer.setTitle(mActivity, title)
    }

    protected open fun updateTitle(config: TitleConfig) {
        viewContainer.setTitle(mActivity, config)
    }

    override fun startLoading() {
        viewContainer.startLoading();
    }

    override fun startLoadingOnly() {
        viewContainer.startLoadingOnly()
    }

    override fun stopLoading() {
        viewContainer.stopLoading(SimpleViewContainer.StopStatus.CONTENT)
    }

    override fun stopLoadingWithError() {
        viewContainer.stopLoading(SimpleViewContainer.StopStatus.ERROR)
    }

    override fun stopLoadingWithBlank() {
        viewContainer.stopLoading(SimpleViewContainer.StopStatus.BLANK)
    }

    override fun isLoading(): Boolean {
        return viewContainer.isLoading
    }
}
