/*
 * Shows a full-screen dialog fragment with an optional mark image, a title, a content area and one
 * or two buttons, all configured through the nested Builder. Builder.build() creates the fragment
 * and stores the builder, and onSaveInstanceState writes it out as JSON so onCreateView can read
 * it back when the fragment is recreated. onViewCreated binds the views, shows the horizontal or
 * the vertical button group, and either inflates a custom layout or adds a plain content TextView.
 * onResume, and updateData, then copy the builder's values into those views through setData, and
 * each button dismisses the dialog before calling its listener.
 */
package egnc.moh.obdetia.nativeLib.view

import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.view.WindowManager
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.annotation.DrawableRes
import androidx.annotation.LayoutRes
import androidx.appcompat.app.AppCompatDialogFragment
import androidx.appcompat.content.res.AppCompatResources

import com.blankj.utilcode.util.GsonUtils
import com.blankj.utilcode.util.SizeUtils

import egnc.moh.obdetia.nativeLib.R

/**
 * Simple dialog with an optional mark image, title, content and one or two option buttons,
 * laid out either horizontally or vertically.
 */
class SimpleDialog : AppCompatDialogFragment() {
    /**
     * Set either by build() before the dialog is shown or from saved JSON in onCreateView; every
     * later lifecycle callback reads it, so it throws if neither source supplied it.
     */
    private lateinit var builder: Builder
    private lateinit var mMarkIv: ImageView
    private lateinit var mTitleTv: TextView
    /**
     * Horizontal button row; only this row or mDoubleOptVLl is visible, depending on orientation.
     */
    private lateinit var mDoubleOptLl: LinearLayout
    private lateinit var mDoubleOptVLl: LinearLayout

    private lateinit var mLeftOptTv: TextView
    private lateinit var mRightOptTv: TextView
    private lateinit var mTopOptTv: TextView
    private lateinit var mBottomOptTv: TextView

    private lateinit var mContentContainer: FrameLayout
    /**
     * Created only when no custom layout is used (customContent <= 0); setData touches it only
     * when customContent < 0.
     */
    private lateinit var mContentTv: TextView

    fun build(builder: Builder) {
        this.builder = builder
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Window features must be requested before content is added to the window, so this runs in
        // onCreateView rather than later.
        dialog?.window?.requestFeature(Window.FEATURE_NO_TITLE)
        dialog?.window?.setDimAmount(0f)
        // A recreated fragment is built without build() being called, so the builder comes from
        // the JSON stored under "builder"; with no saved state it stays unset.
        if (!this::builder.isInitialized) {
            savedInstanceState?.getCharSequence("builder")?.let {
                builder = GsonUtils.fromJson(it.toString(), Builder::class.java)
            }
        }
        return inflater.inflate(R.layout.dialog_simple, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        mMarkIv = view.findViewById(R.id.iv_mark)
        mTitleTv = view.findViewById(R.id.tv_title)
        mDoubleOptLl = view.findViewById(R.id.ll_double_opt)
        mLeftOptTv = view.findViewById(R.id.tv_left_opt)
        mRightOptTv = view.findViewById(R.id.tv_right_opt)

        mContentContainer = view.findViewById(R.id.fl_content)

        mDoubleOptVLl = view.findViewById(R.id.ll_double_opt_v)
        mTopOptTv = view.findViewById(R.id.tv_top_opt)
        mBottomOptTv = view.findViewById(R.id.tv_bottpm_opt)

        // Reading the lateinit here fails fast if no builder was supplied.
        val builder = builder
        if (builder.orientation == TypeOrientation.TYPE_horizontal) {
            mDoubleOptVLl.visibility = View.GONE
            mDoubleOptLl.visibility = View.VISIBLE
        } else {
            mDoubleOptLl.visibility = View.GONE
            mDoubleOptVLl.visibility = View.VISIBLE
        }

        // Layout resource ids are positive, so a value above 0 selects a custom layout and the
        // default -1 falls through to the plain TextView.
        builder.customContent.let {
            if (it > 0) {
                val inflater = LayoutInflater.from(context)
                val customView = inflater.inflate(it, mContentContainer, false)
                mContentContainer.addView(customView)
                // setData skips content for custom layouts, so this callback receives the view and
                // contentText to fill it itself.
                builder.inflateListener?.onCustomViewInflated(customView, builder.contentText)
            } else {
                mContentTv = TextView(context)
                mContentTv.id = 100
                mContentTv.setTextColor(-15202266)
                mContentTv.textSize = 16f
                val params = FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.MATCH_PARENT,
                    FrameLayout.LayoutParams.WRAP_CONTENT
                )
                params.bottomMargin = SizeUtils.dp2px(8f)
                mContentContainer.addView(
                    mContentTv,
                    params
                )
            }
        }
    }

