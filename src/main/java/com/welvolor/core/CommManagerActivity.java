/*
 * Receives commands from the Cordova bridge as local broadcasts and answers with local broadcasts.
 * A receiver is registered in onCreate and unregistered in onDestroy. It listens on the
 * "from_cordova_commands" action and reads the "command" and "callbackId" extras. Toast commands
 * go to controlToastByCommand, which subclasses override, and "hide" closes the activity. Replies
 * go out on the "result_callback" action with the message, a code and the same callback id, so the
 * bridge can match each reply to its request.
 */
package com.welvolor.core;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.util.Log;

import androidx.appcompat.app.AppCompatActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

/**
 * 與 Cordova 橋接以本地廣播通信的基礎類
 */

public class CommManagerActivity extends AppCompatActivity {
    private final static String TAG = CommManagerActivity.class.getSimpleName();

    /**
     * Sent through LocalBroadcastManager, so only receivers in this app process that are
     * registered for "result_callback" get it. The callbackId should be the one that came with the
     * command.
     */
    protected void sendResultToBridge(String msg,int code,String callbackId) {
        Intent intent = new Intent("result_callback");
        intent.putExtra("message", msg);
        intent.putExtra("code",code);
        intent.putExtra("callbackId",callbackId);

        LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(intent);
    }

    /**
     * Empty here. The receiver passes type 1 for show and 2 for close, and subclasses supply the
     * behaviour and any reply.
     */
    protected void controlToastByCommand(String toast, int type, String callbackId) {
    }

    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Bundle bundle = intent.getExtras();
            String msg = bundle.getString("command", null);
            String callbackId = bundle.getString("callbackId");
            Log.d(TAG, "received a command from Cordova bridge:"+(msg==null?"null":msg));

            if (msg!=null) {
                // Commands other than the three listed cases are only logged and get no reply.
                switch (msg) {
                    case "closeToast":
                        controlToastByCommand(msg, 2, callbackId);
                        break;
                    case "showToast":
                        controlToastByCommand(msg, 1, callbackId);
                        break;
                    case "hide":
                        // finish() only schedules the close, so the reply below is still sent. The
                        // receiver stays registered until onDestroy runs.
                        finish();
                        sendResultToBridge(msg, 1, callbackId);
                        break;
                    default:
                        Log.d(TAG, String.format("received a command:{%s},but do nothing", msg));
                        break;
                }
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d(TAG, "register subscriber");
        IntentFilter intentFilter = new IntentFilter("from_cordova_commands");
        LocalBroadcastManager.getInstance(getApplication()).registerReceiver(receiver, intentFilter);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        Log.d(TAG, "unregister subscriber");
        LocalBroadcastManager.getInstance(getApplication()).unregisterReceiver(receiver);
    }
}
