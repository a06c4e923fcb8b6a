/*
 * A chooser between an old and a new version, drawn as four VersionItemView cards in one inflated
 * layout with two containers. The orientation decides which container is visible. Two cards carry
 * the old-version content and two the new, and all four share one selection, so changing
 * orientation keeps the choice. setOnClickEvent wires every card: a tap stores the position,
 * restyles the cards, then reports the position to the callback.
 */
package egnc.moh.obdetia.nativeLib.view

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.widget.FrameLayout
import android.widget.LinearLayout
import egnc.moh.obdetia.nativeLib.R

class VersionView : FrameLayout {

    /**
     * Null until the first tap, so updateState changes nothing before then and every card keeps
     * the unselected look from its own constructor.
     */
    private var isSelect: Position? = null
    private lateinit var mTopView: VersionItemView
    private lateinit var mBottomView: VersionItemView
    private lateinit var mRightView: VersionItemView
    private lateinit var mLeftView: VersionItemView
    private var mOrientation: Orientation = Orientation.HORIZONTAL

    enum class Position {
        OLD_VERSION,
        NEW_VERSION
    }

    enum class Orientation {
        HORIZONTAL, VERTICAL
    }

    @JvmOverloads
    constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) : super(context, attrs, defStyleAttr) {
        attrs?.let {
            // Reads the same styleable attribute as VersionItemView; any value other than
            // HORIZONTAL's ordinal 0 gives VERTICAL.
            val arr = context.obtainStyledAttributes(it, R.styleable.VersionItemView)
            val index = arr.getInt(R.styleable.VersionItemView_orientation, Orientation.HORIZONTAL.ordinal)
            mOrientation = if (index == Orientation.HORIZONTAL.ordinal) {
                Orientation.HORIZONTAL
            } else {
                Orientation.VERTICAL
            }
            arr.recycle()
        }
        initView()
        initData()
    }


    private fun initView() {
        LayoutInflater.from(context).inflate(R.layout.view_version, this, true)

        mTopView = findViewById(R.id.view_top)
        mBottomView = findViewById(R.id.view_bottom)
        mRightView = findViewById(R.id.view_right)
        mLeftView = findViewById(R.id.view_left)
        updateOrientation(mOrientation)
    }

    private fun updateOrientation(orientation: Orientation) {
        if (mOrientation == Orientation.HORIZONTAL) {
            findViewById<LinearLayout>(R.id.ll_container_h).visibility = VISIBLE
            findViewById<LinearLayout>(R.id.ll_container_v).visibility = GONE
        } else {
            findViewById<LinearLayout>(R.id.ll_container_h).visibility = GONE
            findViewById<LinearLayout>(R.id.ll_container_v).visibility = VISIBLE
        }
    }

    private fun initData() {
        mTopView.updateContent("Old Version", R.mipmap.ic_ic_1)
        mBottomView.updateContent("New Version", R.mipmap.ic_ic_2)

        mLeftView.updateContent("Old Version", R.mipmap.ic_ic_1)
        mRightView.updateContent("New Version", R.mipmap.ic_ic_2)
    }

    private fun updateState() {
        // Sets a card from each pair for each position, so NEW_VERSION clears both old-version
        // cards and selects both new ones.
        isSelect?.let {
            mTopView.setSelect(it == Position.OLD_VERSION)
            mBottomView.setSelect(it == Position.NEW_VERSION)

            mLeftView.setSelect(it == Position.OLD_VERSION)
            mRightView.setSelect(it == Position.NEW_VERSION)
        }
    }


    fun setOrientation(orientation: Orientation) {
        this.mOrientation = orientation
        updateOrientation(this.mOrientation)
    }

    /**
     * Each call replaces the cards' earlier listeners. Each handler restyles the cards before
     * invoking block, so the callback runs with the new selection already shown.
     */
    fun setOnClickEvent(block: (Position) -> Unit) {
        mTopView.setOnClickListener {
            isSelect = Position.OLD_VERSION
            updateState()
            block.invoke(isSelect!!)
        }

        mBottomView.setOnClickListener {
            isSelect = Position.NEW_VERSION
            updateState()
            block.invoke(isSelect!!)
        }

        mLeftView.setOnClickListener {
            isSelect = Position.OLD_VERSION
            updateState()
            block.invoke(isSelect!!)
        }

        mRightView.setOnClickListener {
            isSelect = Position.NEW_VERSION
            updateState()
            block.invoke(isSelect!!)
        }
    }
}
