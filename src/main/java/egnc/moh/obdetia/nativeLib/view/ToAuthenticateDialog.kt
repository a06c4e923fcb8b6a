/*
 * Shows a full-screen dialog fragment with an optional icon, a title, a content area and one or
 * two action buttons, all set up from a Builder. Builder.build() creates the fragment and stores
 * the builder in it. onCreateView inflates the layout and, after the state was saved, rebuilds the
 * builder from the JSON written in onSaveInstanceState. onViewCreated binds the views, picks the
 * horizontal or vertical button row and fills the content area once. setData then applies texts,
 * the icon and button styles on every onResume or through updateData, and tapping a button
 * dismisses the dialog before its listener runs.
 */
package egnc.moh.obdetia.nativeLib.view

import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.Drawable
import android.os.Bundle
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.annotation.LayoutRes
import androidx.appcompat.app.AppCompatDialogFragment
import androidx.appcompat.content.res.AppCompatResources
import com.blankj.utilcode.util.GsonUtils
import com.blankj.utilcode.util.SizeUtils
import egnc.moh.obdetia.nativeLib.R
import android.content.res.ColorStateList

/**
 * Keeps its configuration in builder, which every callback from onViewCreated on reads, so either
 * build or a restored state must supply it first.
 */
class ToAuthenticateDialog : AppCompatDialogFragment() {

    /**
     * Icon above the title; it is hidden when the builder's mark is -1.
     */
    private lateinit var mMarkIv: ImageView

    private lateinit var mTitleTv: TextView

    /** 水平操作 */
    private lateinit var mDoubleOptLl: LinearLayout

    /** 垂直操作 */
    private lateinit var mDoubleOptVLl: LinearLayout

    /**
     * The left and right buttons belong to the horizontal row, and the top and bottom buttons to
     * the vertical row; setData only fills the pair of the chosen orientation.
     */
    private lateinit var mLeftOptTv: TextView
    private lateinit var mRightOptTv: TextView

    private lateinit var mTopOptTv: TextView
    private lateinit var mBottomOptTv: TextView

    /**
     * Created in code only when no custom layout is set, so it stays uninitialized when a custom
     * layout is used.
     */
    private lateinit var mContentTv: TextView
    private lateinit var mContentContainer: FrameLayout

    /**
     * Set by build() or restored from saved JSON; updateData renders another builder without
     * replacing this one.
     */
    private lateinit var builder: Builder

    /**
     * Each style maps to one background drawable and one text colour list in handleOptTv.
     */
    enum class TypeButton {
        DEFAULT_CORNER, DEFAULT_CORNER_BLUE, DEFAULT_SOLID,DEFAULT_SOLID_BLUE
    }

    enum class TypeOrientation{
        TYPE_horizontal,TYPE_vertical
    }

    interface SimpleDialogListener {
        fun onClick()
    }

    interface OnCustomViewInflateListener {
        fun onCustomViewInflated(v: View, content: String?)
    }

