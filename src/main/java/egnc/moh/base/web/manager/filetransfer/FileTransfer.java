/*
 * Runs HTTP uploads and downloads for a page on one shared OkHttp client and answers through the
 * caller's callback when each request finishes. execute dispatches on the action. upload and
 * download first resolve their local path with toFile, which rejects anything outside the app
 * cache, then build a request and pass it to enqueue together with a Result that turns a
 * successful response into the answer. enqueue registers the Call in calls under the page's id so
 * that abort can cancel it, and removes it again when the call completes. Non-2xx responses and
 * I/O errors are answered through error with the status and the body or message.
 */
package egnc.moh.base.web.manager.filetransfer;

import android.net.Uri;

import com.blankj.utilcode.util.Utils;

import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import egnc.moh.base.web.manager.AbstractManager;
import egnc.moh.base.web.manager.CallMethodManager;
import egnc.moh.base.web.manager.capture.FileHelper;
import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Headers;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okio.BufferedSink;
import okio.Okio;

/**
 * Uploads and downloads files for a page, the way the Cordova file-transfer plugin does.
 * upload: options filePath, server, fileKey (default "file"), fileName, mimeType, params,
 * headers, id; answers {action, id, responseCode, response, bytesSent}. download: options source,
 * target (a path or file URI), headers, id; answers {action, id, fullPath}. abort: options id.
 * Both paths must lie in the app's cache folder.
 * A failure answers {action, id, source, target, http_status, body}.
 */
public class FileTransfer extends AbstractManager {

    /**
     * One client serves every transfer; enqueued calls complete on its background threads, so the
     * callbacks below run there and not on the caller's thread.
     */
    private final OkHttpClient client = new OkHttpClient();

    /**
     * Calls in flight, keyed by the page's id. The map is concurrent because OkHttp threads remove
     * entries while execute adds and removes them from the caller's thread; putting a repeated id
     * replaces the earlier entry.
     */
    private final Map<String, Call> calls = new ConcurrentHashMap<>();

    public FileTransfer() {
        bridgeType = "file_transfer";
    }

    @Override
    public void execute(String bridgeType, String args, CallMethodManager.CallMethodResultCallback callback) {
        try {
            JSONObject obj = getJSONObjectWithAction(bridgeType, args);
            JSONObject options = obj.optJSONObject("options");
            if (options == null) {
                options = new JSONObject();
            }
            String action = obj.optString("action");
            // A missing id reads as an empty string, which is still used as the map key.
            String id = options.optString("id");
            switch (action) {
                case "upload":
                    upload(action, id, options, callback);
                    break;
                case "download":
                    download(action, id, options, callback);
                    break;
                case "abort": {
                    // abort answers success whether or not a call was found; a cancelled call then
                    // reports through onFailure in enqueue.
                    Call call = calls.remove(id);
                    if (call != null) {
                        call.cancel();
                    }
                    Map<String, Object> data = getReturnValue(action);
                    data.put("id", id);
                    callback.onCallMethodResult(bridgeType, data, 0, "success");
                    break;
                }
                default:
                    callback.onCallMethodResult(bridgeType, null, -1, "failure");
                    break;
            }
        } catch (Exception e) {
            callback.onCallMethodResult(bridgeType, e.getMessage(), -1, "failure");
        }
    }

    /** Pages reach only the app's cache folder, where the media bridges leave their files. */
    private static File toFile(String pathOrUri) throws IOException {
        Uri uri = Uri.parse(pathOrUri);
        // A file URI gives its path, and any other string is taken as a plain path.
        // getCanonicalFile resolves dot segments and symbolic links first, so cache/../files/x
        // resolves outside the cache and is rejected.
        File file = new File("file".equals(uri.getScheme()) ? uri.getPath() : pathOrUri).getCanonicalFile();
        // The trailing separator stops a sibling folder whose name merely starts with the cache
        // folder's name from passing, and it also rejects the cache folder itself.
        if (!file.getPath().startsWith(Utils.getApp().getCacheDir().getCanonicalPath() + File.separator)) {
            throw new IOException("Not in the app's cache folder: " + pathOrUri);
        }
        return file;
    }

    /**
     * Copies each key of the JSON object as a header with its value as a string, and null gives no
     * headers; Headers.Builder.add throws on an invalid name or value, which execute answers as
     * failure.
     */
    private static Headers headers(JSONObject json) {
        Headers.Builder builder = new Headers.Builder();
        if (json != null) {
            for (Iterator<String> it = json.keys(); it.hasNext(); ) {
                String key = it.next();
                builder.add(key, json.optString(key));
            }
        }
        return builder.build();
    }

