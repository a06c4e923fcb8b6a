// Stand-in for BluetoothKit (com.inuker.bluetooth:library is not served): unnotify result.
package com.inuker.bluetooth.library.connect.response;

public interface BleUnnotifyResponse {
    void onResponse(int code);
}
