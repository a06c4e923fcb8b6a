/*
 * Runs one picture request at a time. execute stores the method, options and callback, then starts
 * either the camera app, which writes into a cache file shared through a FileProvider, or a
 * content chooser. onActivityResult, which the owner must call with the result, decodes the image,
 * shrinks it to fit the targets and compresses it once. It then returns Base64 text or a new
 * cache-file URI through the stored callback, with code 0 and "success", or -1 and "failure" with
 * a message.
 */
package egnc.moh.base.web.manager.camera;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.Base64;

import androidx.core.content.FileProvider;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;

import egnc.moh.base.web.manager.CallMethodManager;

/**
 * Takes a picture with the camera app or picks one from the gallery for a page, the way the
 * Cordova camera plugin does. Options: sourceType (1 camera, otherwise the library), quality
 * (0-100, default 50), destinationType (0 Base64 data, otherwise a file URI), encodingType
 * (0 JPEG, 1 PNG), targetWidth / targetHeight (fit inside, keeping the aspect ratio).
 */
public class CameraLauncher {

    private static final int CAMERA = 1;

    private static final int DATA_URL = 0;

    private static final int PNG = 1;

    private final Activity activity;

    private String method;

    private JSONObject options;

    private CallMethodManager.CallMethodResultCallback callback;

    /**
     * Where the camera app writes its output, read back in onActivityResult for
     * REQUEST_TAKE_PICTURE.
     */
    private File photoFile;

    public CameraLauncher(Activity activity) {
        this.activity = activity;
    }

    public void execute(String method, JSONObject options, CallMethodManager.CallMethodResultCallback callback) throws Exception {
        this.method = method;
        this.options = options == null ? new JSONObject() : options;
        this.callback = callback;
        // sourceType defaults to the camera when absent.
        if (this.options.optInt("sourceType", CAMERA) == CAMERA) {
            File dir = new File(activity.getCacheDir(), "share");
            dir.mkdirs();
            photoFile = new File(dir, "photo_" + System.currentTimeMillis() + ".jpg");
            // The authority is the package name plus .shareprovider and must match a FileProvider
            // that covers the cache share directory; otherwise getUriForFile throws, and the
            // exception goes to the caller of execute.
            Uri uri = FileProvider.getUriForFile(activity, activity.getPackageName() + ".shareprovider", photoFile);
            Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            intent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
            // Lets the camera app write to the URI for this request.
            intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);
            activity.startActivityForResult(intent, CallMethodManager.REQUEST_TAKE_PICTURE);
        } else {
            Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
            intent.setType("image/*");
            intent.addCategory(Intent.CATEGORY_OPENABLE);
            // Wrapped in a chooser, so the user picks the source app each time.
            activity.startActivityForResult(Intent.createChooser(intent, null), CallMethodManager.REQUEST_CHOOSE_IMAGE);
        }
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode != Activity.RESULT_OK) {
            // Any result that isn't OK, including backing out, is a failure; the message depends
            // on which request returned.
            callback.onCallMethodResult(method, requestCode == CallMethodManager.REQUEST_TAKE_PICTURE ? "Camera cancelled." : "No Image Selected", -1, "failure");
            return;
        }
        try {
            // Camera results are read from the file the camera app wrote; library results from the
            // picked content URI.
            Uri source = requestCode == CallMethodManager.REQUEST_TAKE_PICTURE ? Uri.fromFile(photoFile) : data.getData();
            Bitmap bitmap;
            try (InputStream in = activity.getContentResolver().openInputStream(source)) {
                bitmap = BitmapFactory.decodeStream(in);
            }
            // decodeStream gives null for data that isn't an image, such as an empty photo file
            // when the camera wrote nothing.
            if (bitmap == null) {
                callback.onCallMethodResult(method, "Unable to read the image", -1, "failure");
                return;
            }
            bitmap = scale(bitmap, options.optInt("targetWidth", -1), options.optInt("targetHeight", -1));
            boolean png = options.optInt("encodingType", 0) == PNG;
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            // quality only affects JPEG, where it defaults to 50; PNG compression ignores it.
            bitmap.compress(png ? Bitmap.CompressFormat.PNG : Bitmap.CompressFormat.JPEG, options.optInt("quality", 50), out);
            // destinationType defaults to 1, so a file URI is returned unless 0 is asked for. The
            // Base64 text has no data: prefix and no line breaks.
            if (options.optInt("destinationType", 1) == DATA_URL) {
                callback.onCallMethodResult(method, Base64.encodeToString(out.toByteArray(), Base64.NO_WRAP), 0, "success");
            } else {
                // The timestamp in the name keeps calls made at different times from overwriting
                // each other's results.
                File result = new File(activity.getCacheDir(), "picture_" + System.currentTimeMillis() + (png ? ".png" : ".jpg"));
                try (FileOutputStream fos = new FileOutputStream(result)) {
                    out.writeTo(fos);
                }
                callback.onCallMethodResult(method, Uri.fromFile(result).toString(), 0, "success");
            }
        } catch (Exception e) {
            callback.onCallMethodResult(method, e.getMessage(), -1, "failure");
        }
    }

    private static Bitmap scale(Bitmap bitmap, int targetWidth, int targetHeight) {
        // With no positive target, the original size is kept.
        if (targetWidth <= 0 && targetHeight <= 0) {
            return bitmap;
        }
        // A missing side gets an unlimited ratio, so only the other side limits the scale.
        float ratioW = targetWidth > 0 ? (float) targetWidth / bitmap.getWidth() : Float.MAX_VALUE;
        float ratioH = targetHeight > 0 ? (float) targetHeight / bitmap.getHeight() : Float.MAX_VALUE;
        float ratio = Math.min(ratioW, ratioH);
        // The image is never enlarged. For example, a 4000x3000 image with targetWidth 1000 gives
        // a ratio of 0.25 and becomes 1000x750, while targets larger than the image leave it
        // unchanged.
        if (ratio >= 1f) {
            return bitmap;
        }
        return Bitmap.createScaledBitmap(bitmap, Math.round(bitmap.getWidth() * ratio), Math.round(bitmap.getHeight() * ratio), true);
    }
}