    override fun onStart() {
        super.onStart()
        // The dim amount was set to 0 in onCreateView, so this full-screen window's colour
        // drawable provides the backdrop instead.
        dialog?.window?.setLayout(
            WindowManager.LayoutParams.MATCH_PARENT,
            WindowManager.LayoutParams.MATCH_PARENT
        )
        dialog?.window?.setBackgroundDrawable(ColorDrawable(Color.parseColor("#995D5567")))
    }

    override fun onResume() {
        super.onResume()
        // Runs on every resume, so the stored builder's values are reapplied each time the dialog
        // returns to the foreground.
        setData(builder)
    }

    /**
     * Applies the given builder without storing it; the next onResume reapplies the stored
     * builder. Views must already be bound by onViewCreated.
     */
    fun updateData(builder: Builder) {
        setData(builder)
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // Read back in onCreateView when the fragment is recreated.
        outState.putCharSequence("builder", GsonUtils.toJson(builder))
    }

    override fun onViewStateRestored(savedInstanceState: Bundle?) {
        super.onViewStateRestored(savedInstanceState)
        // Fails fast when the dialog was recreated without a builder
        builder
    }

    private fun setData(builder: Builder) {
        //Image
        if (builder.rosourceMark != -1) {
            mMarkIv.visibility = View.VISIBLE
            mMarkIv.setImageResource(builder.rosourceMark)
        } else {
            mMarkIv.visibility = View.GONE
        }

        //Title Text
        handleTextTv(mTitleTv, builder.titleText)

        //Content
        if (builder.customContent < 0) {
            handleTextTv(mContentTv, builder.contentText)
        }

        //Opt
        if (builder.single) {
            mRightOptTv.visibility = View.GONE
            mBottomOptTv.visibility = View.GONE
        } else {
            mRightOptTv.visibility = View.VISIBLE
            mBottomOptTv.visibility = View.VISIBLE
            if (builder.orientation == TypeOrientation.TYPE_horizontal) {
                handleOptTv(mRightOptTv, builder.rightType, builder.rightText, builder.rightListener)
            } else {
                handleOptTv(
                    mBottomOptTv,
                    builder.rightType,
                    builder.rightText,
                    builder.rightListener
                )
            }
        }
        // The first button is always filled from the left fields, which leftOpt and singleOpt both
        // write.
        if (builder.orientation == TypeOrientation.TYPE_horizontal) {
            handleOptTv(mLeftOptTv, builder.leftType, builder.leftText, builder.leftListener)
        } else {
            handleOptTv(mTopOptTv, builder.leftType, builder.leftText, builder.leftListener)
        }

    }

    private fun handleTextTv(view: TextView, content: String?) {
        // True for both null and "", so either hides the view.
        if (TextUtils.isEmpty(content)) {
            view.visibility = View.GONE
        } else {
            view.visibility = View.VISIBLE
            view.setText(content)
        }
    }

