package com.welvolor.ble.bluetooth;

import android.bluetooth.BluetoothDevice;

import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

/**
 * One queued GATT request: its type, the Flutter call it came from, where its answer goes, and the
 * device it runs on once it has started.
 */
class Operation {
    final String type;
    final MethodCall call;
    final MethodChannel.Result pluginCallback;
    BluetoothDevice device;

    Operation(String type, MethodCall call, MethodChannel.Result pluginCallback) {
        this.type = type;
        this.call = call;
        this.pluginCallback = pluginCallback;
    }
}
