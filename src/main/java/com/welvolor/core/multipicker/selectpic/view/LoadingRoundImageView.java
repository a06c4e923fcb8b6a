/*
 * Rounds the corners by clipping the canvas in onDraw to a rounded rectangle the size of the view.
 * The path is rebuilt on every draw, so it follows size changes, and a radius of 0 or less draws
 * with no clip. setImageBitmap first tells the listener that loading has started. It then hands
 * Glide the bean's bitmap, or its path when there is none, center-cropped into this view. Both
 * Glide outcomes, success and failure, tell the listener that loading has finished.
 */
package com.welvolor.core.multipicker.selectpic.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatImageView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.welvolor.core.multipicker.selectpic.adapter.PhotosAdapter;
import com.welvolor.core.multipicker.selectpic.bean.MediaBean;

/**
 * Grid cell image with rounded corners. It loads a photo, or a video's frame, for a MediaBean and
 * reports the start and the end (success or failure) of the load.
 */
public class LoadingRoundImageView extends AppCompatImageView {

    private final Path clipPath = new Path();
    private final RectF bounds = new RectF();
    private int radius;

    public LoadingRoundImageView(Context context) {
        super(context);
    }

    public LoadingRoundImageView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    public LoadingRoundImageView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setRadius(int radius) {
        this.radius = radius;
        // invalidate makes onDraw run again with the new radius.
        invalidate();
    }

    /**
     * A bean that already holds a bitmap shows it at once; otherwise its path is loaded by Glide.
     */
    public void setImageBitmap(MediaBean bean, PhotosAdapter.onImageLoadListener listener) {
        // Called before the request is built, so the listener hears "started" before any
        // "finished", even when Glide answers from memory at once.
        listener.onLoadingStarted();
        // When the bean has both a bitmap and a path, the bitmap wins.
        Object model = bean.bitmap != null ? bean.bitmap : bean.path;
        Glide.with(this).load(model).centerCrop().listener(new RequestListener<Drawable>() {
            @Override
            public boolean onLoadFailed(@Nullable GlideException e, @Nullable Object m, @NonNull Target<Drawable> target, boolean isFirstResource) {
                listener.onLoadingFinished();
                // Returning false lets Glide go on with its normal failure handling on the target.
                return false;
            }

            @Override
            public boolean onResourceReady(@NonNull Drawable resource, @NonNull Object m, Target<Drawable> target, @NonNull DataSource dataSource, boolean isFirstResource) {
                listener.onLoadingFinished();
                // Returning false lets Glide put the drawable into this view as usual.
                return false;
            }
        }).into(this);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (radius > 0) {
            // The current width and height are used, so the rounded shape always matches the
            // present size.
            bounds.set(0, 0, getWidth(), getHeight());
            clipPath.reset();
            clipPath.addRoundRect(bounds, radius, radius, Path.Direction.CW);
            canvas.clipPath(clipPath);
        }
        super.onDraw(canvas);
    }
}
