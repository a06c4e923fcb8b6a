/*
 * Gives callers a chainable singleton that writes picker options into ConfigManager's static
 * fields and then opens one of two picker activities. Each setter returns the shared instance so
 * calls can be chained, and the listener is kept in a static field that getListener() returns.
 * multiPick is the one-shot path: it clamps the count, turns the type string into image and video
 * flags, applies the limits, stores the listener and starts the chosen activity. destroy() drops
 * only the listener and the instance; ConfigManager values stay until they are cleared.
 */
package com.welvolor.core.multipicker.selectpic.config;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.welvolor.core.multipicker.MultiPickerActivity;
import com.welvolor.core.multipicker.MultiPickerActivityNew;
import com.welvolor.core.multipicker.selectpic.engine.ImageEngine;
import com.welvolor.log.EvydLog;
import com.hw.videoprocessor.util.CL;

public class ImagePicker {
  /**
   * Upper bound applied by getMaxPickerCount; setMaxCount on its own does not cap at this value.
   */
  private static final int MAX_COUNT = 9; //最大可选数量

  private static final String TYPE_IMAGE = "image";
  private static final String TYPE_VIDEO = "video";
  private static final String TYPE_BOTH = "both";

  private static IGalleryPickListener mListener;
  private static ImagePicker mImagePicker;

  public static final String EXTRA_MEDIA_DATA = "mediaData";

  /**
   * Creates the instance under a class lock, so concurrent first calls share one object.
   */
  public static ImagePicker getInstance() {
    synchronized (ImagePicker.class) {
      if (mImagePicker == null) {
        mImagePicker = new ImagePicker();
      }
    }
    return mImagePicker;
  }

  public ImagePicker setTitle(String title) {
    ConfigManager.title = title;
    return mImagePicker;
  }

  public ImagePicker showImage(boolean showImage) {
    ConfigManager.showImage = showImage;
    return mImagePicker;
  }

  public ImagePicker showVideo(boolean showVideo) {
    ConfigManager.showVideo = showVideo;
    return mImagePicker;
  }

  public ImagePicker setMaxCount(int maxCount) {
    // Non-positive counts become 1, so 0 and -3 both store 1; there is no upper cap here.
    ConfigManager.maxCount = maxCount <= 0 ? 1 : maxCount;
    return mImagePicker;
  }

  /**
   * Values of zero or below are ignored and the previous duration stays. setMaxFileSize and
   * setMaxVideoSize follow the same rule, while setVideoSize stores any value.
   */
  public ImagePicker setVideoDuration(double videoDuration) {
    if (videoDuration > 0)
      ConfigManager.videoDuration = videoDuration;
    return mImagePicker;
  }

  public ImagePicker setVideoSize(double videoSize) {
    ConfigManager.videoSize = videoSize;
    return mImagePicker;
  }

  public ImagePicker setMaxFileSize(double maxFileSize) {
    if (maxFileSize > 0)
      ConfigManager.maxFileSize = maxFileSize;
    return mImagePicker;
  }

  public ImagePicker setMaxVideoSize(double maxVideoSize) {
    if (maxVideoSize > 0)
      ConfigManager.maxVideoSize = maxVideoSize;
    return mImagePicker;
  }

  public ImagePicker setMaxNumberTip(String maxNumberTip) {
    ConfigManager.maxNumberTip = maxNumberTip;
    return mImagePicker;
  }

  public ImagePicker setVideoDurationTip(String videoDurationTip) {
    ConfigManager.videoDurationTip = videoDurationTip;
    return mImagePicker;
  }

  public ImagePicker setVideoMaxSizeTip(String maxVideoSizeTip) {
    ConfigManager.maxFileSizeTip = maxVideoSizeTip;
    return mImagePicker;
  }

  public ImagePicker setMinFileSize(long minSize) {
    ConfigManager.minSize = minSize;
    return mImagePicker;
  }

  public ImagePicker setMinWidth(int minWidth) {
    ConfigManager.minWidth = minWidth;
    return mImagePicker;
  }

  public ImagePicker setMinHeight(int minHeight) {
    ConfigManager.minHeight = minHeight;
    return mImagePicker;
  }

  public ImagePicker setOriginalMenu(boolean show,boolean selected){
    ConfigManager.showOriginalMenu = show;
    ConfigManager.selectedOriginal = selected;
    return mImagePicker;
  }

