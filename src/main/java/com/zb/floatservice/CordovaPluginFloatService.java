/*
 * Bridges Cordova JavaScript calls to FloatService. execute matches the action name and reads any
 * argument from the JSON array. Each reminder action then sends an Intent through startService
 * carrying a start or stop flag, and optionally a volume. Results go back through the
 * CallbackContext; an unmatched action returns false, which Cordova reports to JavaScript as an
 * invalid action.
 */
package com.zb.floatservice;

import android.app.Activity;
import android.content.Intent;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONArray;
import org.json.JSONException;

public class CordovaPluginFloatService extends CordovaPlugin {

    @Override
    public boolean execute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException {
        if (action.equals("coolMethod")) {
            // getString and getInt throw JSONException when index 0 is missing or of the wrong
            // type, and it propagates out of execute instead of reaching the callback.
            String message = args.getString(0);
            this.coolMethod(message, callbackContext);
            return true;
        }else if(action.equals("openRemind")){
            this.openRemind(callbackContext);
            return true;
        }else if(action.equals("openRemindWithVolume")){
            int volume=args.getInt(0);
            this.openRemindWithVolume(volume,callbackContext);
            return true;
        }else if(action.equals("closeRemind")){
            this.closeRemind(callbackContext);
            return true;
        }

       return false;
    }

    /**
     * Echoes the argument back, failing on null or empty.
     */
    private void coolMethod(String message, CallbackContext callbackContext) {
        if (message != null && message.length() > 0) {
            callbackContext.success(message);
        } else {
            callbackContext.error("Expected one non-empty string argument.");
        }
    }


    /**
     * 拉取服务
     **/
    private void openRemind(CallbackContext callbackContext){
        try {
            CordovaInterface cordovaInterface = cordova;
            Activity ctx = cordovaInterface.getActivity();

            Intent intent = new Intent(ctx, FloatService.class);
            // No volume extra is sent, so the service falls back to its default, half the music
            // stream's range.
            intent.putExtra(FloatService.INTENT_FLAG, FloatService.INTENT_FLAG_START);
            // success is sent once the request is handed to startService, which returns before the
            // service handles it, so it does not confirm that sound or vibration began.
            ctx.startService(intent);

            callbackContext.success("openRemind success");
        }catch (Exception e){
            callbackContext.error("openRemind fail");
            e.printStackTrace();
        }

    }

    private void openRemindWithVolume(int volume,CallbackContext callbackContext){
        try {
            CordovaInterface cordovaInterface = cordova;
            Activity ctx = cordovaInterface.getActivity();

            Intent intent = new Intent(ctx, FloatService.class);
            intent.putExtra(FloatService.INTENT_FLAG, FloatService.INTENT_FLAG_START);
            intent.putExtra(FloatService.INTENT_VOLUME,volume);
            ctx.startService(intent);

            callbackContext.success("openRemind success");
        }catch (Exception e){
            callbackContext.error("openRemind fail");
            e.printStackTrace();
        }

    }

    private void closeRemind(CallbackContext callbackContext){
        try {
            CordovaInterface cordovaInterface = cordova;
            Activity ctx = cordovaInterface.getActivity();

            Intent intent = new Intent(ctx, FloatService.class);
            intent.putExtra(FloatService.INTENT_FLAG, FloatService.INTENT_FLAG_STOP);
            // Stopping is also sent as a start command; the service stays running and only its
            // sound and vibration are halted.
            ctx.startService(intent);

            callbackContext.success("closeRemind success");
        }catch (Exception e){
            callbackContext.error("closeRemind fail");
            e.printStackTrace();
        }

    }
}