    /**
     * The no-title feature must be requested before content is attached. System dimming is turned
     * off because the scrim comes from the window background set in onStart.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        dialog?.window?.requestFeature(Window.FEATURE_NO_TITLE)
        dialog?.window?.setDimAmount(0f)

        // Saved state is used only when no builder is set yet, so a builder passed through build()
        // takes precedence over the restored copy.
        val savedBuilder = savedInstanceState?.getCharSequence("builder")
        if (!this::builder.isInitialized && savedBuilder != null) {
            builder = GsonUtils.fromJson(savedBuilder.toString(), Builder::class.java)
        }

        return inflater.inflate(R.layout.dialog_to_authenticate, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        mMarkIv = view.findViewById(R.id.iv_mark)
        mTitleTv = view.findViewById(R.id.tv_title)
        mDoubleOptLl = view.findViewById(R.id.ll_double_opt)
        mLeftOptTv = view.findViewById(R.id.tv_left_opt)
        mRightOptTv = view.findViewById(R.id.tv_right_opt)
        mContentContainer = view.findViewById(R.id.fl_content)
        mDoubleOptVLl= view.findViewById(R.id.ll_double_opt_v)
        mTopOptTv = view.findViewById(R.id.tv_top_opt)
        mBottomOptTv = view.findViewById(R.id.tv_bottpm_opt)

        // Only one row is shown, and setData never changes row visibility afterwards, so the
        // orientation is fixed once the view exists.
        if (builder.orientation == TypeOrientation.TYPE_horizontal){
            mDoubleOptVLl.visibility = View.GONE
            mDoubleOptLl.visibility = View.VISIBLE
        } else {
            mDoubleOptLl.visibility = View.GONE
            mDoubleOptVLl.visibility = View.VISIBLE
        }

        // A positive layout id replaces the default text view. The listener gets the inflated view
        // and the content text, because setData does not touch a custom layout.
        val contentRes = builder.customContent
        if (contentRes > 0) {
            val customContent = LayoutInflater.from(context).inflate(contentRes, mContentContainer, false)
            mContentContainer.addView(customContent)
            builder.inflateListener?.onCustomViewInflated(customContent, builder.contentText)
        } else {
            // Fallback content view, with match-parent width and an 8 dp bottom margin converted
            // to pixels.
            mContentTv = TextView(context).apply {
                id = 100
            }
            mContentTv.setTextColor(0xFF180826.toInt())
            mContentTv.setTextSize(16f)
            val params = FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT
            )
            params.bottomMargin = SizeUtils.dp2px(8f)
            mContentContainer.addView(mContentTv, params)
        }
    }

    override fun onStart() {
        super.onStart()
        // Making the window as large as the screen lets the coloured background cover everything
        // behind the dialog.
        dialog?.window?.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        dialog?.window?.setBackgroundDrawable(ColorDrawable(Color.parseColor("#995D5567")))
    }


    override fun onResume() {
        super.onResume()
        // Runs on every resume, so the views are refreshed from builder when the user returns from
        // another screen.
        setData(builder)
    }

    fun build(builder: Builder) {
        this.builder = builder
    }

    /**
     * Renders the given builder into the existing views without storing it. Call it only after
     * onViewCreated has bound the views; otherwise reading the lateinit views throws.
     */
    fun updateData(builder: Builder) {
        setData(builder)
    }


    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // Stored as JSON text under the key that onCreateView reads back.
        outState.putCharSequence("builder", GsonUtils.toJson(builder))
    }

    override fun onViewStateRestored(savedInstanceState: Bundle?) {
        super.onViewStateRestored(savedInstanceState)
        // fails if build() was never called
        builder
    }

    /**
     * Example: with single set to true and vertical orientation, the bottom button is hidden and
     * the top button gets the left text, listener and style.
     */
    private fun setData(builder: Builder) {
        if (builder.rosourceMark != -1) {
            mMarkIv.run {
                visibility = View.VISIBLE
                setImageResource(builder.rosourceMark)
            }
        } else {
            mMarkIv.visibility = View.GONE
        }

        handleTextTv(mTitleTv, builder.titleText)

        // Content text goes only to the fallback text view; with a custom layout, the inflate
        // listener is expected to fill the content.
        if (builder.customContent < 0) {
            handleTextTv(mContentTv, builder.contentText)
        }

        // Both the right and bottom buttons are hidden regardless of orientation, since only one
        // row is visible anyway.
        if (builder.single) {
            mRightOptTv.visibility = View.GONE
            mBottomOptTv.visibility = View.GONE
        } else {
            mRightOptTv.visibility = View.VISIBLE
            mBottomOptTv.visibility = View.VISIBLE

            if (builder.orientation == TypeOrientation.TYPE_horizontal)  handleOptTv(mRightOptTv, builder.rightType, builder.rightText, builder.rightListener)

            else  handleOptTv(mBottomOptTv, builder.rightType, builder.rightText, builder.rightListener)
        }

        if (builder.orientation == TypeOrientation.TYPE_horizontal)
            handleOptTv(mLeftOptTv, builder.leftType, builder.leftText, builder.leftListener)
        else
            handleOptTv(mTopOptTv, builder.leftType, builder.leftText, builder.leftListener)

    }

    /**
     * Null or empty text hides the view instead of leaving blank space.
     */
    private fun handleTextTv(view: TextView, content: String?) {
        if (TextUtils.isEmpty(content)) {
            view.visibility = View.GONE
        } else {
            view.visibility = View.VISIBLE
            view.text = content
        }
    }

    /**
     * Sets the text (null becomes an empty string), the click handling and the style of one
     * button.
     */
    private fun handleOptTv(view: TextView, type: TypeButton, text: String?, listener: SimpleDialogListener?) {
        view.run {
            setText(text ?: "")
            setOnClickListener {
                // Dismissal starts before the listener runs, so the listener runs while the dialog
                // is already closing.
                dismiss()
                listener?.onClick()
            }
        }

        // Styling needs a context. When the fragment is detached, text and click handling are
        // still set, but the background and colour keep their previous values.
        context?.let {
            var background: Drawable? = AppCompatResources.getDrawable(it, R.drawable.shape_r20_cff18bab5_ns)
            var colorList: ColorStateList? = AppCompatResources.getColorStateList(it, R.color.cFF18BAB5)
            // Every button type sets its own drawable and colour list, replacing the values
            // fetched above.
            when (type) {
                TypeButton.DEFAULT_CORNER -> {
                    background = AppCompatResources.getDrawable(it, R.drawable.shape_r20_cff18bab5_ns)
                    colorList = AppCompatResources.getColorStateList(it, R.color.cFF18BAB5)
                }
                TypeButton.DEFAULT_CORNER_BLUE -> {
                    background = AppCompatResources.getDrawable(it, R.drawable.shape_r20_border_cff295c58)
                    colorList = AppCompatResources.getColorStateList(it, R.color.dialog_bg_confirm_color)
                }
                TypeButton.DEFAULT_SOLID -> {
                    background = AppCompatResources.getDrawable(it, R.drawable.shape_56e1c8_1cd0ca_corner_20)
                    colorList = AppCompatResources.getColorStateList(it, R.color.white)
                }
                TypeButton.DEFAULT_SOLID_BLUE -> {
                    background = AppCompatResources.getDrawable(it, R.drawable.shape_r20_cff295c58_ns_base)
                    colorList = AppCompatResources.getColorStateList(it, R.color.white)
                }
            }
            view.run {
                setBackground(background)
                setTextColor(colorList)
            }
        }
    }

    companion object {

        /**
         * Creates an empty fragment; its configuration arrives later through build.
         */
        fun newInstance(): ToAuthenticateDialog {
            return ToAuthenticateDialog()
        }
    }

    /**
     * Fluent configuration: each setter returns the same builder so calls can be chained before
     * build().
     */
    class Builder {

        internal var titleText: String? = null
        internal var contentText: String? = null
        internal var leftText: String? = null
        internal var rightText: String? = null


        /**
         * -1 means no custom layout; customView sets a layout id instead.
         */
        internal var customContent: Int = -1
        internal var inflateListener: OnCustomViewInflateListener? = null

        internal var single: Boolean = false
        /**
         * Defaults to a bundled icon; passing -1 to markResource hides the icon.
         */
        internal var rosourceMark = R.mipmap.dialog_to_auth_tip_icon
        /**
         * The left button defaults to the corner style and the right button to the solid style.
         */
        internal var leftType = TypeButton.DEFAULT_CORNER
        internal var rightType = TypeButton.DEFAULT_SOLID
        internal var orientation = TypeOrientation.TYPE_horizontal

        internal var leftListener: SimpleDialogListener? = null
        internal var rightListener: SimpleDialogListener? = null

        constructor()

        /**替换整个内容区域*/
        fun customView(@LayoutRes layoutId: Int, listener: OnCustomViewInflateListener? = null) = apply {
            customContent = layoutId
            inflateListener = listener
        }

        fun title(title: String?) = apply { titleText = title }

        fun content(content: String?) = apply { contentText = content }

        fun markResource(resource: Int) = apply { rosourceMark = resource }

        fun isSingleOpt(isSingle: Boolean) = apply { single = isSingle }

        fun leftOpt(listener: SimpleDialogListener, text: String?, type: TypeButton) = apply {
            leftListener = listener
            leftText = text
            leftType = type
        }

        fun rightOpt(listener: SimpleDialogListener, text: String?, type: TypeButton) = apply {
            rightListener = listener
            rightText = text
            rightType = type
        }

        /**
         * Writes the same left fields as leftOpt; combine it with isSingleOpt(true) so the second
         * button is hidden.
         */
        fun singleOpt(listener: SimpleDialogListener, text: String?, type: TypeButton) = apply {
            leftListener = listener
            leftText = text
            leftType = type
        }

        fun setOrientation(orientation: TypeOrientation) = apply { this.orientation = orientation }

        /**
         * Creates the fragment and attaches this builder, but does not show the dialog.
         */
        fun build(): ToAuthenticateDialog {
            val dialog = newInstance()
            dialog.build(this)
            return dialog
        }
    }
}
