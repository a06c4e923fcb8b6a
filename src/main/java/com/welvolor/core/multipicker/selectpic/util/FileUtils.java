/*
 * File helpers for the picker: grabbing a frame from a video, saving bitmaps as JPEGs in the app's
 * external imThumb directory, resolving files under app directories, splitting names and
 * extensions out of paths, and hex-encoding digests. Both saveBitmap variants only build a file
 * name and pass it to realSaveBitmap, which skips writing when a file of that name already exists.
 * Most failures are reported by returning null rather than by throwing.
 */
package com.welvolor.core.multipicker.selectpic.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.text.TextUtils;
import android.util.Log;

import com.welvolor.core.multipicker.compress.ExceptionUtils;
import com.welvolor.log.EvydLog;
import com.hw.videoprocessor.util.CL;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.FileNameMap;
import java.net.URLConnection;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.Date;

public class FileUtils {

    /**
     * Returns null for an empty path or when the retriever can't open the file or read a frame;
     * the retriever is released in every case.
     */
    public static Bitmap getVideoThumb(String path) {
        if (TextUtils.isEmpty(path)) {
            return null;
        }
        MediaMetadataRetriever media = new MediaMetadataRetriever();
        Bitmap bitmap = null;
        try {
            media.setDataSource(path);
            bitmap = media.getFrameAtTime(1, 2);
        } catch (RuntimeException ignored) {

        } finally {
            try {
                media.release();
            } catch (RuntimeException | IOException ignored) {
            }
        }
        return bitmap;
    }

    /**
     * @param context 上下文
     * @param bitmap  要保存的bitmap
     * @param path    文件路径
     * @return 保存成功的文件路径
     */
    public static String saveBitmap(Context context, Bitmap bitmap, String path) {
        if (bitmap == null) {
            return null;
        }
        File sourceFile = new File(path);
        if(!sourceFile.exists()){
            return null;
        }
        // The name is the MD5 of the source path, so the same source always maps to the same
        // thumbnail file and a second call reuses it.
        String fileName = Utils.toMD5(path) + ".jpg";
        return realSaveBitmap(context, bitmap, fileName);
    }

    /**
     * @param context 上下文
     * @param bitmap  要保存的bitmap
     * @param seekMs  时间戳
     * @param totalMs 时长
     * @return 保存成功的文件路径
     */
    public static String saveBitmap(Context context, Bitmap bitmap, int seekMs, Integer totalMs) {
        String fileName = null;
        try {
            // With a total length the name is total_seek, e.g. 5000_1200.jpg, so each frame of a
            // clip gets its own file; without it a timestamp to the second is used, so two saves
            // in the same second share a name.
            if (totalMs != null) {
                fileName = totalMs + "_" + seekMs + ".jpg";
            } else {
                SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyyMMddHHmmss");
                fileName = simpleDateFormat.format(new Date()) + ".jpg";
            }
            // A negative number would leave a minus sign in the name, and it becomes an
            // underscore: seek -1 with total 5000 gives 5000__1.jpg.
            fileName = fileName.replace("-","_");
            return realSaveBitmap(context, bitmap, fileName);
        } catch (Exception e) {
            CL.e(e);
        }
        return null;
    }

