/*
 * Starts the device's sound recorder, camera or video recorder for a page request and answers when
 * the result returns, or reports the dimensions, bitrate and duration of an existing file. execute
 * reads the action and options, builds an intent and passes it to start. start stores the action
 * and callback in fields before launching the activity, and onActivityResult later reads them, so
 * a second start before the first result replaces what the first stored. For images the output
 * file is chosen up front and kept in imageFile, and the answer is built from that file. mediaFile
 * and formatData read file facts either from the file system or through the content resolver,
 * depending on the URI scheme.
 */
package egnc.moh.base.web.manager.capture;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.provider.MediaStore;
import android.provider.OpenableColumns;

import androidx.core.content.FileProvider;

import com.blankj.utilcode.util.ActivityUtils;

import org.json.JSONObject;

import java.io.File;
import java.util.Map;

import egnc.moh.base.web.manager.AbstractManager;
import egnc.moh.base.web.manager.CallMethodManager;

/**
 * Records audio, an image or a video with the device's apps for a page, the way the Cordova
 * media-capture plugin does. Actions: captureAudio, captureImage, captureVideo (options.duration in
 * seconds for video), getFormatData (options.filePath, options.mimeType). A capture answers
 * {action, files: [{name, fullPath, type, lastModifiedDate, size}]}.
 */
public class Capture extends AbstractManager {

    /**
     * Callback of the capture awaiting its result, set by start and read by onActivityResult;
     * while it is still null, results are ignored.
     */
    private CallMethodManager.CallMethodResultCallback callback;

    /**
     * Action name echoed in the capture answer; it is kept in a field because onActivityResult
     * receives only the request code, result code and intent.
     */
    private String action;

    /**
     * Target file of the most recent captureImage; onActivityResult builds the image URI from it.
     */
    private File imageFile;

    public Capture() {
        bridgeType = "media_capture";
    }

    @Override
    public void execute(String bridgeType, String args, CallMethodManager.CallMethodResultCallback callback) {
        try {
            JSONObject obj = getJSONObjectWithAction(bridgeType, args);
            JSONObject options = obj.optJSONObject("options");
            // Missing options become an empty object, so the has and opt calls below read defaults
            // instead of failing.
            if (options == null) {
                options = new JSONObject();
            }
            String action = obj.optString("action");
            // The top activity launches the capture intent and supplies the cache folder and
            // package name; with no activity the call fails at once.
            Activity activity = ActivityUtils.getTopActivity();
            if (activity == null) {
                callback.onCallMethodResult(bridgeType, null, -1, "failure");
                return;
            }
            switch (action) {
                case "captureAudio":
                    start(activity, action, callback, new Intent(MediaStore.Audio.Media.RECORD_SOUND_ACTION), CallMethodManager.REQUEST_CAPTURE_AUDIO);
                    break;
                case "captureImage": {
                    // Photos go to a share subfolder of the cache, created if absent, and each
                    // file name carries the current time in milliseconds.
                    File dir = new File(activity.getCacheDir(), "share");
                    dir.mkdirs();
                    imageFile = new File(dir, "capture_" + System.currentTimeMillis() + ".jpg");
                    Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                    // The camera app writes to a FileProvider URI whose authority is the package
                    // name plus .shareprovider; the two grant flags let it write to that URI and
                    // read it.
                    intent.putExtra(MediaStore.EXTRA_OUTPUT, FileProvider.getUriForFile(activity, activity.getPackageName() + ".shareprovider", imageFile));
                    intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    start(activity, action, callback, intent, CallMethodManager.REQUEST_CAPTURE_IMAGE);
                    break;
                }
                case "captureVideo": {
                    Intent intent = new Intent(MediaStore.ACTION_VIDEO_CAPTURE);
                    // A duration limit in seconds is sent only when the page gives one; otherwise
                    // no limit extra is added.
                    if (options.has("duration")) {
                        intent.putExtra(MediaStore.EXTRA_DURATION_LIMIT, options.optInt("duration"));
                    }
                    start(activity, action, callback, intent, CallMethodManager.REQUEST_CAPTURE_VIDEO);
                    break;
                }
                case "getFormatData":
                    // getFormatData answers straight away without starting an activity; a missing
                    // filePath or mimeType reads as an empty string.
                    callback.onCallMethodResult(bridgeType, formatData(action, options.optString("filePath"), options.optString("mimeType")), 0, "success");
                    break;
                default:
                    callback.onCallMethodResult(bridgeType, null, -1, "failure");
                    break;
            }
        } catch (Exception e) {
            // Any exception thrown while building or launching the intent is answered as failure
            // with its message.
            callback.onCallMethodResult(bridgeType, e.getMessage(), -1, "failure");
        }
    }

