// Stand-in for BluetoothKit (com.inuker.bluetooth:library is not served): the client the app calls,
// doing its work over Android's own Bluetooth LE API (BluetoothLeScanner, BluetoothGatt), so it runs
// wherever that API runs (a device, or Robolectric's Bluetooth). Like the library, it answers on the
// main thread: a search reports each advertiser once and stops when its stages' time has passed;
// connect opens GATT, discovers the services and answers with them (or fails at its timeout); notify,
// write and the link's status changes go through the device's GATT callbacks.
package com.inuker.bluetooth.library;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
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

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

public class BluetoothClient {
    /** The Client Characteristic Configuration descriptor that turns notifications on. */
    private static final UUID CCCD = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    private final Context context;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Map<String, Link> links = new HashMap<>();
    private final Map<String, List<BleConnectStatusListener>> statusListeners = new HashMap<>();
    private ScanCallback scanning;
    private SearchResponse searchResponse;
    private final Runnable searchEnd = () -> finishSearch(false);

    /** One device's GATT link and what waits on it. */
    private class Link extends BluetoothGattCallback {
        final String mac;
        BluetoothGatt gatt;
        BleConnectResponse connecting;
        final Runnable timeout = () -> fail(this);
        final Map<UUID, BleNotifyResponse> notifies = new HashMap<>();
        final Map<UUID, BleWriteResponse> writes = new HashMap<>();

        Link(String mac) {
            this.mac = mac;
        }