    private static String realSaveBitmap(Context context, Bitmap bitmap, String fileName) {
        String filePath = context.getExternalFilesDir("imThumb")
                .getPath() + "/" + fileName;
        File file = new File(filePath);
        // An existing file is returned untouched and nothing is written over it, which lets the
        // MD5 and total_seek names act as a cache.
        if (file.exists()) {
            return filePath;
        }
        try (FileOutputStream out = new FileOutputStream(file)) {
            if (bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out)) {
                out.flush();
            } else {
                // A failed compress is turned into an exception so the catch below deletes the
                // partial file and returns null.
                throw new IOException("Bitmap compress failed");
            }
        } catch (Exception e) {
            CL.e(e);
            file.delete();
            return null;
        }
        return filePath;
    }

    public static boolean isFileExist(String path) {
        if (TextUtils.isEmpty(path))
            return false;
        File file = new File(path);
        return isFileExist(file);
    }

    public static boolean isFileExist(File file) {
        return file.exists();
    }

    public static File getFileDir(Context context, String dirName) {
        return context.getExternalFilesDir(dirName);
    }

    public static String getFilePathStr(Context context, String dir, String name) {
        File dirFile = getFilePath(context, dir, name);
        if (dirFile != null) {
            return dirFile.getAbsolutePath();
        } else {
            // Falls back to a file of that name in internal storage when getFilePath returns null,
            // which happens when the external directory is unavailable.
            return new File(context.getFilesDir(), name).getAbsolutePath();
        }
    }

    /**
     * When the external directory exists and the named file doesn't, an empty file is created; a
     * failed create is only logged and the path is still returned.
     */
    public static File getFilePath(Context context, String dir, String name) {
        File dirFileDir = getFileDir(context, dir);
        File dirFile = dirFileDir;
        if (dirFileDir != null && dirFileDir.exists()) {
            dirFile = new File(dirFileDir, name);
            if (!dirFile.exists()) {
                try {
                    boolean result = dirFile.createNewFile();
                    Log.e("DirProviders","createResult:"+result);
                } catch (Exception e) {
                    EvydLog.e2File("DirProviders", ExceptionUtils.convert(e));
                }
            }
        }
        return dirFile;
    }

    public static String getFormatName(String url) {
        String type = "";
        // Returns the text after the last dot, so a.b.mp4 gives mp4; a name without a dot gives an
        // empty string.
        String[] arr = url.trim().split("\\.");
        if (arr.length >= 2) {
            type = arr[arr.length - 1];
        }
        return type;
    }

    /**
     * Takes the text between the last slash and the last dot, so /x/clip.mp4 gives clip; the
     * result is null when either character is missing or the dot comes before the slash, as in
     * /x.y/clip.
     */
    public static String getFileName(String url) {
        String name = null;
        int startIndex = url.lastIndexOf("/");
        int endIndex = url.lastIndexOf(".");
        if (startIndex != -1 && endIndex != -1 && endIndex > startIndex) {
            name = url.substring(startIndex + 1, endIndex);
        }
        return name;
    }

    /**
     * Everything after the last slash, so /x/clip.mp4 gives clip.mp4; the result is null when the
     * path has no slash.
     */
    public static String getFileNameWithSuffix(String url) {
        String name = null;
        int startIndex = url.lastIndexOf("/");
        if (startIndex != -1) {
            name = url.substring(startIndex + 1);
        }
        return name;
    }

    /**
     * 获取文件的MIME类型
     */
    public static String getMimeType(File file) {
        // The type is looked up from the file name's extension through the JDK file name map; the
        // file's contents are never read.
        String name = file.getName();
        FileNameMap fileNameMap = URLConnection.getFileNameMap();
        return fileNameMap.getContentTypeFor(name);
    }


    //获取文件的SHA-256摘要
    public static String getFileMd5(File src) {
        // Returns null for directories, missing files and any read or digest error, and the stream
        // is closed either way. The file is read in 1024-byte chunks, so memory use doesn't grow
        // with file size.
        if (!src.isFile()) {
            return null;
        }
        MessageDigest digest = null;
        FileInputStream in = null;
        byte[] buffer = new byte[1024];
        try {
            digest = MessageDigest.getInstance("SHA-256");
            in = new FileInputStream(src);
            int len;
            while ((len = in.read(buffer, 0, 1024)) != -1) {
                digest.update(buffer, 0, len);
            }

        } catch (Exception e) {
            CL.e(e);
            return null;
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                    //ignore
                }
            }
        }
        // Reached only after a complete read, since every failure has already returned null above.
        return bytesToHexString(digest.digest());
    }

    public static String bytesToHexString(byte[] src) {
        StringBuilder stringBuilder = new StringBuilder();
        // Null or empty input gives null, not an empty string.
        if (src == null || src.length <= 0) {
            return null;
        }
        for (byte byteChar : src) {
            // Masking with 0xFF maps a negative byte to 0–255, and a single digit gets a leading
            // zero, so 0x0A gives 0a and every byte becomes two characters.
            int value = byteChar & 0xFF;
            String hex = Integer.toHexString(value);
            if (hex.length() < 2) {
                stringBuilder.append(0);
            }
            stringBuilder.append(hex);
        }
        return stringBuilder.toString();
    }

    public static boolean isMimeSupported(String mimeType) {
        return true;
    }
}
