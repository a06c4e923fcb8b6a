package com.welvolor.ble.bluetooth;

/**
 * Told once when the adapter has been switched on (true) or off (false).
 */
public interface IBleStateListener {
    void onChange(boolean available);
}
