/*
 * Keeps the current selection as one static, ordered list of MediaBean objects, marking beans
 * selected when they are added and unselected when they are removed. addMediaBean enforces the
 * per-type limits from ConfigManager, and list position gives each bean's 1-based order number.
 * processOriginal copies the original-image choice onto every selected bean; callers then read the
 * results by index.
 */
package com.welvolor.core.multipicker.selectpic.config;

import com.welvolor.core.multipicker.selectpic.bean.MediaBean;

import java.util.ArrayList;

public class Result {

    public static ArrayList<MediaBean> mediaBeans = new ArrayList<>();


    /**
     * Returns 0 on success, -2 when the video quota is full and -1 when the picture quota is full.
     * Limits apply only when videoCount or pictureCount is not -1, and then both types are
     * checked, so a type left at -1 always fails its check. Example: videoCount 2, pictureCount -1
     * and two videos chosen; a third video returns -2 and any picture returns -1.
     */
    public static int addMediaBean(MediaBean beanInfo) {
        if (ConfigManager.videoCount != -1 || ConfigManager.pictureCount != -1) {
            int videoNumber = getVideoNumber();
            // A bean counts as video when its mime string contains "video"; every other bean
            // counts as a picture.
            if (beanInfo.mime.contains("video")) {
                if (videoNumber >= ConfigManager.videoCount) {
                    return -2;
                }
            }

            int pictureNumber = mediaBeans.size() - videoNumber;
            if (!beanInfo.mime.contains("video")) {
                if (pictureNumber >= ConfigManager.pictureCount) {
                    return -1;
                }
            }
        }
        beanInfo.selected = true;
        mediaBeans.add(beanInfo);
        return 0;
    }

    /**
     * Clears the flag even when the bean is not in the list; List.remove uses equals and removes
     * only the first match.
     */
    public static void removeMediaBean(MediaBean beanInfo) {
        beanInfo.selected = false;
        mediaBeans.remove(beanInfo);
    }

    /**
     * Throws IndexOutOfBoundsException for an index outside 0..count()-1.
     */
    public static void removeMediaBean(int index) {
        MediaBean mediaBean = mediaBeans.get(index);
        removeMediaBean(mediaBean);
    }

    public static void removeAll() {
        mediaBeans.clear();
    }

    private static int getVideoNumber() {
        int videoNumber = 0;
        for (MediaBean bean : mediaBeans) {
            if (bean.mime.contains("video")) {
                videoNumber++;
            }
        }
        return videoNumber;
    }

    /**
     * 处理原图
     */
    public static void processOriginal() {
        // When the original menu is hidden, each bean keeps its own selectedOriginal value.
        if (ConfigManager.showOriginalMenu) {
            for (MediaBean bean : mediaBeans) {
                bean.selectedOriginal = ConfigManager.selectedOriginal;
            }
        }
    }

    public static void clear() {
        mediaBeans.clear();
    }


    public static boolean isEmpty() {
        return mediaBeans.isEmpty();
    }

    public static int count() {
        return mediaBeans.size();
    }

    //获取多图相册排序
    public static String getSelectorNumber(MediaBean bean) {
        // Gives a 1-based position; a bean that is not in the list has indexOf -1, which gives
        // "0".
        return String.valueOf(Result.mediaBeans.indexOf(bean) + 1);
    }

    public static String getMediaPath(int index) {
        return mediaBeans.get(index).path;
    }

    public static String getMediaType(int index) {
        return mediaBeans.get(index).mime;
    }

    public static long getMediaDuration(int index) {
        return mediaBeans.get(index).duration;
    }

}
