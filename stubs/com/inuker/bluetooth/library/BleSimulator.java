// Stand-in for BluetoothKit (com.inuker.bluetooth:library is not served): the simulated air that
// BluetoothClient works against. A test or driver registers devices (name, mac, rssi) that a search
// finds, feeds notification packets for (mac, service, characteristic) to the registered
// BleNotifyResponse, reads the recorded writes, and drops a link from the device side.
package com.inuker.bluetooth.library;

import com.inuker.bluetooth.library.connect.listener.BleConnectStatusListener;
import com.inuker.bluetooth.library.connect.response.BleNotifyResponse;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public final class BleSimulator {

    /** A simulated peripheral. */
    public static final class Device {
        public final String name;
        public final String mac;
        public final int rssi;
        /** false: connect answers REQUEST_FAILED. */
        public volatile boolean connectable = true;
        public volatile boolean connected;
        /** Services reported in the profile a connect answers with. */
        public final List<UUID> services = new ArrayList<>();

        Device(String name, String mac, int rssi) {
            this.name = name;
            this.mac = mac;
            this.rssi = rssi;
        }
    }

    /** One write the app made. */
    public static final class Write {
        public final String mac;
        public final UUID service;
        public final UUID character;
        public final byte[] value;

        Write(String mac, UUID service, UUID character, byte[] value) {
            this.mac = mac;
            this.service = service;
            this.character = character;
            this.value = value.clone();
        }
    }

    public static volatile boolean bleSupported = true;
    public static volatile boolean bluetoothOpened = true;

    private static final Map<String, Device> devices = new LinkedHashMap<>();
    private static final Map<String, List<BleConnectStatusListener>> statusListeners = new HashMap<>();
    private static final Map<String, BleNotifyResponse> notifyResponses = new HashMap<>();
    private static final List<Write> writes = new ArrayList<>();

    private BleSimulator() {
    }

    public static synchronized Device addDevice(String name, String mac, int rssi) {
        Device device = new Device(name, mac, rssi);
        devices.put(mac, device);
        return device;
    }

    public static synchronized Device getDevice(String mac) {
        return devices.get(mac);
    }

    static synchronized List<Device> devices() {
        return new ArrayList<>(devices.values());
    }

    /**
     * Sends a packet from the device on (service, character). Returns false when nothing listens
     * there (not connected, or no notify opened).
     */
    public static boolean notify(String mac, UUID service, UUID character, byte[] value) {
        BleNotifyResponse response;
        synchronized (BleSimulator.class) {
            Device device = devices.get(mac);
            response = device != null && device.connected ? notifyResponses.get(key(mac, service, character)) : null;
        }
        if (response == null) {
            return false;
        }
        response.onNotify(service, character, value);
        return true;
    }

    /** Every write so far, oldest first. */
    public static synchronized List<Write> writes() {
        return new ArrayList<>(writes);
    }

    /** The device drops the link. */
    public static void dropLink(String mac) {
        setConnected(mac, false);
    }

    /** Forgets devices, listeners, channels and writes. */
    public static synchronized void reset() {
        devices.clear();
        statusListeners.clear();
        notifyResponses.clear();
        writes.clear();
        bleSupported = true;
        bluetoothOpened = true;
    }

    static synchronized void addStatusListener(String mac, BleConnectStatusListener listener) {
        if (listener == null) {
            return;
        }
        List<BleConnectStatusListener> list = statusListeners.get(mac);
        if (list == null) {
            list = new ArrayList<>();
            statusListeners.put(mac, list);
        }
        if (!list.contains(listener)) {
            list.add(listener);
        }
    }

    static synchronized void removeStatusListener(String mac, BleConnectStatusListener listener) {
        List<BleConnectStatusListener> list = statusListeners.get(mac);
        if (list != null) {
            list.remove(listener);
        }
    }

    /** Changes the link state and tells the status listeners of that mac when it changed. */
    static void setConnected(String mac, boolean connected) {
        List<BleConnectStatusListener> listeners;
        synchronized (BleSimulator.class) {
            Device device = devices.get(mac);
            if (device == null || device.connected == connected) {
                return;
            }
            device.connected = connected;
            if (!connected) {
                notifyResponses.keySet().removeIf(k -> k.startsWith(mac + "|"));
            }
            List<BleConnectStatusListener> list = statusListeners.get(mac);
            listeners = list != null ? new ArrayList<>(list) : new ArrayList<>();
        }
        int status = connected ? Constants.STATUS_CONNECTED : Constants.STATUS_DISCONNECTED;
        for (BleConnectStatusListener listener : listeners) {
            listener.onConnectStatusChanged(mac, status);
        }
    }

    static synchronized boolean openNotify(String mac, UUID service, UUID character, BleNotifyResponse response) {
        Device device = devices.get(mac);
        if (device == null || !device.connected) {
            return false;
        }
        notifyResponses.put(key(mac, service, character), response);
        return true;
    }

    static synchronized boolean closeNotify(String mac, UUID service, UUID character) {
        return notifyResponses.remove(key(mac, service, character)) != null;
    }

    static synchronized void clearNotifies(String mac) {
        notifyResponses.keySet().removeIf(k -> k.startsWith(mac + "|"));
    }

    static synchronized boolean record(String mac, UUID service, UUID character, byte[] value) {
        Device device = devices.get(mac);
        if (device == null || !device.connected) {
            return false;
        }
        writes.add(new Write(mac, service, character, value));
        return true;
    }

    private static String key(String mac, UUID service, UUID character) {
        return mac + "|" + service + "|" + character;
    }
}