    private fun handleOptTv(
        view: TextView,
        type: TypeButton,
        text: String?,
        listener: SimpleDialogListener?
    ) {
        view.text = text ?: ""
        view.setOnClickListener {
            // Dismissal is requested before the listener runs; a null listener only dismisses.
            dismiss()
            listener?.onClick()
        }
        // DEFAULT_CORNER gets one drawable and colour, and DEFAULT_SOLID gets the other drawable
        // with white text; with no context the styling is skipped.
        if (type == TypeButton.DEFAULT_CORNER) {
            context?.let {
                view.background =
                    AppCompatResources.getDrawable(it, R.drawable.shape_r20_cff18bab5_ns)
                view.setTextColor(AppCompatResources.getColorStateList(it, R.color.cFF18BAB5))
            }
        } else {
            context?.let {
                view.background =
                    AppCompatResources.getDrawable(it, R.drawable.shape_r20_gff56e1c8_ff1cd0ca)
                view.setTextColor(AppCompatResources.getColorStateList(it, R.color.white))
            }
        }
    }

    enum class TypeButton {
        DEFAULT_CORNER,
        DEFAULT_SOLID
    }

    enum class TypeOrientation {
        TYPE_horizontal,
        TYPE_vertical
    }

    /**
     * Fluent setters each return this; the defaults give a horizontal two-button dialog with the
     * default mark and no custom layout.
     */
    class Builder {
        /**
         * -1 means no custom layout; see the check in onViewCreated.
         */
        internal var customContent = -1
        internal var titleText: String? = null
        internal var contentText: String? = null
        internal var rosourceMark = R.mipmap.dialog_authen_icon
        internal var single = false
        internal var leftListener: SimpleDialogListener? = null
        internal var rightListener: SimpleDialogListener? = null
        internal var leftType = TypeButton.DEFAULT_CORNER
        internal var rightType = TypeButton.DEFAULT_CORNER
        internal var leftText: String? = null
        internal var rightText: String? = null
        internal var inflateListener : OnCustomViewInflateListener? = null
        internal var orientation = TypeOrientation.TYPE_horizontal

        /**
         * A positive layout id replaces the text content, and the listener defaults to none.
         */
        fun customView(@LayoutRes layout : Int, listener: OnCustomViewInflateListener? = null) :Builder{
            this.customContent = layout
            this.inflateListener = listener
            return this
        }

        fun title(title: String?): Builder {
            titleText = title
            return this
        }

        fun content(content: String?): Builder {
            contentText = content
            return this
        }

        fun markResource(@DrawableRes resource: Int): Builder {
            rosourceMark = resource
            return this
        }

        fun isSingleOpt(isSingle: Boolean): Builder {
            single = isSingle
            return this
        }

        fun leftOpt(listener: SimpleDialogListener, text: String?, type: TypeButton): Builder {
            leftListener = listener
            leftText = text
            leftType = type
            return this
        }

        fun rightOpt(listener: SimpleDialogListener, text: String?, type: TypeButton): Builder {
            rightListener = listener
            rightText = text
            rightType = type
            return this
        }

        /**
         * Writes the same fields as leftOpt and does not set single, so isSingleOpt(true) is still
         * needed to hide the second button.
         */
        fun singleOpt(listener: SimpleDialogListener, text: String?, type: TypeButton): Builder {
            leftListener = listener
            leftText = text
            leftType = type
            return this
        }

        fun setOrientation(orientation: TypeOrientation): Builder {
            this.orientation = orientation; return this
        }

        /**
         * The caller still has to show the returned fragment.
         */
        fun build(): SimpleDialog {
            val dialog = newInstance()
            dialog.build(this)
            return dialog
        }
    }

    interface SimpleDialogListener {
        fun onClick()
    }

    interface OnCustomViewInflateListener {
        /**
         * content is the builder's contentText, which may be null.
         */
        fun onCustomViewInflated(v: View, content: String?)
    }

    companion object {
        /**
         * Uses a plain constructor with no arguments bundle; configuration comes only from build()
         * or saved state.
         */
        fun newInstance(): SimpleDialog {
            return SimpleDialog()
        }
    }
}
