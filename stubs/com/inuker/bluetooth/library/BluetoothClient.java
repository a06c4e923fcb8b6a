// Stand-in for BluetoothKit (com.inuker.bluetooth:library is not served): the client the app calls,
// working against the simulated devices of BleSimulator instead of a radio. A search reports the
// registered devices at once and stops when its stages' time has passed (on the main looper);
// connect, notify and write answer according to the device's state.
package com.inuker.bluetooth.library;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.inuker.bluetooth.library.connect.listener.BleConnectStatusListener;
import com.inuker.bluetooth.library.connect.options.BleConnectOptions;
import com.inuker.bluetooth.library.connect.response.BleConnectResponse;
import com.inuker.bluetooth.library.connect.response.BleNotifyResponse;
import com.inuker.bluetooth.library.connect.response.BleUnnotifyResponse;
import com.inuker.bluetooth.library.connect.response.BleWriteResponse;
import com.inuker.bluetooth.library.model.BleGattProfile;
import com.inuker.bluetooth.library.search.SearchRequest;
import com.inuker.bluetooth.library.search.SearchResult;
import com.inuker.bluetooth.library.search.response.SearchResponse;

import java.util.UUID;

public class BluetoothClient {
    private Handler handler;
    private SearchResponse searching;
    private Runnable searchEnd;

    public BluetoothClient(Context context) {
    }

    public void search(SearchRequest request, final SearchResponse response) {
        stopSearch();
        if (handler == null) {
            handler = new Handler(Looper.getMainLooper());
        }
        searching = response;
        response.onSearchStarted();
        for (BleSimulator.Device device : BleSimulator.devices()) {
            response.onDeviceFounded(new SearchResult(device.name, device.mac, device.rssi));
        }
        searchEnd = () -> {
            searching = null;
            searchEnd = null;
            response.onSearchStopped();
        };
        handler.postDelayed(searchEnd, request.getDuration());
    }

    public void stopSearch() {
        if (searching == null) {
            return;
        }
        SearchResponse response = searching;
        handler.removeCallbacks(searchEnd);
        searching = null;
        searchEnd = null;
        response.onSearchCanceled();
    }

    public void connect(String mac, BleConnectOptions options, BleConnectResponse response) {
        BleSimulator.Device device = BleSimulator.getDevice(mac);
        if (device == null || !device.connectable) {
            response.onResponse(Constants.REQUEST_FAILED, null);
            return;
        }
        BleSimulator.setConnected(mac, true);
        response.onResponse(Constants.REQUEST_SUCCESS, new BleGattProfile(device.services));
    }

    public void disconnect(String mac) {
        BleSimulator.setConnected(mac, false);
    }

    public void registerConnectStatusListener(String mac, BleConnectStatusListener listener) {
        BleSimulator.addStatusListener(mac, listener);
    }

    public void unregisterConnectStatusListener(String mac, BleConnectStatusListener listener) {
        BleSimulator.removeStatusListener(mac, listener);
    }

    public void notify(String mac, UUID service, UUID character, BleNotifyResponse response) {
        boolean opened = BleSimulator.openNotify(mac, service, character, response);
        response.onResponse(opened ? Constants.REQUEST_SUCCESS : Constants.REQUEST_FAILED);
    }

    public void unnotify(String mac, UUID service, UUID character, BleUnnotifyResponse response) {
        boolean closed = BleSimulator.closeNotify(mac, service, character);
        response.onResponse(closed ? Constants.REQUEST_SUCCESS : Constants.REQUEST_FAILED);
    }

    public void write(String mac, UUID service, UUID character, byte[] value, BleWriteResponse response) {
        boolean written = BleSimulator.record(mac, service, character, value);
        response.onResponse(written ? Constants.REQUEST_SUCCESS : Constants.REQUEST_FAILED);
    }

    /** Drops the pending requests of a mac; here the open notify channels are its only requests. */
    public void clearRequest(String mac, int type) {
        BleSimulator.clearNotifies(mac);
    }

    /** No GATT cache is kept here. */
    public void refreshCache(String mac) {
    }

    public boolean isBleSupported() {
        return BleSimulator.bleSupported;
    }

    public boolean isBluetoothOpened() {
        return BleSimulator.bluetoothOpened;
    }
}
