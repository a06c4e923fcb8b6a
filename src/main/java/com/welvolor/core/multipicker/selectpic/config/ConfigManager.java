/*
 * Holds the picker's settings as static fields, so every caller in the process shares one copy.
 * ImagePicker writes them, Result reads the per-type counts and the original-image flags, and
 * AbsMediaScanner watches isRunningCheckData to stop a scan early. clear() restores the defaults,
 * and the image engine is created lazily on first request.
 */
package com.welvolor.core.multipicker.selectpic.config;

import com.welvolor.core.multipicker.selectpic.GlideEngine;
import com.welvolor.core.multipicker.selectpic.engine.ImageEngine;

/**
 * @Description 设置管理类
 */
public class ConfigManager {
    //图片的最大可选数量
    public static int maxCount = 1;
    //视频的最大时长限制
    public static double videoDuration = 0;
    //视频的最大数量
    public static int videoCount = -1;
    //图片的最大数量
    public static int pictureCount = -1;
    //视频的最大尺寸限制
    public static double videoSize = 0;
    //图片最大尺寸限制
    public static double maxFileSize = 0;
    //视频最大尺寸限制
    public static double maxVideoSize = 0;
    //图片的最小宽限制(像素)
    public static int minWidth = 1;
    //图片的最小高限制(像素)
    public static int minHeight = 1;
    //视频和图片的最小尺寸限制
    public static long minSize = 1;
    //标题
    public static String title;
    //图片最大选择数量超过限制提示
    public static String maxNumberTip;
    //视频时长超过限制的提示
    public static String videoDurationTip;
    //视频和图片的尺寸超过限制的提示
    public static String maxFileSizeTip;
    //是否显示原图
    public static boolean showOriginalMenu = false;
    //原图是否选中
    public static boolean selectedOriginal = false;
    //是否显示视频
    public static boolean showVideo = false;
    //是否显示图片
    public static boolean showImage = true;
    //是否显示gif
    public static boolean showGif = true;
    //是否显示拍摄图标
    public static boolean isShowCamera = false;
    /**
     * Source tag set through ImagePicker.setTrackEventSource; clear() resets it to an empty
     * string.
     */
    public static String trackEventSource;
    //视频的最小时长(毫秒)
    public static long videoMinSecond = 0;
    //视频的最大时长(毫秒)
    public static long videoMaxSecond = Long.MAX_VALUE;
    //是否正在检索图片和视频
    public static boolean isRunningCheckData = false;
    /**
     * 图片加载引擎
     */
    public static ImageEngine imageEngine;

    /**
     * Restores every field to its declared default, except that the text fields become empty
     * strings instead of their initial null. Setting isRunningCheckData to false also makes a
     * running AbsMediaScanner.queryMedia loop stop at its next row.
     */
    public static void clear() {
        title = "";
        showImage = true;
        videoDuration = 0;
        videoSize = 0;
        maxNumberTip = "";
        videoDurationTip = "";
        maxFileSizeTip = "";
        trackEventSource = "";
        minWidth = 1;
        minHeight = 1;
        minSize = 1;
        maxCount = 1;
        pictureCount = -1;
        videoCount = -1;
        showOriginalMenu = false;
        selectedOriginal = false;
        isShowCamera = false;
        showGif = true;
        showVideo = false;
        videoMinSecond = 0;
        videoMaxSecond = Long.MAX_VALUE;
        isRunningCheckData = false;
        imageEngine = null;
        maxFileSize = 0;
        maxVideoSize = 0;
    }

    //是否仅视频
    public static boolean isOnlyVideo() {
        // True only when images are hidden and videos are shown; with both flags false it returns
        // false, as isAll() does.
        return !showImage && showVideo;
    }

    //是否既显示视频也显示图片
    public static boolean isAll() {
        return showImage && showVideo;
    }

    /**
     * Falls back to GlideEngine's shared instance when no engine was set, or after clear() nulled
     * it, and caches that instance in the field for later calls.
     */
    public static ImageEngine getImageEngine() {
        if (imageEngine == null) {
            imageEngine = GlideEngine.getInstance();
        }
        return imageEngine;
    }
}
