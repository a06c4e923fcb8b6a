/*
 * A title bar with a back icon, a title and a right-hand action area, inflated from one layout
 * straight into this frame. The right area starts invisible and becomes visible once an icon, a
 * bitmap or a title is set for it; none of the shown methods hides it again. Taps on the back icon
 * and the right area both go to this view's onClick, which dispatches by view id to the
 * TitleBarListener if one is set.
 */
package egnc.moh.base.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import egnc.moh.base.R;

public class TitleBarView extends FrameLayout implements View.OnClickListener {
    private TitleBarListener mTitleBarListener;

    private ImageView mBackIv;
    private TextView mTitleTv;
    private LinearLayout mBackLl;

    private LinearLayout mRightOptLl;
    private ImageView mRightIv;
    private TextView mRightTv;

    public TitleBarView(Context context) {
        this(context, null);
    }

    public TitleBarView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public TitleBarView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        initView();
        setListener();
    }

    private void initView() {
        // attachToRoot is true, so the layout's views become children of this frame and
        // findViewById on this finds them.
        LayoutInflater.from(getContext()).inflate(R.layout.view_title_bar, this, true);

        mBackIv = findViewById(R.id.iv_back);
        mTitleTv = findViewById(R.id.tv_back);
        mBackLl = findViewById(R.id.ll_back);

        mRightOptLl = findViewById(R.id.ll_right_opt);
        mRightIv = findViewById(R.id.iv_right);
        mRightTv = findViewById(R.id.tv_right);

        // INVISIBLE rather than GONE keeps the area's space in the layout before anything is shown
        // there.
        mRightOptLl.setVisibility(INVISIBLE);
    }

    private void setListener() {
        // Only the back icon and the right area get the listener; the back container does not, so
        // a back tap must land on the icon.
        mBackIv.setOnClickListener(this);
        mRightOptLl.setOnClickListener(this);
    }

    /**
     * 设置返回图标是否可见
     *
     * @param visible 是否可见
     */
    public void setBackVisible(boolean visible) {
        // INVISIBLE when hidden, so the icon keeps its space.
        mBackIv.setVisibility(visible ? VISIBLE : INVISIBLE);
    }

    /**
     * 设置页面标题
     *
     * @param title 标题
     */
    public void setPageTitle(String title) {
        mTitleTv.setText(title);
    }

    /**
     * 设置标题栏点击监听
     *
     * @param titleBarListener 事件监听
     */
    public void setTitleBarListener(TitleBarListener titleBarListener) {
        mTitleBarListener = titleBarListener;
    }

    /**
     * 设置右侧ICON，右侧操作区域会自动显示，无需手动调用
     *
     * @param id 图标资源id
     */
    public void setRightIconResource(int id) {
        // Shown before the image is set, with no check on the id.
        mRightOptLl.setVisibility(VISIBLE);

        mRightIv.setImageResource(id);
    }

    /**
     * 设置右侧ICON，右侧操作区域会自动显示，无需手动调用
     *
     * @param icon 图标
     */
    public void setRightIconBitmap(Bitmap icon) {
        // A null bitmap is ignored, leaving the area's visibility and the previous image
        // unchanged.
        if (icon == null) {
            return;
        }
        mRightOptLl.setVisibility(VISIBLE);

        mRightIv.setImageBitmap(icon);
    }

    /**
     * 设置右侧内容，右侧操作区域会自动显示，无需手动调用
     *
     * @param content 右侧内容
     */
    public void setRightTitle(String content) {
        // Null is ignored, but an empty string still makes the area visible, with empty text.
        if (content == null) {
            return;
        }
        mRightOptLl.setVisibility(VISIBLE);

        mRightTv.setText(content);
    }

    /**
     * 点击监听
     *
     * @param v 点击区域
     */
    @Override
    public void onClick(View v) {
        // Without a listener every tap is dropped.
        if (mTitleBarListener == null) {
            return;
        }
        int id = v.getId();
        // The back icon calls onBack and the right area calls onRightClick; any other id does
        // nothing.
        if (R.id.iv_back == id) {
            mTitleBarListener.onBack();
        } else if (R.id.ll_right_opt == id) {
            mTitleBarListener.onRightClick();
        }
    }

    /**
     * 标题栏监听事件
     */
    public interface TitleBarListener {
        /**
         * 返回点击
         */
        void onBack();

        /**
         * 点击右侧区域
         */
        void onRightClick();
    }
}