    private void upload(String action, String id, JSONObject options, CallMethodManager.CallMethodResultCallback callback) throws IOException {
        // The path is checked before anything is built, so a rejected path fails without any
        // request being sent.
        File file = toFile(options.optString("filePath"));
        // fileName defaults to the file's own name, and mimeType defaults to a type guessed from
        // the extension when the key is absent.
        String fileName = options.optString("fileName", file.getName());
        String mimeType = options.optString("mimeType", FileHelper.getMimeTypeForExtension(file.getName()));
        // Form fields from params are added first, then the file part under fileKey, which
        // defaults to file.
        MultipartBody.Builder body = new MultipartBody.Builder().setType(MultipartBody.FORM);
        JSONObject params = options.optJSONObject("params");
        if (params != null) {
            for (Iterator<String> it = params.keys(); it.hasNext(); ) {
                String key = it.next();
                body.addFormDataPart(key, params.optString(key));
            }
        }
        // A null mimeType leaves the file part without a Content-Type.
        body.addFormDataPart(options.optString("fileKey", "file"), fileName,
                RequestBody.create(file, mimeType == null ? null : MediaType.parse(mimeType)));
        // An unparsable server URL makes Request.Builder.url throw, which execute answers as
        // failure.
        Request request = new Request.Builder().url(options.optString("server"))
                .headers(headers(options.optJSONObject("headers"))).post(body.build()).build();
        // In error answers, the file path is reported as source and the server as target.
        enqueue(id, request, callback, new Result() {
            @Override
            public void onResponse(Response response) throws IOException {
                Map<String, Object> data = getReturnValue(action);
                data.put("id", id);
                data.put("responseCode", response.code());
                data.put("response", response.body() == null ? "" : response.body().string());
                // bytesSent is the file's length, not a count taken during the transfer.
                data.put("bytesSent", file.length());
                callback.onCallMethodResult(bridgeType, data, 0, "success");
            }
        }, action, options.optString("filePath"), options.optString("server"));
    }

    private void download(String action, String id, JSONObject options, CallMethodManager.CallMethodResultCallback callback) throws IOException {
        // The target is checked up front, but it is written only once a successful response
        // arrives.
        File target = toFile(options.optString("target"));
        Request request = new Request.Builder().url(options.optString("source"))
                .headers(headers(options.optJSONObject("headers"))).get().build();
        enqueue(id, request, callback, new Result() {
            @Override
            public void onResponse(Response response) throws IOException {
                File parent = target.getParentFile();
                if (parent != null) {
                    parent.mkdirs();
                }
                // The body is streamed into the target, replacing any earlier content; closing the
                // sink flushes it.
                try (BufferedSink sink = Okio.buffer(Okio.sink(target))) {
                    sink.writeAll(response.body().source());
                }
                Map<String, Object> data = getReturnValue(action);
                data.put("id", id);
                data.put("fullPath", target.getAbsolutePath());
                callback.onCallMethodResult(bridgeType, data, 0, "success");
            }
        }, action, options.optString("source"), options.optString("target"));
    }

    /**
     * Success step that enqueue runs after a 2xx response; an IOException it throws is answered as
     * failure with the response code.
     */
    private interface Result {
        void onResponse(Response response) throws IOException;
    }

    /**
     * The call is put in calls before it is enqueued, so an abort that arrives right after execute
     * can find it.
     */
    private void enqueue(String id, Request request, CallMethodManager.CallMethodResultCallback callback, Result result,
                         String action, String source, String target) {
        Call call = client.newCall(request);
        calls.put(id, call);
        call.enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                // Network errors, timeouts and cancellations arrive here and are reported with
                // http_status 0.
                calls.remove(id);
                callback.onCallMethodResult(bridgeType, error(action, id, source, target, 0, e.getMessage()), -1, "failure");
            }

            @Override
            public void onResponse(Call call, Response response) {
                // The entry is removed first, so a later abort with this id finds nothing.
                calls.remove(id);
                // try-with-resources closes the response and its body after the Result has used
                // it.
                try (Response r = response) {
                    // isSuccessful covers codes 200 to 299; any other code answers failure with
                    // the body text.
                    if (!r.isSuccessful()) {
                        callback.onCallMethodResult(bridgeType, error(action, id, source, target, r.code(), r.body() == null ? "" : r.body().string()), -1, "failure");
                        return;
                    }
                    result.onResponse(r);
                } catch (IOException e) {
                    callback.onCallMethodResult(bridgeType, error(action, id, source, target, response.code(), e.getMessage()), -1, "failure");
                }
            }
        });
    }

    private Map<String, Object> error(String action, String id, String source, String target, int status, String body) {
        Map<String, Object> data = getReturnValue(action);
        data.put("id", id);
        data.put("source", source);
        data.put("target", target);
        data.put("http_status", status);
        data.put("body", body);
        return data;
    }
}