  /**
   * Converts seconds to milliseconds in long arithmetic, so 3 stores 3000, and a large second
   * count cannot overflow int.
   */
  public ImagePicker setVideoMinSecond(int second){
    ConfigManager.videoMinSecond = second * 1000L;
    return  mImagePicker;
  }

  public ImagePicker setVideoMaxSecond(int second){
    ConfigManager.videoMaxSecond = second * 1000L;
    return  mImagePicker;
  }

  public ImagePicker setGif(boolean showGif){
    ConfigManager.showGif = showGif;
    return  mImagePicker;
  }

  public ImagePicker setImageEngine(ImageEngine imageEngine) {
    ConfigManager.imageEngine = imageEngine;
    return mImagePicker;
  }

  /**
   * 释放资源
   */
  public void destroy() {
    // Only these static references are dropped; the next getInstance() builds a fresh object,
    // while ConfigManager and Result keep their contents.
    mListener = null;
    mImagePicker = null;
  }

  public ImagePicker setTrackEventSource(String source) {
    ConfigManager.trackEventSource = source;
    return mImagePicker;
  }

  public IGalleryPickListener getListener() {
    return mListener;
  }

  public ImagePicker setListener(IGalleryPickListener listener) {
    mListener = listener;
    return mImagePicker;
  }
  public void multiPick(Context context, String type,
      int maxCount, double maxImageSize,
      double maxVideoSize, int maxVideoLength,
      IGalleryPickListener listener,
      boolean useNewActivity) {
    // A null context is logged and the method returns without changing any settings. Any exception
    // while configuring or starting the activity is caught and logged through CL, so the caller
    // never sees an error.
    try {
      EvydLog.d("ImagePicker","multiPick start maxCount = " + maxCount + ", maxLength = " + maxImageSize
          + ", maxDuration = " + maxVideoLength, null);
      if (context == null){
        EvydLog.e("ImagePicker","multiPick failed for context is null", null);
        return;
      }
      // The count is clamped first, so 12 becomes 9 and 0 becomes 1. A non-positive maxVideoLength
      // or size passes through setters that ignore it, keeping the earlier values.
      getInstance().setMaxCount(getMaxPickerCount(maxCount))
          .showImage(getIsShowImage(type))
          .showVideo(getIsShowVideo(type))
          .setVideoDuration(maxVideoLength)
          .setMaxFileSize(maxImageSize)
          .setMaxVideoSize(maxVideoSize)
          .setListener(listener);
      Intent intent;
      if (useNewActivity) {
        intent = new Intent(context, MultiPickerActivityNew.class);
      } else {
        intent = new Intent(context, MultiPickerActivity.class);
      }
      // An Application context has no activity task, so Android requires FLAG_ACTIVITY_NEW_TASK to
      // start an activity from it.
      if (context instanceof Application){
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
      }
      context.startActivity(intent);
    } catch (Exception e) {
      CL.e(e);
    }
  }

  /**
   * Returns false only for "video" in any letter case. Null, empty, "image", "both" and unknown
   * strings all show images, because the last test alone accepts every value that is not "video".
   */
  private boolean getIsShowImage(String type) {
    if (TextUtils.isEmpty(type)
        || type.equalsIgnoreCase(TYPE_IMAGE)
        || type.equalsIgnoreCase(TYPE_BOTH)
        || !type.equalsIgnoreCase(TYPE_VIDEO)) {
      return true;
    }
    return false;
  }

  /**
   * True only for "video" or "both", ignoring case. Type "video" therefore gives images off and
   * videos on.
   */
  private boolean getIsShowVideo(String type) {
    if (!TextUtils.isEmpty(type) && (type.equalsIgnoreCase(TYPE_VIDEO) || type.equalsIgnoreCase(TYPE_BOTH))) {
      return true;
    }
    return false;
  }

  /**
   * Clamps into 1..MAX_COUNT: 15 gives 9, -2 gives 1 and 4 stays 4.
   */
  private int getMaxPickerCount(int selected) {
    int inputCount;
    if (selected > MAX_COUNT) {
      inputCount = MAX_COUNT;
    } else if (selected <= 0) {
      inputCount = 1;
    } else {
      inputCount = selected;
    }
    return inputCount;
  }
}
