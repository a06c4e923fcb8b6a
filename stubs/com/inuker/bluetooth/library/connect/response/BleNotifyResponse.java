// Stand-in for BluetoothKit (com.inuker.bluetooth:library is not served): onResponse tells whether the
// notify channel opened, onNotify carries each packet the device sends on it.
package com.inuker.bluetooth.library.connect.response;

import java.util.UUID;

public interface BleNotifyResponse {
    void onNotify(UUID service, UUID character, byte[] value);

    void onResponse(int code);
}
