/*
 * Declares the image-loading contract used by the picker, and ConfigManager.getImageEngine
 * supplies a Glide-based instance when none is set. The loaders that return a Glide Target give
 * the caller a handle on the request. getCacheBitmap may throw instead of returning a bitmap.
 */
package com.welvolor.core.multipicker.selectpic.engine;

import android.content.Context;
import android.graphics.Bitmap;
import android.widget.ImageView;

import com.bumptech.glide.request.target.Target;

/**
 * 加载图片的引擎，可根据具体项目需求自定义
 */

public interface ImageEngine {
    //加载图片
    void loadPhoto(Context context, String path, ImageView imageView);

    Target<?> loadPhotoAndReturn(Context context, String path, ImageView imageView);

    void loadPhoto(Context context, Bitmap bitmap, ImageView imageView);

    //加载gif动画
    void loadGif(Context context, String path, ImageView imageView);
    //加载Gif返回图片
    void loadGifAsBitmap(Context context, String path,ImageView imageView);

    Target<?> loadGifAndReturn(Context context, String path, ImageView imageView);

    Bitmap getCacheBitmap(Context context, String imagePath, int width, int height)
        throws Exception;
}
