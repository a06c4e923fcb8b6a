/*
 * Captures views and WebViews as bitmaps and saves bitmaps as image files. getViewBitmap measures
 * a view at its unconstrained content size, lays it out and copies its drawing cache, optionally
 * leaving out the bottom padding. getWebViewBitmap starts from the visible part and scrolls down
 * one usable viewport at a time, merging each new slice into the image built so far until the
 * scaled content height is covered, then scrolls back to the top. captureLongWebViewLollipop
 * instead draws the WebView slice by slice into one tall canvas. save writes a bitmap as JPEG or
 * PNG and asks the media scanner to index the file.
 */
package egnc.moh.base.screenshot;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Point;
import android.net.Uri;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebView;

import java.io.File;
import java.io.FileOutputStream;

/***
 * File description：实现截屏类，支持截图View与WebView的图像信息
 ***/
public class CaptureUtils {

    /**
     * 获取控件截屏,不包含底部内边距部分
     *
     * @return 图像
     */
    private static Bitmap getViewBitmapWithoutBottom(View view) {
        return getViewBitmap(view,true);
    }

    /**
     * 获取控件截屏
     */
    public static Bitmap getViewBitmap(View view) {
        return getViewBitmap(view,false);
    }

    /**
     * UNSPECIFIED specs let the view take its full content size, and layout applies that size
     * before the cache is read. Example: a measured height of 800 with bottom padding 40 gives a
     * 760-pixel-high copy when isWithoutBottom is true. The copy is made before the cache is
     * disabled and destroyed.
     */
    public static Bitmap getViewBitmap(View view,boolean isWithoutBottom){
        if (view == null) {
            return null;
        }
        view.setDrawingCacheEnabled(true);
        view.buildDrawingCache();
        view.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        view.layout(0, 0, view.getMeasuredWidth(), view.getMeasuredHeight());
        Bitmap cachedBitmap = view.getDrawingCache();
        Log.d("DEBUG_WB", "getViewBitmap: cachedBitmap.w="+cachedBitmap.getWidth()+", cachedBitmap.h="+cachedBitmap.getHeight());
        int h = isWithoutBottom?view.getMeasuredHeight()-view.getPaddingBottom():view.getMeasuredHeight();
        Bitmap bitmap = Bitmap.createBitmap(cachedBitmap, 0, 0, view.getMeasuredWidth(), h);
        view.setDrawingCacheEnabled(false);
        view.destroyDrawingCache();

        return bitmap;
    }

    public static Bitmap getWebViewBitmap(Context context,WebView view) {
        if (view == null) {
            return null;
        }
        view.setLayerType(android.view.View.LAYER_TYPE_NONE, null);

        /**获取WebView可视高度和截屏总高度*/
        int vh, th;
        Bitmap b1, b2;
        // Starts from the top, so b1 holds the first visible screen.
        view.scrollTo(0, 0);
        view.buildDrawingCache(true);
        view.setDrawingCacheEnabled(true);
        view.setVerticalScrollBarEnabled(false);

        b1 = getViewBitmapWithoutBottom(view);

        vh = view.getHeight();
        // The content height is multiplied by the zoom scale so it can be compared with the view's
        // pixel height.
        th = (int)(view.getContentHeight() * view.getScale());
        Log.d("DEBUG_WB", "getWebViewBitmap: vh(可见高度)="+vh+", th(实际内容高度)="+th);

        if (th > vh) {
            /**裁剪bitmao值*/
            int width = getScreenWidth(context);
            // The scroll step is the visible height minus the top and bottom padding.
            int absVh = vh-view.getPaddingTop()-view.getPaddingBottom();
            Log.d("DEBUG_WB", "getWebViewBitmap: absVh(实际可用区域高度)="+absVh);
            while(true){
                // Trace with vh 1000, th 2500 and no padding (absVh 1000). In the first pass, dist
                // is 1500, which is more than absVh, so the view scrolls 1000, vh becomes 2000 and
                // the slice omits the bottom padding. In the second pass, dist is 500, which fits,
                // so the view scrolls the last 500, vh reaches 2500, the full slice is taken and
                // the loop ends.
                int dist = th - vh;
                if(dist<=absVh){
                    view.scrollBy(0,(th - vh));
                    vh+=(th-vh);

                    b2 = getViewBitmap(view);
                }else {
                    view.scrollBy(0, absVh);
                    vh +=absVh;
                    b2 = getViewBitmapWithoutBottom(view);
                }

                int y = view.getScrollY();
                // Creates a vh-high image: the new slice b2 goes at the current scroll offset,
                // then the earlier image b1 is drawn over it from the top. Both inputs are
                // recycled, so only the returned merge remains usable.
                b1 = mergeBitmap(vh, width, b2, 0.f, y, b1, 0.f, 0.f);
                if(vh>=th) break;
            }
        }

        // Returns the WebView to the top and restores its scrollbar and cache settings.
        view.scrollTo(0, 0);
        view.setVerticalScrollBarEnabled(true);
        view.setDrawingCacheEnabled(false);
        view.destroyDrawingCache();

        return b1;
    }

