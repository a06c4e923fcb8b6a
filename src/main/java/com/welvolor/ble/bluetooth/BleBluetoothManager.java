/*
 * Looks up the BluetoothAdapter from the system BluetoothManager on every call, so each answer
 * reflects the adapter as it is now. When there is no Bluetooth service or adapter, the device
 * reads as unsupported and disabled. In that case enable and disable do nothing.
 */
package com.welvolor.ble.bluetooth;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

/**
 * Adapter switch and state. The outcome of enable/disable comes back through the
 * ACTION_STATE_CHANGED broadcast.
 */
@SuppressLint("MissingPermission")
public class BleBluetoothManager {
    private static final BleBluetoothManager INSTANCE = new BleBluetoothManager();

    public static BleBluetoothManager getInstance() {
        return INSTANCE;
    }

    private BluetoothAdapter adapter(Context context) {
        BluetoothManager manager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
        return manager != null ? manager.getAdapter() : null;
    }

    public boolean isBluetoothSupported(Context context) {
        // Both are needed: an adapter must exist and the package manager must report the BLE
        // feature.
        return adapter(context) != null
                && context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE);
    }

    public boolean isBluetoothEnabled(Context context) {
        BluetoothAdapter adapter = adapter(context);
        return adapter != null && adapter.isEnabled();
    }

    /** Where the app may not switch the adapter itself, asks the user to. */
    public void enableBluetooth(Context context) {
        BluetoothAdapter adapter = adapter(context);
        // adapter.enable() returns false when the app cannot switch the adapter on. In that case
        // the system dialog asks the user to do it instead.
        if (adapter != null && !adapter.enable()) {
            Intent intent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
            // FLAG_ACTIVITY_NEW_TASK lets the request start from a context that is not an
            // Activity, such as the application context.
            context.startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        }
    }

    public void disableBluetooth(Context context) {
        BluetoothAdapter adapter = adapter(context);
        if (adapter != null) {
            // The boolean result is not read; the caller learns the new state from the broadcast.
            adapter.disable();
        }
    }
}