        @Override
        public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
            handler.post(() -> {
                if (newState == BluetoothProfile.STATE_CONNECTED) {
                    status(mac, Constants.STATUS_CONNECTED);
                    if (connecting != null && !g.discoverServices()) {
                        fail(this);
                    }
                } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                    close(this);
                    if (connecting != null) {
                        fail(this);
                    }
                    status(mac, Constants.STATUS_DISCONNECTED);
                }
            });
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt g, int status) {
            handler.post(() -> {
                BleConnectResponse response = connecting;
                if (response == null) {
                    return;
                }
                if (status != BluetoothGatt.GATT_SUCCESS) {
                    fail(this);
                    return;
                }
                connecting = null;
                handler.removeCallbacks(timeout);
                List<UUID> services = new ArrayList<>();
                for (BluetoothGattService service : g.getServices()) {
                    services.add(service.getUuid());
                }
                response.onResponse(Constants.REQUEST_SUCCESS, new BleGattProfile(services));
            });
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
            handler.post(() -> {
                BleWriteResponse response = writes.remove(c.getUuid());
                if (response != null) {
                    response.onResponse(status == BluetoothGatt.GATT_SUCCESS ? Constants.REQUEST_SUCCESS : Constants.REQUEST_FAILED);
                }
            });
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt g, BluetoothGattCharacteristic c, byte[] value) {
            byte[] copy = value.clone();
            handler.post(() -> {
                BleNotifyResponse response = notifies.get(c.getUuid());
                if (response != null) {
                    response.onNotify(c.getService().getUuid(), c.getUuid(), copy);
                }
            });
        }

        @Override
        @SuppressWarnings("deprecation")
        public void onCharacteristicChanged(BluetoothGatt g, BluetoothGattCharacteristic c) {
            onCharacteristicChanged(g, c, c.getValue());
        }
    }

    public BluetoothClient(Context context) {
        this.context = context.getApplicationContext();
    }

    private BluetoothAdapter adapter() {
        BluetoothManager manager = context.getSystemService(BluetoothManager.class);
        return manager == null ? null : manager.getAdapter();
    }

    /**
     * Each stage here, classic ones included, becomes part of one LE scan that lasts the summed
     * duration from getDuration. The library runs the stages in turn and uses classic discovery
     * for the classic stages.
     */
    public void search(SearchRequest request, final SearchResponse response) {
        stopSearch();
        BluetoothAdapter adapter = adapter();
        BluetoothLeScanner scanner = adapter == null || !adapter.isEnabled() ? null : adapter.getBluetoothLeScanner();
        searchResponse = response;
        response.onSearchStarted();
        if (scanner == null) {
            finishSearch(false);
            return;
        }
        final Set<String> found = new HashSet<>();
        scanning = new ScanCallback() {
            @Override
            public void onScanResult(int callbackType, ScanResult result) {
                handler.post(() -> {
                    BluetoothDevice device = result.getDevice();
                    if (scanning == this && found.add(device.getAddress())) {
                        String name = result.getScanRecord() != null ? result.getScanRecord().getDeviceName() : null;
                        response.onDeviceFounded(new SearchResult(name != null ? name : device.getName(),
                                device.getAddress(), result.getRssi()));
                    }
                });
            }
        };
        scanner.startScan(scanning);
        handler.postDelayed(searchEnd, request.getDuration());
    }

    public void stopSearch() {
        finishSearch(true);
    }

    private void finishSearch(boolean canceled) {
        SearchResponse response = searchResponse;
        if (response == null) {
            return;
        }
        handler.removeCallbacks(searchEnd);
        BluetoothAdapter adapter = adapter();
        if (scanning != null && adapter != null && adapter.isEnabled() && adapter.getBluetoothLeScanner() != null) {
            adapter.getBluetoothLeScanner().stopScan(scanning);
        }
        scanning = null;
        searchResponse = null;
        if (canceled) {
            response.onSearchCanceled();
        } else {
            response.onSearchStopped();
        }
    }

    public void connect(String mac, BleConnectOptions options, BleConnectResponse response) {
        BluetoothAdapter adapter = adapter();
        if (adapter == null || !adapter.isEnabled() || !BluetoothAdapter.checkBluetoothAddress(mac) || links.containsKey(mac)) {
            handler.post(() -> response.onResponse(Constants.REQUEST_FAILED, null));
            return;
        }
        Link link = new Link(mac);
        links.put(mac, link);
        link.connecting = response;
        // One deadline covers the whole connect here: the connect and service-discovery timeouts
        // are added together. The library times each of those phases on its own.
        handler.postDelayed(link.timeout, options.getConnectTimeout() + options.getServiceDiscoverTimeout());
        link.gatt = adapter.getRemoteDevice(mac).connectGatt(context, false, link, BluetoothDevice.TRANSPORT_LE);
    }

    public void disconnect(String mac) {
        Link link = links.get(mac);
        if (link != null && link.gatt != null) {
            link.gatt.disconnect();
        }
    }

    /** A connect that ended without its services: the link is dropped and the caller told. */
    private void fail(Link link) {
        handler.removeCallbacks(link.timeout);
        BleConnectResponse response = link.connecting;
        link.connecting = null;
        close(link);
        if (response != null) {
            response.onResponse(Constants.REQUEST_FAILED, null);
        }
    }

    private void close(Link link) {
        if (links.get(link.mac) == link) {
            links.remove(link.mac);
        }
        if (link.gatt != null) {
            link.gatt.close();
        }
    }

    private void status(String mac, int status) {
        List<BleConnectStatusListener> list = statusListeners.get(mac);
        for (BleConnectStatusListener listener : list == null ? new ArrayList<BleConnectStatusListener>() : new ArrayList<>(list)) {
            listener.onConnectStatusChanged(mac, status);
        }
    }

    public void registerConnectStatusListener(String mac, BleConnectStatusListener listener) {
        List<BleConnectStatusListener> list = statusListeners.get(mac);
        if (list == null) {
            list = new ArrayList<>();
            statusListeners.put(mac, list);
        }
        if (listener != null && !list.contains(listener)) {
            list.add(listener);
        }
    }

    public void unregisterConnectStatusListener(String mac, BleConnectStatusListener listener) {
        List<BleConnectStatusListener> list = statusListeners.get(mac);
        if (list != null) {
            list.remove(listener);
        }
    }

    /** The characteristic of a connected link, or null. */
    private BluetoothGattCharacteristic characteristic(Link link, UUID service, UUID character) {
        BluetoothGattService s = link == null || link.gatt == null || link.connecting != null ? null : link.gatt.getService(service);
        return s == null ? null : s.getCharacteristic(character);
    }

    public void notify(String mac, UUID service, UUID character, BleNotifyResponse response) {
        Link link = links.get(mac);
        BluetoothGattCharacteristic c = characteristic(link, service, character);
        boolean on = c != null && link.gatt.setCharacteristicNotification(c, true);
        if (on) {
            link.notifies.put(character, response);
            BluetoothGattDescriptor cccd = c.getDescriptor(CCCD);
            if (cccd != null) {
                boolean indicate = (c.getProperties() & BluetoothGattCharacteristic.PROPERTY_INDICATE) != 0;
                link.gatt.writeDescriptor(cccd, indicate ? BluetoothGattDescriptor.ENABLE_INDICATION_VALUE
                        : BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
            }
        }
        // Success is posted as soon as the descriptor write starts, and also when the
        // characteristic has no such descriptor. The library answers only once that descriptor
        // write has completed.
        handler.post(() -> response.onResponse(on ? Constants.REQUEST_SUCCESS : Constants.REQUEST_FAILED));
    }

    public void unnotify(String mac, UUID service, UUID character, BleUnnotifyResponse response) {
        Link link = links.get(mac);
        BluetoothGattCharacteristic c = characteristic(link, service, character);
        boolean off = c != null && link.notifies.remove(character) != null;
        if (off) {
            // Notifications are switched off on the local side only, and the descriptor is not
            // written back. The library also writes the disable value to the descriptor.
            link.gatt.setCharacteristicNotification(c, false);
        }
        handler.post(() -> response.onResponse(off ? Constants.REQUEST_SUCCESS : Constants.REQUEST_FAILED));
    }

    public void write(String mac, UUID service, UUID character, byte[] value, BleWriteResponse response) {
        Link link = links.get(mac);
        BluetoothGattCharacteristic c = characteristic(link, service, character);
        if (c == null) {
            handler.post(() -> response.onResponse(Constants.REQUEST_FAILED));
            return;
        }
        link.writes.put(character, response);
        if (link.gatt.writeCharacteristic(c, value, BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT) != BluetoothGatt.GATT_SUCCESS) {
            link.writes.remove(character);
            handler.post(() -> response.onResponse(Constants.REQUEST_FAILED));
        }
    }

    /** Drops the requests waiting on a mac (here its open notifications and writes). */
    public void clearRequest(String mac, int type) {
        // The type argument is ignored here, so every waiting write and notify response of the mac
        // is dropped. The library clears only the kinds of request that the type flags.
        Link link = links.get(mac);
        if (link != null) {
            link.notifies.clear();
            link.writes.clear();
        }
    }

    /** Android keeps no GATT cache that an app may clear through its public API. */
    public void refreshCache(String mac) {
    }

    public boolean isBleSupported() {
        return adapter() != null && context.getPackageManager().hasSystemFeature("android.hardware.bluetooth_le");
    }

    public boolean isBluetoothOpened() {
        BluetoothAdapter adapter = adapter();
        return adapter != null && adapter.isEnabled();
    }
}
