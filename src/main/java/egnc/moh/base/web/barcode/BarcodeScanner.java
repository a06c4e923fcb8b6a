/*
 * Serves two web-bridge actions, "encode" and "scan", and reports every outcome through the
 * CallbackContext instead of the return value. Encode starts EncodeActivity with a type and data
 * and reports success at once. Scan first asks for the camera permission. It then starts
 * BarcodeScanningActivity for a result, using the callback's id code as the request code.
 * handleResult matches that code and turns the activity's result into a map of text, format and
 * cancelled.
 */
package egnc.moh.base.web.barcode;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.util.Log;

import com.blankj.utilcode.util.PermissionUtils;
import com.blankj.utilcode.util.ThreadUtils;
import com.google.zxing.client.android.encode.EncodeActivity;

import egnc.moh.base.web.executor.ActionExecutor;
import egnc.moh.base.web.executor.CallbackContext;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 *this class handled the barcode scanning plugin with in the cordova interface
 *
 */
public class BarcodeScanner extends ActionExecutor {

    private static final String LOG_TAG = "BarcodeScanner";

    private static final String SCAN = "scan";
    private static final String ENCODE = "encode";

    private static final String CANCELLED = "cancelled";
    private static final String FORMAT = "format";
    private static final String TEXT = "text";
    private static final String DATA = "data";
    private static final String TYPE = "type";
    private static final String PROMPT = "prompt";

    private static final String TEXT_TYPE = "TEXT_TYPE";

    public BarcodeScanner(Activity that, String action, JSONObject obj, CallbackContext callBack) {
        super(that,action,obj,callBack);
    }

    /**
     * Executes the request.
     *
     * @param action          The action to execute.
     * @param obj         JSON object of arguments for the plugin.
     * @param callBack The callbackContext used when calling back into Cordova.
     * @return Always true.
     * @throws Exception
     */
    @Override
    public boolean execute(
            Activity that,
            String action,
            JSONObject obj,
            CallbackContext callBack) throws Exception {
        if (action.equals(ENCODE)) {
            if (obj != null) {
                // With a null fallback, an absent key gives null here, which the checks below rely
                // on.
                String type = obj.optString(TYPE, null);
                String data = obj.optString(DATA, null);
                // A missing type falls back to TEXT_TYPE; a missing data value ends the call with
                // an error.
                if (type == null) {
                    type = TEXT_TYPE;
                }
                if (data == null){
                    callBack.error("User did not specify data to encode");
                    return true;
                }
                encode(that,type, data);
                // Success is sent with an empty map as soon as the encoder is launched; nothing
                // from the encoder is passed back.
                callBack.success(new HashMap());
            } else {
                callBack.error("User did not specify data to encode");
            }
        } else if (action.equals(SCAN)) {
            // Scanning starts only after CAMERA is granted; a denial sends an error and no
            // activity is launched.
            PermissionUtils.permission(Manifest.permission.CAMERA).callback(new PermissionUtils.SimpleCallback() {
                @Override
                public void onGranted() {
                    scan(that,action, obj, callBack);
                }

                @Override
                public void onDenied() {
                    callBack.error("Permission denied");
                }
            }).request();
        } else {
            callBack.error("action not implementation");
        }
        // Returns true for every action, including unknown ones, because outcomes are reported
        // through the callback.
        return true;
    }

    /**
     * Starts an intent to scan and decode a barcode.
     *
     * @param callBack The callbackContext used when calling back into Cordova.
     * @param obj         JSON object of arguments for the plugin.
     *
     *             prompt - the prompt message
     */
    public void scan(Activity that,String action,JSONObject obj,CallbackContext callBack) {
        // Builds and starts the scan intent on a CPU-pool thread rather than the calling thread.
        ThreadUtils.getCpuPool().execute(new Runnable() {
            @Override
            public void run() {
                Intent intentScan = new Intent(that.getBaseContext(),BarcodeScanningActivity.class);
                intentScan.addCategory(Intent.CATEGORY_DEFAULT);

                if (obj != null) {
                    JSONArray names = obj.names();
                    // Copies each top-level Integer or String argument into an intent extra under
                    // the same key and skips every other type. For example,
                    // {"prompt":"Scan","n":2} yields extras "prompt" and "n", plus PROMPT_MESSAGE.
                    // A JSONException is logged, and the loop goes on to the next key.
                    for (int i = 0; names != null && i < names.length(); i++) {
                        try {
                            String key = names.getString(i);
                            Object value = obj.get(key);
                            if (value instanceof Integer) {
                                intentScan.putExtra(key, (Integer) value);
                            } else if (value instanceof String) {
                                intentScan.putExtra(key, (String) value);
                            }
                        } catch (JSONException e) {
                            Log.i("CordovaLog", e.getLocalizedMessage());
                        }
                        // Runs on each pass of the loop, setting the same extra again, so an
                        // object with no keys gets no PROMPT_MESSAGE.
                        if (obj.has(PROMPT)) {
                            intentScan.putExtra("PROMPT_MESSAGE", obj.optString(PROMPT));
                        }

                    }
                }
                // Restricting the intent to this app's package keeps it from resolving to another
                // app's activity.
                intentScan.setPackage(that.getApplicationContext().getPackageName());
                // The callback's id code doubles as the request code, which handleResult compares
                // to find its own result.
                that.startActivityForResult(intentScan, getCallBack().getIdCode());
            }
        });
    }

    @Override
    public void handleResult(int requestCode,int resultCode, Intent intent) {
        /*
         * Handle the result from the Barcode Scanner.
         */
        if (requestCode == getCallBack().getIdCode()) {
            CallbackContext callback = getCallBack();
            if (resultCode == Activity.RESULT_OK) {
                Map json = new HashMap();

                json.put(TEXT, intent.getStringExtra("SCAN_RESULT"));
                // The format is read as an int and is -1 when absent, whereas the cancel branch
                // puts an empty string under the same key.
                json.put(FORMAT, intent.getIntExtra("SCAN_RESULT_FORMAT",-1));
                json.put(CANCELLED, false);
                callback.success(json);

            } else if (resultCode == Activity.RESULT_CANCELED) {
                Map json = new HashMap();

                try {
                    json.put(TEXT, "");
                    json.put(FORMAT, "");
                    json.put(CANCELLED, true);
                } catch (Exception e) {
                    Log.d(LOG_TAG, "This should never happen");
                }
                // A cancel is reported through success, with cancelled set to true, rather than as
                // an error.
                callback.success(json);
            } else {
                // Any result code other than OK or CANCELED becomes an error.
                callback.error("Unexpected error");
            }
        }
    }

    /**
     * Starts the encoder without asking for a result, so no outcome from it reaches handleResult.
     */
    public void encode(Activity that,String type, String data) {
        Intent intentEncode = new Intent(that.getBaseContext(),EncodeActivity.class);
        intentEncode.setAction("com.google.zxing.client.android.ENCODE");
        intentEncode.putExtra("ENCODE_TYPE", type);
        intentEncode.putExtra("ENCODE_DATA", data);

        intentEncode.setPackage(that.getApplicationContext().getPackageName());
        that.startActivity(intentEncode);
    }

}
