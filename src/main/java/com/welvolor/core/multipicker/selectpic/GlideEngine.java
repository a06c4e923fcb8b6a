/*
 * Adapts Glide to the picker's ImageEngine interface through one lazily created shared instance.
 * Each method starts a Glide request from the given context and a URL or bitmap, and photo and GIF
 * loads fade in. The "AndReturn" variants hand back Glide's Target so callers can keep or clear
 * the request. loadPhoto, loadGifAsBitmap and getCacheBitmap catch exceptions and report them
 * through EventLogReport, while the Target-returning methods and loadGif let them propagate.
 * getCacheBitmap blocks its calling thread until the bitmap is decoded.
 */
package com.welvolor.core.multipicker.selectpic;

import android.content.Context;
import android.graphics.Bitmap;
import android.widget.ImageView;

import androidx.annotation.NonNull;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.bumptech.glide.request.target.Target;
import com.welvolor.core.multipicker.compress.ExceptionUtils;
import com.welvolor.core.multipicker.event.EventLogReport;
import com.welvolor.core.multipicker.selectpic.engine.ImageEngine;

/**
 * 自定义图片加载引擎，自定义单例，实现ImageEngine接口即可使用任何图片加载框架加载图片
 *
 */
public class GlideEngine implements ImageEngine {
    /**
     * Created by the first getInstance call; every later call returns this same object.
     */
    private static GlideEngine instance;

    private GlideEngine() {

    }

    public static GlideEngine getInstance() {
        // The class lock is taken on every call, so two threads cannot both see null and create
        // two instances.
        synchronized (GlideEngine.class) {
            if (null == instance) {
                instance = new GlideEngine();
            }
        }
        return instance;
    }

    @Override
    public void loadPhoto(@NonNull Context context, @NonNull String url, @NonNull ImageView imageView) {
        try {
            // The 0.01 thumbnail asks Glide for a version at 1% of full size, shown while the full
            // image decodes.
            Glide
                    .with(context)
                    .load(url)
                    .transition(DrawableTransitionOptions.withCrossFade())
                    .thumbnail(0.01f)
                    .into(imageView);
        } catch (Exception e) {
            EventLogReport.getInstance().report("GlideEngine.loadPhoto Exception :" + ExceptionUtils.convert(e));
        }
    }

    @Override
    public Target<?> loadPhotoAndReturn(@NonNull Context context, @NonNull String url, @NonNull ImageView imageView) {
        // Unlike loadPhoto, there is no thumbnail and no catch, so load-start exceptions reach the
        // caller.
        return Glide.with(context)
                .load(url)
                .transition(DrawableTransitionOptions.withCrossFade())
                .into(imageView);
    }

    @Override
    public void loadGifAsBitmap(@NonNull Context context, @NonNull String url, @NonNull ImageView imageView) {
        try {
            // asBitmap decodes only a still frame, so an animated GIF shows without animation.
            Glide.with(context).asBitmap().load(url).into(imageView);
        }catch (Exception e){
            EventLogReport.getInstance().report("GlideEngine.loadGifAsBitmap Exception :" + ExceptionUtils.convert(e));
        }
    }

    @Override
    public void loadGif(@NonNull Context context, @NonNull String url, @NonNull ImageView imageView) {
        Glide
                .with(context)
                .asGif()
                .load(url)
                .transition(DrawableTransitionOptions.withCrossFade())
                .into(imageView);
    }

    @Override
    public Target<?> loadGifAndReturn(@NonNull Context context, @NonNull String url, @NonNull ImageView imageView) {
        return Glide.with(context)
                .asGif()
                .load(url)
                .transition(DrawableTransitionOptions.withCrossFade())
                .into(imageView);
    }

    @Override
    public Bitmap getCacheBitmap(@NonNull Context context, @NonNull String url, int width, int height) throws Exception {
        try {
            // submit(width, height).get() waits until Glide delivers a bitmap at that size; any
            // failure is reported here instead of being thrown.
            return Glide.with(context).asBitmap().load(url).submit(width, height).get();
        } catch (Exception e) {
            EventLogReport.getInstance().report("GlideEngine.getCacheBitmap Exception :" + ExceptionUtils.convert(e));
        }
        // Reached only after a failure, so callers must handle null despite the throws clause.
        return null;
    }

    @Override
    public void loadPhoto(@NonNull Context context, @NonNull Bitmap bitmap, @NonNull ImageView imageView) {
        try {
            Glide
                    .with(context)
                    .load(bitmap)
                    .transition(DrawableTransitionOptions.withCrossFade())
                    .into(imageView);
        } catch (Exception e) {
            // The report tag differs from the URL overload so the two loadPhoto methods can be
            // told apart in logs.
            EventLogReport.getInstance().report("GlideEngine.loadPhotoBitmap Exception :" + ExceptionUtils.convert(e));
        }

    }
}