    /**
     * 合并两张位图,位图2绘制在位图1之上
     *
     * @param newImageH 生成新图片的高
     * @param newImageW 生成新图片的宽
     * @param bmp1      位图1
     * @param bxOff     位图1在新图片的x坐标
     * @param byOff     位图1在新图片的y坐标
     * @param bmp2      位图2
     * @param mxOff     位图2在新图片的x坐标
     * @param myOff     位图2在新图片的y坐标
     * @return 新的位图
     */
    private static Bitmap mergeBitmap(int newImageH, int newImageW,
                                      Bitmap bmp1, float bxOff, float byOff, Bitmap bmp2, float mxOff, float myOff) {
        // Returns null before anything is recycled if either input is missing.
        if (bmp1 == null || bmp2 == null) {
            return null;
        }
        // RGB_565 keeps no alpha channel.
        Bitmap bitmap = Bitmap.createBitmap(newImageW, newImageH, Bitmap.Config.RGB_565);

        Canvas canvas = new Canvas(bitmap);
        canvas.drawBitmap(bmp1, bxOff, byOff, null);
        bmp1.recycle();
        canvas.drawBitmap(bmp2, mxOff, myOff, null);
        bmp2.recycle();
        canvas.save();
        canvas.restore();
        return bitmap;
    }

    /**
     * 获取屏幕宽度
     */
    public static int getScreenWidth(Context ctx) {
        WindowManager wm = (WindowManager) ctx.getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        Point point = new Point();
        display.getSize(point);
        return point.x;
    }

    /**
     * 保存图片到file路径
     *
     * @param file          : 要保存到的图片路径
     */
    public static boolean save(Context context, Bitmap bitmap, File file, int quality) {
        if( null == bitmap )
            return false;
        String filePath = file.getAbsolutePath();
        // With no dot in the path, lastIndexOf gives -1, so the whole path is taken as the type
        // and the file is written as PNG.
        int extLen = filePath.lastIndexOf(".");

        String type = filePath.substring(extLen + 1).toLowerCase();
        Bitmap.CompressFormat fmt;
        if("jpg".equals(type) || "jpeg".equals(type)) {
            fmt = Bitmap.CompressFormat.JPEG;
        }else {
            fmt = Bitmap.CompressFormat.PNG;
            // PNG is lossless, so the caller's quality value is replaced.
            quality = 100;
        }

        if (file.exists()) {
            // If the file exists but cannot be deleted, the save ends with false.
            if (!file.delete()) {
                return false;
            }
        }
        FileOutputStream out = null;
        try {
            out = new FileOutputStream(file);
            bitmap.compress(fmt, quality, out);
            out.flush();
            out.close();
            //通知刷新相册
            context.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(file)));
        } catch (Exception e) {
            // On any failure, the stream is closed if it was opened, no scanner broadcast is sent
            // and false is returned.
            if (out != null) {
                try {
                    out.close();
                } catch (Exception ignored) {
                }
            }
            return false;
        }
        return true;
    }

    public static Bitmap captureLongWebViewLollipop(WebView webView) {

        // The full page height in pixels, found the same way as in getWebViewBitmap.
        int total = (int) (webView.getContentHeight() * webView.getScale());

        int webViewWidth = webView.getWidth();
        int webViewHeight = webView.getHeight();

        // Creating a bitmap to store the webview's output
        Bitmap image = Bitmap.createBitmap(webViewWidth, total, Bitmap.Config.RGB_565);

        Canvas bigCanvas = new Canvas(image);
        // Walks upward from the bottom in viewport-height steps and clamps the last step to 0.
        // Example: a total of 2500 and a height of 1000 give pos values of 1500, 500 and then 0,
        // so the slices cover 1500–2500, 500–1500 and 0–1000.
        int pos = total;
        while(pos>0){
            if(pos<webViewHeight) pos = 0;
            else pos = pos-webViewHeight;

            bigCanvas.save();

            // Clipping limits each draw to the band the WebView shows once it has scrolled to pos.
            bigCanvas.clipRect(0, pos, webViewWidth, pos+webViewHeight);
            webView.scrollTo(0, pos);
            webView.draw(bigCanvas);

            //   Restores the previous matrix and clip.
            bigCanvas.restore();
        }

        // The last slice scrolls to pos 0, so the WebView is left at the top.
        return image;
    }

}
