/*
 * Small stateless helpers: screen size, duration text, media scanner notification, video length,
 * image dimensions read without decoding pixels, trimming of path and number strings, MD5 hex of a
 * string and file length. Each one reads only its arguments or the given Context.
 */
package com.welvolor.core.multipicker.selectpic.util;

import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.media.MediaPlayer;
import android.net.Uri;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.WindowManager;

import com.hw.videoprocessor.util.CL;

import java.io.File;
import java.io.IOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

public class Utils {

    private static final String TAG = "Utils";

    /**
     * Returns {width, height} of the default display in pixels, taken from its DisplayMetrics.
     */
    public static int[] getScreenSize(Context context) {
        WindowManager wm = (WindowManager) context
                .getSystemService(Context.WINDOW_SERVICE);
        int[] arr = new int[2];
        DisplayMetrics dm = new DisplayMetrics();
        wm.getDefaultDisplay().getMetrics(dm);
        arr[0] = dm.widthPixels;
        arr[1] = dm.heightPixels;
        return arr;
    }

    public static String getVideoDuration(long duration) {
        // Anything under one second is shown as 00:01, so a short clip never reads as zero.
        if (duration < 1000) {
            return "00:01";
        }
        SimpleDateFormat format = new SimpleDateFormat("mm:ss");
        // a duration, not a wall-clock time: avoid local zone offsets
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        // The millisecond count is formatted as a time after the epoch, so 65000 gives 01:05.
        Date date = new Date(duration);
        return format.format(date);
    }

    /**
     * Asks the system media scanner, by broadcast, to index the file; the call returns without
     * waiting for the scan.
     */
    public static void scanFileAsync(Context ctx, String filePath) {
        Intent scanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
        scanIntent.setData(Uri.fromFile(new File(filePath)));
        ctx.sendBroadcast(scanIntent);
    }

    /**
     * Returns the length in milliseconds reported by MediaPlayer, or 0 when the file can't be
     * opened or prepared; the player is released either way.
     */
    public static long getVideoTime(Context ctx, String path) {
        MediaPlayer mediaPlayer = new MediaPlayer();
        long time = 0;
        try {
            mediaPlayer.setDataSource(path);
            mediaPlayer.prepare();
            time = mediaPlayer.getDuration();
            Log.d("video_times", "getVideoTime--1-->: duration=" + time + ", path=" + path);
        } catch (IOException e) {
            CL.e(e);
            Log.d("video_times", "getVideoTime--1-->: error=" + e.getMessage());
        } finally {
            mediaPlayer.release();
        }
        return time;
    }

    public static int getImageWidth(String path) {
        BitmapFactory.Options opt = new BitmapFactory.Options();
        // Only the bounds are decoded, so no pixel memory is allocated; outWidth and outHeight are
        // -1 when the file can't be decoded.
        opt.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, opt);
        return opt.outWidth;
    }

    public static int getImageHeight(String path) {
        BitmapFactory.Options opt = new BitmapFactory.Options();
        opt.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, opt);
        return opt.outHeight;
    }

    /**
     * Returns the last non-empty segment: /sdcard/DCIM/Camera gives Camera, /a/b/ gives b because
     * split drops trailing empty strings, and / gives an empty string.
     */
    public static String getLastPathSegment(String path) {
        if(path == null || path.length()==0) {
            return "";
        }
        String[] split = path.split("/");
        if(split.length>0){
            return split[split.length-1];
        }
        return "";
    }

    public static String subZeroAndDot(String s) {
        // Trims only when a dot sits after the first character: 1.50 gives 1.5, 2.00 gives 2, and
        // 100 is left alone.
        if (s.indexOf(".") > 0) {
            s = s.replaceAll("0+?$", "");//去掉多余的0
            s = s.replaceAll("[.]$", "");//如最后一位是.则去掉
        }
        return s;
    }

    /**
     * Returns the 32-character lowercase hex MD5 of the string's bytes in the platform default
     * charset, or an empty string if MD5 is unavailable.
     */
    public static String toMD5(String plainText) {
        //定义一个字节数组
        byte[] secretBytes = null;
        String md5code  = "";
        try {
            // 生成一个MD5计算摘要
            MessageDigest md = MessageDigest.getInstance("MD5");
            //对字符串计算摘要
            md.update(plainText.getBytes());
            //获得摘要数据
            secretBytes = md.digest();
            StringBuffer buf = new StringBuffer();
            for (byte secretByte : secretBytes) {
                // 将整数转换为十六进制形式的字符串 ， 这里与0xff做了一个与运算， 去除java自动增 添的高位
                // 如果是负数，不与上面的0xff进行与运算，转换成16进制是8位，而不是两位
                int hex = secretByte & 0xff;
                // 形成16进制字符串，如果是一位的话 ，在前面补0.（是两位的话 ， 不影响）
                String hexString = Integer.toHexString(hex);
                if (hexString.length() < 2) {
                    buf.append(0);
                }
                buf.append(hexString);
            }
            md5code = buf.toString();
        }
        catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        return md5code;
    }

    public static long getImageLength(String path) {
        // Null and missing paths both give 0, the same value an empty file gives.
        if (null == path) {
            return 0;
        }
        File file = new File(path);
        return !file.exists() ? 0L : file.length();
    }

}
