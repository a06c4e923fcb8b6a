// Stand-in for the Luban image compressor (top.zibin:Luban, not served). Files at or below ignoreBy KB
// are returned as they are; larger ones are decoded with a power-of-two sample size that brings the
// long side near 1280 px and written as JPEG at quality 60 into the target directory.
package top.zibin.luban;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Builder collects paths and settings, and then either get compresses them in order on the calling
 * thread or launch gives each path its own thread and posts onStart and then onSuccess or onError
 * to the main thread.
 */
public class Luban {

    private static final String DEFAULT_DISK_CACHE_DIR = "luban_disk_cache";

    public static Builder with(Context context) {
        return new Builder(context);
    }

    public static class Builder {
        private final Context context;
        private final List<String> paths = new ArrayList<>();
        private int ignoreBy = 100;
        private String targetDir;
        private OnCompressListener listener;

        Builder(Context context) {
            this.context = context;
        }

        public Builder load(String path) {
            paths.add(path);
            return this;
        }

        public Builder load(List<String> list) {
            paths.addAll(list);
            return this;
        }

        public Builder ignoreBy(int size) {
            ignoreBy = size;
            return this;
        }

        public Builder setTargetDir(String dir) {
            targetDir = dir;
            return this;
        }

        public Builder setCompressListener(OnCompressListener listener) {
            this.listener = listener;
            return this;
        }

        /** Compresses every path on a worker thread; the listener is called on the main thread. */
        public void launch() {
            final Handler main = new Handler(Looper.getMainLooper());
            for (final String path : new ArrayList<>(paths)) {
                new Thread(() -> {
                    main.post(() -> { if (listener != null) listener.onStart(); });
                    try {
                        final File result = compress(path);
                        main.post(() -> { if (listener != null) listener.onSuccess(result); });
                    } catch (final Throwable e) {
                        main.post(() -> { if (listener != null) listener.onError(e); });
                    }
                }).start();
            }
        }

        /** Compresses every path on the calling thread. */
        public List<File> get() throws IOException {
            List<File> results = new ArrayList<>();
            for (String path : paths) {
                results.add(compress(path));
            }
            return results;
        }

        /**
         * Luban also rotates a JPEG by its EXIF orientation before writing it; this stub writes
         * the pixels as decoded, so a rotated photo comes out unrotated.
         */
        private File compress(String path) throws IOException {
            File source = new File(path);
            if (source.length() <= (long) ignoreBy << 10) {
                return source;
            }
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(path, options);
            options.inSampleSize = sampleSize(options.outWidth, options.outHeight);
            options.inJustDecodeBounds = false;
            Bitmap bitmap = BitmapFactory.decodeFile(path, options);
            if (bitmap == null) {
                throw new IOException("cannot decode " + path);
            }
            File dir = targetDir != null ? new File(targetDir) : new File(cacheDir(), DEFAULT_DISK_CACHE_DIR);
            if (!dir.exists() && !dir.mkdirs()) {
                throw new IOException("cannot create " + dir);
            }
            File target = new File(dir, System.currentTimeMillis() + (int) (Math.random() * 1000) + ".jpg");
            try (FileOutputStream out = new FileOutputStream(target)) {
                bitmap.compress(Bitmap.CompressFormat.JPEG, 60, out);
            } finally {
                bitmap.recycle();
            }
            return target;
        }

        private File cacheDir() {
            File dir = context.getExternalCacheDir();
            return dir != null ? dir : context.getCacheDir();
        }

        /**
         * Luban first rounds an odd width or height up to even before choosing the sample size;
         * this stub uses the decoded bounds as they are.
         */
        private static int sampleSize(int width, int height) {
            int longSide = Math.max(width, height);
            int shortSide = Math.min(width, height);
            if (longSide <= 0) {
                return 1;
            }
            float scale = (float) shortSide / longSide;
            if (scale > 0.5625f) {
                if (longSide < 1664) return 1;
                if (longSide < 4990) return 2;
                if (longSide < 10240) return 4;
                return Math.max(1, longSide / 1280);
            }
            if (scale > 0.5f) {
                return Math.max(1, longSide / 1280);
            }
            return Math.max(1, (int) Math.ceil(longSide / (1280.0 / scale)));
        }
    }
}