    /**
     * Saves the action and callback before launching so that onActivityResult can answer; the
     * request code tells image captures apart from the others.
     */
    private void start(Activity activity, String action, CallMethodManager.CallMethodResultCallback callback, Intent intent, int requestCode) {
        this.action = action;
        this.callback = callback;
        activity.startActivityForResult(intent, requestCode);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // No capture has started on this instance, so there is no callback to answer.
        if (callback == null) {
            return;
        }
        // Any result other than RESULT_OK, including the user backing out, answers failure with
        // the text Canceled.
        if (resultCode != Activity.RESULT_OK) {
            callback.onCallMethodResult(bridgeType, "Canceled.", -1, "failure");
            return;
        }
        try {
            // Image captures are read from the file passed as EXTRA_OUTPUT; audio and video use
            // the URI that the recorder returns in the intent.
            Uri uri = requestCode == CallMethodManager.REQUEST_CAPTURE_IMAGE ? Uri.fromFile(imageFile) : intent.getData();
            Map<String, Object> data = getReturnValue(action);
            // files always holds exactly one entry, in the array form of the capture answer.
            data.put("files", java.util.Collections.singletonList(mediaFile(uri)));
            callback.onCallMethodResult(bridgeType, data, 0, "success");
        } catch (Exception e) {
            callback.onCallMethodResult(bridgeType, e.getMessage(), -1, "failure");
        }
    }

    /**
     * For a file URI, size and modification time come from the file system. For any other scheme,
     * the resolver's DISPLAY_NAME and SIZE columns replace the last path segment and 0, and
     * lastModifiedDate is the current time. For example, a content URI ending in 42 whose query
     * returns no row keeps the name 42 and the size 0.
     */
    private Map<String, Object> mediaFile(Uri uri) {
        Activity activity = ActivityUtils.getTopActivity();
        Map<String, Object> file = new java.util.HashMap<>();
        String name = uri.getLastPathSegment();
        long size = 0;
        if ("file".equals(uri.getScheme())) {
            File f = new File(uri.getPath());
            size = f.length();
            file.put("lastModifiedDate", f.lastModified());
        } else {
            // try-with-resources closes the cursor; getColumnIndexOrThrow throws when a column is
            // missing, and onActivityResult answers that as failure.
            try (Cursor cursor = activity.getContentResolver().query(uri, null, null, null, null)) {
                if (cursor != null && cursor.moveToFirst()) {
                    name = cursor.getString(cursor.getColumnIndexOrThrow(OpenableColumns.DISPLAY_NAME));
                    size = cursor.getLong(cursor.getColumnIndexOrThrow(OpenableColumns.SIZE));
                }
            }
            file.put("lastModifiedDate", System.currentTimeMillis());
        }
        file.put("name", name);
        file.put("fullPath", uri.toString());
        file.put("type", FileHelper.getMimeType(uri, activity));
        file.put("size", size);
        return file;
    }

    /**
     * {action, height, width, bitrate, duration (s), codecs} of an audio, image or video file.
     */
    private Map<String, Object> formatData(String action, String filePath, String mimeType) throws Exception {
        // Fields not filled below keep the zero or empty defaults set before the type checks.
        Map<String, Object> data = getReturnValue(action);
        Uri uri = Uri.parse(filePath);
        String path = uri.getScheme() == null ? filePath : uri.getPath();
        boolean content = "content".equals(uri.getScheme());
        Activity activity = ActivityUtils.getTopActivity();
        // A non-empty mimeType wins. Otherwise content URIs are asked through the resolver, and
        // other paths go by their extension.
        String type = mimeType == null || mimeType.isEmpty() ? (content ? FileHelper.getMimeType(uri, activity) : FileHelper.getMimeTypeForExtension(path)) : mimeType;
        data.put("height", 0);
        data.put("width", 0);
        data.put("bitrate", 0);
        data.put("duration", 0);
        data.put("codecs", "");
        // A null type, or one that is neither image nor audio or video, returns the defaults
        // unchanged.
        if (type != null && type.startsWith("image/")) {
            android.graphics.BitmapFactory.Options opts = new android.graphics.BitmapFactory.Options();
            // inJustDecodeBounds reads only the header to fill outWidth and outHeight without
            // decoding pixels; if decoding fails, both are -1.
            opts.inJustDecodeBounds = true;
            if (content) {
                try (java.io.InputStream in = activity.getContentResolver().openInputStream(uri)) {
                    android.graphics.BitmapFactory.decodeStream(in, null, opts);
                }
            } else {
                android.graphics.BitmapFactory.decodeFile(path, opts);
            }
            data.put("height", opts.outHeight);
            data.put("width", opts.outWidth);
        } else if (type != null && (type.startsWith("video/") || type.startsWith("audio/"))) {
            MediaMetadataRetriever retriever = new MediaMetadataRetriever();
            try {
                if (content) {
                    retriever.setDataSource(activity, uri);
                } else {
                    retriever.setDataSource(path);
                }
                // Duration metadata is in milliseconds, and integer division gives whole seconds;
                // for example, 61500 gives 61.
                data.put("duration", parse(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)) / 1000);
                data.put("bitrate", parse(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_BITRATE)));
                // Audio files keep height and width at 0.
                if (type.startsWith("video/")) {
                    data.put("height", parse(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT)));
                    data.put("width", parse(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH)));
                }
            } finally {
                // Releasing in finally frees the retriever even when setDataSource throws.
                retriever.release();
            }
        }
        return data;
    }

    /**
     * Missing or non-numeric metadata counts as 0, so one absent field cannot fail the whole call.
     */
    private static long parse(String value) {
        try {
            return value == null ? 0 : Long.parseLong(value);
        } catch (NumberFormatException e) {
            return 0;
        }
    }
}
