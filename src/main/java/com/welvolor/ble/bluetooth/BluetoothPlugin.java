package com.welvolor.ble.bluetooth;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.ParcelUuid;
import android.util.Log;

import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class BluetoothPlugin implements FlutterPlugin, MethodChannel.MethodCallHandler {
    private MethodChannel channel;
    private static final String TAG = "BluetoothPlugin";

    private static final String DISCOVER_RESULT = "ble.discoverResult";
    private static final String SCAN_RESULT = "ble.scanResult";

    private void sendMessage(final String method, final Object params) {
        uiHandler.post(() -> {
            System.out.println("BluetoothPlugin, sendMessage()------>method:"+method+", params:"+params);
            channel.invokeMethod(method, params);
        });
    }

    private BluetoothAdapter bluetoothAdapter;
    private HashMap<Object, HashMap<Object, Object>> connections;
    private Context context;
    private final int STATE_UNDISCOVERED = 0;
    private final int STATE_DISCOVERING = 1;
    private final int STATE_DISCOVERED = 2;
    private LinkedList<byte[]> queueQuick = new LinkedList<>();
    private LinkedList<Operation> queue = new LinkedList<>();

    private final String keyIsObdeTia = "isObdeTia";
    private final String keyStatus = "status";
    private final String keyError = "error";
    private final String keyMessage = "message";
    private final String keyName = "name";
    private final String keyAddress = "address";
    private final String keyRssi = "rssi";
    private final String keyScanMode = "scanMode";
    private final String keyMatchMode = "matchMode";
    private final String keyMatchNum = "matchNum";
    private final String keyCallbackType = "callbackType";
    private final String keyAdvertisement = "advertisement";
    private final String keyUuid = "uuid";
    private final String keyService = "service";
    private final String keyServices = "services";
    private final String keyCharacteristic = "characteristic";
    private final String keyCharacteristics = "characteristics";
    private final String keyProperties = "properties";
    private final String keyPermissions = "permissions";
    private final String keyDescriptor = "descriptor";
    private final String keyDescriptors = "descriptors";
    private final String keyValue = "value";
    private final String keyIsConnected = "isConnected";
    private final String keyPeripheral = "peripheral";
    private final String keyState = "state";
    private final String keyDiscoveredState = "discoveredState";
    private final String keyMtu = "mtu";
    private final String statusDisabled = "disabled";
    private final String statusScanResult = "scanResult";
    private final String statusConnected = "connected";
    private final String statusDisconnected = "disconnected";
    private final String statusClosed = "closed";
    private final String statusDiscovered = "discovered";
    private final String statusRead = "read";
    private final String statusSubscribed = "subscribed";
    private final String statusSubscribedResult = "subscribedResult";
    private final String statusUnsubscribed = "unsubscribed";
    private final String statusWritten = "written";
    private final String statusReadDescriptor = "readDescriptor";
    private final String statusWrittenDescriptor = "writtenDescriptor";
    private final String statusRssi = "rssi";
    private final String statusMtu = "mtu";
    private final String propertyBroadcast = "broadcast";
    private final String propertyRead = "read";
    private final String propertyWriteWithoutResponse = "writeWithoutResponse";
    private final String propertyWrite = "write";
    private final String propertyNotify = "notify";
    private final String propertyIndicate = "indicate";
    private final String propertyAuthenticatedSignedWrites = "authenticatedSignedWrites";
    private final String propertyExtendedProperties = "extendedProperties";
    private final String propertyNotifyEncryptionRequired = "notifyEncryptionRequired";
    private final String propertyIndicateEncryptionRequired = "indicateEncryptionRequired";
    private final String permissionRead = "read";
    private final String permissionReadEncrypted = "readEncrypted";
    private final String permissionReadEncryptedMITM = "readEncryptedMITM";
    private final String permissionWrite = "write";
    private final String permissionWriteEncrypted = "writeEncrypted";
    private final String permissionWriteEncryptedMITM = "writeEncryptedMITM";
    private final String permissionWriteSigned = "writeSigned";
    private final String permissionWriteSignedMITM = "writeSignedMITM";
    private final String errorInitialize = "initialize";
    private final String errorEnable = "enable";
    private final String errorStartScan = "startScan";
    private final String errorConnect = "connect";
    private final String errorReconnect = "reconnect";
    private final String errorDiscover = "discover";
    private final String errorRead = "read";
    private final String errorSubscription = "subscription";
    private final String errorWrite = "write";
    private final String errorReadDescriptor = "readDescriptor";
    private final String errorWriteDescriptor = "writeDescriptor";
    private final String errorRssi = "rssi";
    private final String errorNeverConnected = "neverConnected";
    private final String errorIsNotDisconnected = "isNotDisconnected";
    private final String errorIsNotConnected = "isNotConnected";
    private final String errorIsDisconnected = "isDisconnected";
    private final String errorService = "service";
    private final String errorCharacteristic = "characteristic";
    private final String errorDescriptor = "descriptor";
    private final String errorMtu = "mtu";
    private final String logNotEnabled = "Bluetooth not enabled";
    private final String logNotInit = "Bluetooth not initialized";
    private final String logScanStartFail = "Scan failed to start";
    private final String logPreviouslyConnected = "Device previously connected, reconnect or close for new device";
    private final String logConnectFail = "Connection failed";
    private final String logNeverConnected = "Never connected to device";
    private final String logIsNotConnected = "Device isn't connected";
    private final String logIsNotDisconnected = "Device isn't disconnected";
    private final String logIsDisconnected = "Device is disconnected";
    private final String logNoAddress = "No device address";
    private final String logNoDevice = "Device not found";
    private final String logReconnectFail = "Reconnection to device failed";
    private final String logAlreadyDiscovering = "Already discovering device";
    private final String logDiscoveryFail = "Unable to discover device";
    private final String logNoService = "Service not found";
    private final String logNoCharacteristic = "Characteristic not found";
    private final String logNoDescriptor = "Descriptor not found";
    private final String logReadFailReturn = "Unable to read on return";
    private final String logSubscribeFail = "Unable to subscribe";
    private final String logUnsubscribeFail = "Unable to unsubscribe";
    private final String logWriteFail = "Unable to write";
    private final String logWriteFailReturn = "Unable to write on return";
    private final String logWriteValueNotSet = "Write value not set";
    private final String logReadDescriptorFail = "Unable to read descriptor";
    private final String logReadDescriptorFailReturn = "Unable to read descriptor on return";
    private final String logWriteDescriptorFailReturn = "Descriptor not written on return";
    private final String logRssiFail = "Unable to read RSSI";
    private final String logRssiFailReturn = "Unable to read RSSI on return";
    private final String logMtuFailReturn = "Unable to set MTU on return";
    private final String operationConnect = "connect";
    private final String operationDiscover = "discover";
    private final String operationRssi = "rssi";
    private final String operationRead = "read";
    private final String operationSubscribe = "subscribe";
    private final String operationUnsubscribe = "unsubscribe";
    private final String operationWrite = "write";
    private final String operationMtu = "mtu";
    private final String baseUuidStart = "0000";
    private final String baseUuidEnd = "-0000-1000-8000-00805F9B34FB";
    private final UUID clientConfigurationDescriptorUuid = UUID.fromString("00002902-0000-1000-8000-00805F9B34FB");

    private Handler uiHandler = new Handler(Looper.getMainLooper());
    private ScanCallback scanCallback = null;
    private BluetoothGattCallback bluetoothGattCallback = new BluetoothGattCallback() {
        // 连接状态变化回调
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            synchronized (BluetoothPlugin.this) {
            Log.d(TAG, "onConnectionStateChange()---start--->status:" + status + ", newState:" + newState + ", gatt:" + gatt);
            BluetoothDevice device = gatt.getDevice();
            String deviceAddress = device.getAddress();
            Log.d(TAG, "onConnectionStateChange()------>address:" + deviceAddress);
            if(newState == BluetoothProfile.STATE_DISCONNECTED) {
                Operation op = queue.peek();
                if (op != null) {
                    if (op.device != null) {
                        String d1Address = op.device.getAddress();
                        if (d1Address.equals(deviceAddress)) {
                            queueRemove();
                        }
                    }
                }
            }

            Log.d(TAG, "onConnectionStateChange()------>get connection from cache, address:"+deviceAddress);
            HashMap<Object, Object> connection = getValueFromConnections(deviceAddress);
            Log.d(TAG, "onConnectionStateChange()------>get connection from cache, connection:"+connection);
            if (connection == null) {
                return;
            }

            MethodChannel.Result pluginCallback = (MethodChannel.Result) connection.get(operationConnect);
            Map<Object, Object> map = new HashMap<>();
            addDevice(map, device);
            int cachedState = Integer.valueOf(connection.get(keyState).toString());
            if (status == BluetoothGatt.GATT_SUCCESS || cachedState != BluetoothProfile.STATE_CONNECTING) {
                connection.put(keyState, newState);

                if (newState == BluetoothProfile.STATE_CONNECTED) {
                    // 连接成功
                    map.put(keyStatus, statusConnected);
                    Log.d(TAG, "onConnectionStateChange()---2--->map:" + map);
                    if (pluginCallback != null) {
                        callbackSuccess(pluginCallback, true);
                    }
                    connection.remove(operationConnect);
                } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                    // 断开连接
                    MethodChannel.Result[] callbacks = GetCallbacks(connection);
                    if (pluginCallback != null) {
                        // disconnectAction left its reply here
                        callbackSuccess(pluginCallback, true);
                    }

                    map.put(keyError, errorIsDisconnected);
                    map.put(keyMessage, logIsDisconnected);
                    for (MethodChannel.Result callback : callbacks) {
                        callbackError(callback, new HashMap<>(map));
                    }
                    map.remove(keyError);
                    map.remove(keyMessage);
                    Object discoveredState = connection.get(keyDiscoveredState);
                    if (Integer.valueOf(STATE_DISCOVERING).equals(discoveredState)) {
                        discoveredState = STATE_UNDISCOVERED;
                    }
                    connection =  new HashMap<>();
                    connection.put(keyPeripheral, gatt);
                    connection.put(keyState, 0);
                    connection.put(keyDiscoveredState, discoveredState);
                    Log.d(TAG, "onConnectionStateChange()---success---> will be cache, address:"+deviceAddress);
                    Log.d(TAG, "onConnectionStateChange()---success---> will be cache, connection:"+connection);
                    putValueToConnections(device.getAddress(),connection);
                    map.put(keyStatus, statusDisconnected);
                    Log.d(TAG, "onConnectionStateChange()---3--->map:" + map);
                }
            } else {
                // error
                map.put(keyError, errorConnect);
                map.put(keyMessage, logConnectFail);

                connection =  new HashMap<>();
                connection.put(keyPeripheral, gatt);
                connection.put(keyState, 0);
                connection.put(keyDiscoveredState, 0);
                Log.d(TAG, "onConnectionStateChange()---error---> will be cache, address:"+deviceAddress);
                Log.d(TAG, "onConnectionStateChange()---error---> will be cache, connection:"+connection);
                putValueToConnections(device.getAddress(),connection);
                Log.d(TAG, "onConnectionStateChange()---1--->map:" + map);

                callbackError(pluginCallback, map);
            }
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            synchronized (BluetoothPlugin.this) {
            Log.d(TAG, "onServicesDiscovered()---start--->status:" + status + ", gatt:" + gatt);
            BluetoothDevice device = gatt.getDevice();
            String deviceAddress = device.getAddress();
            Log.d(TAG, "onServicesDiscovered()------>get connection from cache, address:"+deviceAddress);
            HashMap<Object, Object> connection = getValueFromConnections(deviceAddress);
            Log.d(TAG, "onServicesDiscovered()------>get connection from cache, connections.size:"+connections.size()+", connection:"+connection);
            if (connection == null) {
                return;
            }

            connection.put(keyDiscoveredState, (status == BluetoothGatt.GATT_SUCCESS) ? STATE_DISCOVERED : STATE_UNDISCOVERED);
            MethodChannel.Result pluginCallback = (MethodChannel.Result) connection.get(operationDiscover);
            connection.remove(operationDiscover);
            Map<Object, Object> map = new HashMap<>();
            addDevice(map, device);
            if (status == BluetoothGatt.GATT_SUCCESS) {
                Map discovery = getDiscovery(gatt);
                sendMessage(DISCOVER_RESULT, discovery);
                if (pluginCallback != null) {
                    callbackSuccess(pluginCallback, true);
                }
            } else {
                map.put(keyError, errorDiscover);
                map.put(keyMessage, logDiscoveryFail);
                Log.d(TAG, "onServicesDiscovered()---error--->map:" + map);
                callbackError(pluginCallback, map);
            }
            }
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            synchronized (BluetoothPlugin.this) {
            Log.d(TAG, "onCharacteristicRead()---start--->status:" + status);
            Log.d(TAG, "onCharacteristicRead()------>gatt:" + gatt);
            Log.d(TAG, "onCharacteristicRead()------>characteristic:" + characteristic);
            queueRemove();
            BluetoothDevice device = gatt.getDevice();
            String deviceAddress = device.getAddress();
            Log.d(TAG, "onCharacteristicRead()------>get connection from cache, address:"+deviceAddress);
            HashMap<Object, Object> connection = getValueFromConnections(deviceAddress);
            Log.d(TAG, "onCharacteristicRead()------>get connection from cache, connections.size:"+connections.size()+", connection:"+connection);
            if (connection == null) {
                return;
            }

            UUID characteristicUuid = characteristic.getUuid();
            Log.d(TAG, "onCharacteristicRead()------>characteristicUuid:" + characteristicUuid);
            MethodChannel.Result pluginCallback = GetCallback(characteristicUuid, connection, operationRead);
            RemoveCallback(characteristicUuid, connection, operationRead);
            Map<Object, Object> map = new HashMap<>();
            addCharacteristic(map, characteristic);
            addDevice(map, device);
            if (status == BluetoothGatt.GATT_SUCCESS) {
                map.put(keyStatus, statusRead);
                map.put(keyValue, characteristic.getValue());
                Log.d(TAG, "onCharacteristicRead()---sucess--->map:" + map);
                callbackSuccess(pluginCallback, map);
            } else {
                map.put(keyError, errorRead);
                map.put(keyMessage, logReadFailReturn);
                Log.d(TAG, "onCharacteristicRead()---error--->map:" + map);
                callbackError(pluginCallback, map);
            }
            }
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            synchronized (BluetoothPlugin.this) {
            Log.d(TAG, "onCharacteristicChanged()---start--->gatt:" + gatt);
            Log.d(TAG, "onCharacteristicChanged()---start--->characteristic:" + characteristic);
            BluetoothDevice device = gatt.getDevice();
            String deviceAddress = device.getAddress();
            Log.d(TAG, "onCharacteristicChanged()------>get connection from cache, address:"+deviceAddress);
            HashMap<Object, Object> connection = getValueFromConnections(deviceAddress);
            Log.d(TAG, "onCharacteristicChanged()------>get connection from cache, connections.size:"+connections.size()+", connection:"+connection);
            if (connection == null) {
                return;
            }

            UUID characteristicUuid = characteristic.getUuid();
            Log.d(TAG, "onCharacteristicChanged()------>characteristicUuid:" + characteristicUuid);
            MethodChannel.Result pluginCallback = GetCallback(characteristicUuid, connection, operationSubscribe);
            Map<Object, Object> map = new HashMap<>();
            addDevice(map, device);
            addCharacteristic(map, characteristic);
            map.put(keyStatus, statusSubscribedResult);
            map.put(keyValue, characteristic.getValue());
            Log.d(TAG, "onCharacteristicChanged()------>map:" + map);

            callbackSuccess(pluginCallback, map);
            }
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            synchronized (BluetoothPlugin.this) {
            Log.d(TAG, "onCharacteristicWrite()---start--->gatt:" + gatt);
            Log.d(TAG, "onCharacteristicWrite()------>characteristic:" + characteristic);
            Log.d(TAG, "onCharacteristicWrite()------>status:" + status);
            queueRemove();

            BluetoothDevice device = gatt.getDevice();
            String deviceAddress = device.getAddress();
            Log.d(TAG, "onCharacteristicWrite()------>get connection from cache, address:"+deviceAddress);
            HashMap<Object, Object> connection = getValueFromConnections(deviceAddress);
            Log.d(TAG, "onCharacteristicWrite()------>get connection from cache, connections.size:"+connections.size()+", connection:"+connection);
            if (connection == null) {
                return;
            }

            UUID characteristicUuid = characteristic.getUuid();
            Log.d(TAG, "onCharacteristicWrite()------>characteristicUuid:" + characteristicUuid);
            MethodChannel.Result pluginCallback = GetCallback(characteristicUuid, connection, operationWrite);
            if (!queueQuick.isEmpty()) {
                if (status == BluetoothGatt.GATT_SUCCESS) {
                    writeQ(connection, characteristic, gatt);
                } else {
                    queueQuick.clear();
                    Map<Object, Object> map = new HashMap<>();
                    addDevice(map, device);
                    addCharacteristic(map, characteristic);
                    map.put(keyError, errorWrite);
                    map.put(keyMessage, logWriteFailReturn);
                    map.put(keyStatus, status);
                    Log.d(TAG, "onCharacteristicWrite()---error1--->map:" + map);
                    callbackError(pluginCallback, map);
                }

                return;
            }

            RemoveCallback(characteristicUuid, connection, operationWrite);
            Map<Object, Object> map = new HashMap<>();
            addDevice(map, device);
            addCharacteristic(map, characteristic);
            if (status == BluetoothGatt.GATT_SUCCESS) {
                map.put(keyStatus, statusWritten);
                map.put(keyValue, characteristic.getValue());
                Log.d(TAG, "onCharacteristicWrite()---success--->map:" + map);
                callbackSuccess(pluginCallback, map);
            } else {
                map.put(keyError, errorWrite);
                map.put(keyMessage, logWriteFailReturn);
                map.put(keyStatus, status);
                Log.d(TAG, "onCharacteristicWrite()---error2--->map:" + map);
                callbackError(pluginCallback, map);
            }
            }
        }

        @Override
        public void onDescriptorRead(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            synchronized (BluetoothPlugin.this) {
            Log.d(TAG, "onDescriptorRead()---start--->gatt:" + gatt);
            Log.d(TAG, "onDescriptorRead()------>descriptor:" + descriptor);
            Log.d(TAG, "onDescriptorRead()------>status:" + status);
            queueRemove();
            BluetoothDevice device = gatt.getDevice();
            String deviceAddress = device.getAddress();
            Log.d(TAG, "onDescriptorRead()------>get connection from cache, address:"+deviceAddress);
            HashMap<Object, Object> connection = getValueFromConnections(deviceAddress);
            Log.d(TAG, "onDescriptorRead()------>get connection from cache, connections.size:"+connections.size()+", connection:"+connection);
            if (connection == null) {
                return;
            }

            UUID characteristicUuid = descriptor.getCharacteristic().getUuid();
            UUID descriptorUuid = descriptor.getUuid();
            Log.d(TAG, "onDescriptorRead()------>characteristicUuid:" + characteristicUuid);
            Log.d(TAG, "onDescriptorRead()------>descriptorUuid:" + descriptorUuid);
            MethodChannel.Result pluginCallback = GetDescriptorCallback(descriptorUuid, characteristicUuid, connection, operationRead);
            RemoveDescriptorCallback(descriptorUuid, characteristicUuid, connection, operationRead);
            Map<Object, Object> map = new HashMap<>();
            addDevice(map, device);
            addDescriptor(map, descriptor);
            if (status == BluetoothGatt.GATT_SUCCESS) {
                map.put(keyStatus, statusReadDescriptor);
                map.put(keyValue, descriptor.getValue());
                Log.d(TAG, "onDescriptorRead()---success--->descriptor.byteArray:" + descriptor.getValue());
                Log.d(TAG, "onDescriptorRead()---success--->descriptor.value:" + new String(descriptor.getValue()));
                Log.d(TAG, "onDescriptorRead()---success--->map:" + map);
                callbackSuccess(pluginCallback, map);
            } else {
                map.put(keyError, errorReadDescriptor);
                map.put(keyMessage, logReadDescriptorFailReturn);
                Log.d(TAG, "onDescriptorRead()---error--->map:" + map);
                callbackError(pluginCallback, map);
            }
            }
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            synchronized (BluetoothPlugin.this) {
            Log.d(TAG, "onDescriptorWrite()---start--->gatt:" + gatt);
            Log.d(TAG, "onDescriptorWrite()------>descriptor:" + descriptor);
            Log.d(TAG, "onDescriptorWrite()------>status:" + status);
            queueRemove();
            BluetoothDevice device = gatt.getDevice();
            String deviceAddress = device.getAddress();
            Log.d(TAG, "onDescriptorWrite()------>get connection from cache, address:"+deviceAddress);
            HashMap<Object, Object> connection = getValueFromConnections(deviceAddress);
            Log.d(TAG, "onDescriptorWrite()------>get connection from cache, connections.size:"+connections.size()+", connection:"+connection);
            if (connection == null) {
                return;
            }

            BluetoothGattCharacteristic characteristic = descriptor.getCharacteristic();
            UUID characteristicUuid = characteristic.getUuid();
            UUID descriptorUuid = descriptor.getUuid();
            Log.d(TAG, "onDescriptorWrite()------>characteristicUuid:" + characteristicUuid);
            Log.d(TAG, "onDescriptorWrite()------>descriptorUuid:" + descriptorUuid);

            Map<Object, Object> map = new HashMap<>();
            addDevice(map, device);
            addDescriptor(map, descriptor);

            // 如果这是客户端配置描述符，则请求是启用或禁用通知
            if (descriptorUuid.equals(clientConfigurationDescriptorUuid)) {
                if (descriptor.getValue() == BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE) {
                    boolean success = gatt.setCharacteristicNotification(characteristic, false);
                    MethodChannel.Result pluginCallback = GetCallback(characteristicUuid, connection, operationUnsubscribe);
                    if (pluginCallback == null) {
                        Log.w(TAG, "onDescriptorWrite()------> pluginCallback is null!");
                        return;
                    }

                    if (status != BluetoothGatt.GATT_SUCCESS) {
                        map.put(keyError, errorSubscription);
                        map.put(keyMessage, logUnsubscribeFail);
                        Log.d(TAG, "onDescriptorWrite()---error2--->map:" + map);
                        callbackError(pluginCallback, map);
                        return;
                    }

                    if (!success) {
                        map.put(keyError, errorSubscription);
                        map.put(keyMessage, logUnsubscribeFail);
                        Log.d(TAG, "onDescriptorWrite()---error2--->map:" + map);
                        callbackError(pluginCallback, map);
                        return;
                    }

                    map.put(keyStatus, statusUnsubscribed);
                    Log.d(TAG, "onDescriptorWrite()---success1--->map:" + map);
                    callbackSuccess(pluginCallback, map);
                } else {
                    boolean success = gatt.setCharacteristicNotification(characteristic, true);
                    MethodChannel.Result pluginCallback = GetCallback(characteristicUuid, connection, operationSubscribe);
                    if (pluginCallback == null) {
                        Log.d(TAG, "onDescriptorWrite()---success--->pluginCallback is null 1987!");
                        return;
                    }

                    if (!success) {
                        map.put(keyError, errorSubscription);
                        map.put(keyMessage, logSubscribeFail);
                        Log.d(TAG, "onDescriptorWrite()---error3--->map:" + map);
                        callbackError(pluginCallback, map);
                        return;
                    }

                    map.put(keyStatus, statusSubscribed);
                    Log.d(TAG, "onDescriptorWrite()---success2--->map:" + map);
                    callbackSuccess(pluginCallback, map);
                }
            } else {
                MethodChannel.Result pluginCallback = GetDescriptorCallback(descriptorUuid, characteristicUuid, connection, operationWrite);
                RemoveDescriptorCallback(descriptorUuid, characteristicUuid, connection, operationWrite);
                if (pluginCallback == null) {
                    Log.d(TAG, "onDescriptorWrite()---success--->pluginCallback is null 2011!");
                    return;
                }

                if (status == BluetoothGatt.GATT_SUCCESS) {
                    map.put(keyStatus, statusWrittenDescriptor);
                    map.put(keyValue, descriptor.getValue());
                    Log.d(TAG, "onDescriptorWrite()---success3--->map:" + map);
                    callbackSuccess(pluginCallback, map);
                } else {
                    map.put(keyError, errorWriteDescriptor);
                    map.put(keyMessage, logWriteDescriptorFailReturn);
                    Log.d(TAG, "onDescriptorWrite()---error4--->map:" + map);
                    callbackError(pluginCallback, map);
                }
            }
            }
        }

        @Override
        public void onReadRemoteRssi(BluetoothGatt gatt, int rssi, int status) {
            synchronized (BluetoothPlugin.this) {
            Log.d(TAG, "onReadRemoteRssi()---start--->gatt:" + gatt);
            Log.d(TAG, "onReadRemoteRssi()------>rssi:" + rssi);
            Log.d(TAG, "onReadRemoteRssi()------>status:" + status);
            BluetoothDevice device = gatt.getDevice();
            String deviceAddress = device.getAddress();
            Log.d(TAG, "onReadRemoteRssi()------>get connection from cache, address:"+deviceAddress);
            HashMap<Object, Object> connection = getValueFromConnections(deviceAddress);
            Log.d(TAG, "onReadRemoteRssi()------>get connection from cache, connections.size:"+connections.size()+", connection:"+connection);
            if (connection == null) {
                return;
            }

            MethodChannel.Result pluginCallback = (MethodChannel.Result) connection.get(operationRssi);
            connection.remove(operationRssi);
            if (pluginCallback == null) {
                Log.d(TAG, "onReadRemoteRssi()------> pluginCallback is null 2051!");
                return;
            }

            Map<Object, Object> map = new HashMap<>();
            addDevice(map, device);
            if (status == BluetoothGatt.GATT_SUCCESS) {
                map.put(keyStatus, statusRssi);
                map.put(keyRssi, rssi);
                Log.d(TAG, "onReadRemoteRssi()---success--->map:" + map);
                callbackSuccess(pluginCallback, map);
            } else {
                map.put(keyError, errorRssi);
                map.put(keyMessage, logRssiFailReturn);
                Log.d(TAG, "onReadRemoteRssi()---error--->map:" + map);
                callbackError(pluginCallback, map);
            }
            }
        }

        @Override
        public void onMtuChanged(BluetoothGatt gatt, int mtu, int status) {
            synchronized (BluetoothPlugin.this) {
            Log.d(TAG, "onMtuChanged()---start--->gatt:" + gatt);
            Log.d(TAG, "onMtuChanged()------>mtu:" + mtu);
            Log.d(TAG, "onMtuChanged()------>status:" + status);
            BluetoothDevice device = gatt.getDevice();
            String deviceAddress = device.getAddress();
            Log.d(TAG, "onMtuChanged()------>get connection from cache, address:"+deviceAddress);
            HashMap<Object, Object> connection = getValueFromConnections(deviceAddress);
            Log.d(TAG, "onMtuChanged()------>get connection from cache, connections.size:"+connections.size()+", connection:"+connection);
            if (connection == null) {
                return;
            }

            MethodChannel.Result pluginCallback = (MethodChannel.Result) connection.get(operationMtu);
            connection.remove(operationMtu);
            if (pluginCallback == null) {
                Log.d(TAG, "onMtuChanged()------> pluginCallback is null 2091!");
                return;
            }

            Map<Object, Object> map = new HashMap<>();
            addDevice(map, device);
            if (status == BluetoothGatt.GATT_SUCCESS) {
                map.put(keyStatus, statusMtu);
                map.put(keyMtu, mtu);
                Log.d(TAG, "onMtuChanged()---success--->map:" + map);
                callbackSuccess(pluginCallback, map);
            } else {
                map.put(keyError, errorMtu);
                map.put(keyMessage, logMtuFailReturn);
                Log.d(TAG, "onMtuChanged()---error--->map:" + map);
                callbackError(pluginCallback, map);
            }
            }
        }
    };

    /**
     * 监听 蓝牙状态 是否打开
     */
    private BroadcastReceiver bluetoothStateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(intent.getAction())) {
                int blueState = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR);
                switch (blueState) {
                    case BluetoothAdapter.STATE_TURNING_ON:
                        break;
                    case BluetoothAdapter.STATE_ON:
                        onStateChange(true);
                        break;
                    case BluetoothAdapter.STATE_TURNING_OFF:
                        break;
                    case BluetoothAdapter.STATE_OFF:
                        onStateChange(false);
                        break;
                }
            }
        }
    };

    private List<IBleStateListener> stateListeners = new ArrayList<>();

    @Override
    public void onAttachedToEngine(FlutterPluginBinding flutterPluginBinding) {
        channel = new MethodChannel(flutterPluginBinding.getBinaryMessenger(),
                "evyd_bluetooth");
        channel.setMethodCallHandler(this);
        this.context = flutterPluginBinding.getApplicationContext();
        // 注册 蓝牙打开监听
        IntentFilter bluetoothIntentFilter = new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED);
        this.context.registerReceiver(this.bluetoothStateReceiver, bluetoothIntentFilter);
    }

    @Override
    public synchronized void onMethodCall(MethodCall call, MethodChannel.Result result) {
        if (call.method.equals("initialize")) {
            if (connections != null) {
                for (HashMap<Object, Object> connection : connections.values()) {
                    BluetoothGatt gatt = (BluetoothGatt) connection.get(keyPeripheral);
                    if (gatt != null) {
                        gatt.close();
                    }
                }
                connections.clear();
            }
            initializeAction(result);
        } else if (call.method.equals("startScan")){
            if(scanCallback==null) {
                createScanCallback(result);
            }
            startScanAction(call, result);
        } else if (call.method.equals("stopScan")){
            stopScanAction(result);
        } else if (call.method.equals("isConnected")){
            isConnectedAction(call, result);
        } else if (call.method.equals("connect")){
            connectAction(call, result);
        } else if (call.method.equals("reconnect")){
            reconnectAction(call, result);
        } else if (call.method.equals("isDiscovered")){
            isDiscoveredAction(call, result);
        } else if (call.method.equals("discover")){
            discoverAction(call, result);
        } else if (call.method.equals("readDescriptor")) {
            Operation op = new Operation("readDescriptor", call, result);
            queue.add(op);
            queueStart();
        } else if (call.method.equals("disconnect")){
            disconnectAction(call, result);
        } else if (call.method.equals("close")){
            closeAction(call, result);
        } else if (call.method.equals("isEnabled")) {
            isEnabled(result);
        } else if (call.method.equals("enable")) {
            enable(result);
        } else if (call.method.equals("disable")) {
            disable(result);
        } else if (call.method.equals("isBluetoothSupported")) {
            isBluetoothSupported(result);
        } else {
            result.notImplemented();
        }
    }

    @Override
    public void onDetachedFromEngine(FlutterPluginBinding binding) {
        channel.setMethodCallHandler(null);
        this.context.unregisterReceiver(this.bluetoothStateReceiver);
    }

    private void initializeAction(MethodChannel.Result result) {
        if (bluetoothAdapter != null) {
            Boolean bluetoothEnabled = bluetoothAdapter.isEnabled();

            if(bluetoothEnabled) {
                Log.d(TAG, "initializeAction()---1----> bluetooth was enabled!");
                callbackSuccess(result, bluetoothEnabled);
            }else{
                Log.d(TAG, "initializeAction()-------> bluetooth was disabled!");
                Map<Object, Object> map = new HashMap<>();
                map.put(keyStatus, statusDisabled);
                map.put(keyMessage, logNotEnabled);
                callbackError(result, map);
            }
        }else {
            BluetoothManager bluetoothManager = (BluetoothManager) this.context.getSystemService(Context.BLUETOOTH_SERVICE);
            bluetoothAdapter = bluetoothManager.getAdapter();
            connections = new HashMap<>();

            Boolean bluetoothEnabled = bluetoothAdapter.isEnabled();

            if(bluetoothEnabled) {
                Log.d(TAG, "initializeAction()----2---> bluetooth was enabled!");
                callbackSuccess(result, bluetoothEnabled);
            } else {
                Map<Object, Object> map = new HashMap<>();
                map.put(keyStatus, statusDisabled);
                map.put(keyMessage, logNotEnabled);
                callbackError(result, map);
            }
        }
    }

    private synchronized void startScanAction(MethodCall call, MethodChannel.Result result) {
        Log.d(TAG, "startScanAction()------>call.arguments:"+call.arguments);
        if (isNotInitialized(result, true)) {
            Log.w(TAG, "startScanAction()------>isNotInitialized is true! 304");
            return;
        }

        List<String> services = call.argument(keyServices);
        Log.d(TAG, "startScanAction()------>uuidList:"+services);
        UUID[] sUUIDs = getServiceUuids(services);

        List<ScanFilter> filters = new ArrayList<>();
        for (UUID serviceUuid : sUUIDs) {
            ScanFilter.Builder filter = new ScanFilter.Builder();
            filter.setServiceUuid(new ParcelUuid(serviceUuid));
            filters.add(filter.build());
        }

        ScanSettings.Builder settings = new ScanSettings.Builder();
        settings.setReportDelay(0);
        int scanMode = ScanSettings.SCAN_MODE_LOW_LATENCY;
        if (call.hasArgument(keyScanMode)) {
            scanMode = (int) call.argument(keyScanMode);
        }
        Log.d(TAG, "startScanAction()------>scanMode:"+scanMode);
        try {
            settings.setScanMode(scanMode);
        } catch (IllegalArgumentException ex) {
            // ignore
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            int matchMode = ScanSettings.MATCH_MODE_AGGRESSIVE;
            if (call.hasArgument(keyMatchMode)) {
                matchMode = (int) call.argument(keyMatchMode);
            }
            Log.d(TAG, "startScanAction()------>matchMode:"+matchMode);
            try {
                settings.setMatchMode(matchMode);
            } catch (IllegalArgumentException ex) {
                // ignore
            }

            int matchNum = ScanSettings.MATCH_NUM_MAX_ADVERTISEMENT;
            if (call.hasArgument(keyMatchNum)) {
                matchNum = (int) call.argument(keyMatchNum);
            }
            Log.d(TAG, "startScanAction()------>matchNum:"+matchNum);
            try {
                settings.setNumOfMatches(matchNum);
            } catch (IllegalArgumentException ex) {
                // ignore
            }

            int callbackType = ScanSettings.CALLBACK_TYPE_ALL_MATCHES;
            if (call.hasArgument(keyCallbackType)) {
                callbackType = (int) call.argument(keyCallbackType);
            }
            Log.d(TAG, "startScanAction()------>callbackType:"+callbackType);
            try {
                settings.setCallbackType(callbackType);
            } catch (IllegalArgumentException ex) {
                // ignore
            }
        }

        bluetoothAdapter.getBluetoothLeScanner().startScan(filters, settings.build(), scanCallback);
        result.success(true);
        Log.d(TAG, "startScanAction()------>scanCallback:"+scanCallback);
    }

    private synchronized void stopScanAction(MethodChannel.Result result) {
        if (isNotInitialized(result, true)) {
            return;
        }

        bluetoothAdapter.getBluetoothLeScanner().stopScan(scanCallback);
        callbackSuccess(result, true);
    }

    private void connectAction(MethodCall call, MethodChannel.Result result) {
        Log.d(TAG, "connectAction()---start--->call.arguments:"+ call.arguments);
        if (isNotInitialized(result, true)) {
            Log.d(TAG, "connectAction()------>isNotInitialized is true! 379");
            return;
        }

        String deviceAddress = call.argument(keyAddress);
        if (isNotAddress(deviceAddress, result)) {
            Log.d(TAG, "connectAction()------>isNotAddress is true! 385");
            return;
        }
        if (wasConnected(deviceAddress, result)) {
            Log.d(TAG, "connectAction()------>wasConnected is true! address:"+deviceAddress);
            return;
        }

        Map<Object, Object> errorMap = new HashMap<>();
        BluetoothDevice device = bluetoothAdapter.getRemoteDevice(deviceAddress);
        if (device == null) {
            errorMap.put(keyError, errorConnect);
            errorMap.put(keyMessage, logNoDevice);
            errorMap.put(keyAddress, deviceAddress);
            Log.d(TAG, "connectAction()---error--->device is null! errMap:"+ errorMap);
            callbackError(result, errorMap);
            return;
        }

        HashMap<Object, Object> connection = new HashMap<>();
        connection.put(keyState, BluetoothProfile.STATE_CONNECTING);
        connection.put(keyDiscoveredState, STATE_UNDISCOVERED);
        connection.put(operationConnect, result);
        String da = device.getAddress();
        Log.d(TAG, "connectAction()------> will be cache, deviceAddress:"+da);
        Log.d(TAG, "connectAction()------> will be cache, connection:"+connection);
        putValueToConnections(da, connection);

        boolean autoConnect = false;
        if (call.hasArgument("autoConnect")) {
            autoConnect = (boolean) call.argument("autoConnect");
        }

        BluetoothGatt bluetoothGatt = device.connectGatt(context, autoConnect, bluetoothGattCallback);
        connection.put(keyPeripheral, bluetoothGatt);
        Log.d(TAG, "connectAction()---End--->************");
    }

    private void reconnectAction(MethodCall call, MethodChannel.Result result) {
        if (isNotInitialized(result, true)) {
            return;
        }

        String deviceAddress = call.argument(keyAddress);
        if (isNotAddress(deviceAddress, result)) {
            return;
        }

        HashMap<Object, Object> connection = wasNeverConnected(deviceAddress, result);
        if (connection == null) {
            return;
        }

        BluetoothGatt bluetoothGatt = (BluetoothGatt) connection.get(keyPeripheral);
        BluetoothDevice device = bluetoothGatt.getDevice();

        if (isNotDisconnected(connection, device, result)) {
            return;
        }

        Map<Object, Object> errorMap = new HashMap<>();
        addDevice(errorMap, device);
        if (!bluetoothGatt.connect()) {
            errorMap.put(keyError, errorReconnect);
            errorMap.put(keyMessage, logReconnectFail);
            // callback never returns here as success. success come from callback bluetoothGattCallback
            callbackError(result, errorMap);
            return;
        }

        connection.put(keyState, BluetoothProfile.STATE_CONNECTING);
        connection.put(operationConnect, result);
    }

    private void disconnectAction(MethodCall call, MethodChannel.Result result) {
        if (isNotInitialized(result, true)) {
            return;
        }

        String deviceAddress = call.argument(keyAddress);
        if (isNotAddress(deviceAddress, result)) {
            return;
        }

        HashMap<Object, Object> connection = wasNeverConnected(deviceAddress, result);
        if (connection == null) {
            return;
        }

        BluetoothGatt bluetoothGatt = (BluetoothGatt) connection.get(keyPeripheral);
        BluetoothDevice device = bluetoothGatt.getDevice();

        if (isDisconnected(connection, device, result)) {
            return;
        }

        int cachedValue = Integer.valueOf(connection.get(keyState).toString());

        Map<Object, Object> map = new HashMap<>();
        addDevice(map, device);
        if (cachedValue == BluetoothProfile.STATE_CONNECTING) {
            map.put(keyStatus, statusDisconnected);
            connection.put(keyState, 0);
            callbackSuccess(result, true);
            map.put(keyError, errorConnect);
            map.put(keyMessage, logConnectFail);
            callbackError((MethodChannel.Result) connection.get(operationConnect), map);
            connection.remove(operationConnect);
        } else {
            connection.put(operationConnect, result);
        }

        bluetoothGatt.disconnect();
    }

    private void closeAction(MethodCall call, MethodChannel.Result result) {
        if (isNotInitialized(result, true)) {
            return;
        }

        String deviceAddress = call.argument(keyAddress);
        if (isNotAddress(deviceAddress, result)) {
            return;
        }

        HashMap<Object, Object> connection = wasNeverConnected(deviceAddress, result);
        if (connection == null) {
            return;
        }

        BluetoothGatt bluetoothGatt = (BluetoothGatt) connection.get(keyPeripheral);
        BluetoothDevice device = bluetoothGatt.getDevice();

        Map<Object, Object> map = new HashMap<>();
        map.put(keyStatus, statusClosed);
        addDevice(map, device);
        bluetoothGatt.close();
        connections.remove(device.getAddress());
        callbackSuccess(result, map);

        Operation op = queue.peek();
        if (op != null) {
            if (op.device != null) {
                String d1Address = op.device.getAddress();
                if (d1Address.equals(deviceAddress)) {
                    queueRemove();
                }
            }
        }
    }

    private void discoverAction(MethodCall call, MethodChannel.Result result) {
        Log.d(TAG, "discoverAction()---start--->call.arguments:"+ call.arguments);
        if (isNotInitialized(result, true)) {
            Log.w(TAG, "discoverAction()------>isNotInitialized is true, 574!");
            return;
        }

        String address = call.argument(keyAddress);
        Log.d(TAG, "discoverAction()------>address:"+ address);
        if (isNotAddress(address, result)) {
            Log.w(TAG, "discoverAction()------>isNotAddress is true, 581!");
            return;
        }

        HashMap<Object, Object> connection = wasNeverConnected(address, result);
        if (connection == null) {
            Log.w(TAG, "discoverAction()------>connection is true, 587!");
            return;
        }
        Log.d(TAG, "discoverAction()------>connection.size:"+ connection.size());

        BluetoothGatt bluetoothGatt = (BluetoothGatt) connection.get(keyPeripheral);
        Log.d(TAG, "discoverAction()------>bluetoothGatt:"+ bluetoothGatt);
        BluetoothDevice device = bluetoothGatt.getDevice();
        Log.d(TAG, "discoverAction()------>device:"+ device);
        if (isNotConnected(connection, device, result)) {
            Log.w(TAG, "discoverAction()------>isNotConnected is true, address:"+ device.getAddress());
            return;
        }

        Map<Object, Object> errorMap = new HashMap<>();
        addDevice(errorMap, device);
        int state = Integer.valueOf(connection.get(keyDiscoveredState).toString());
        Log.d(TAG, "discoverAction()------>discoveredState:"+ state);
        if (state == STATE_DISCOVERING) {
            errorMap.put(keyError, errorDiscover);
            errorMap.put(keyMessage, logAlreadyDiscovering);
            Log.w(TAG, "discoverAction()---error--->errMap:"+ errorMap);
            callbackError(result, errorMap);
            return;
        }

        if (state == STATE_DISCOVERED) {
            Map map = getDiscovery(bluetoothGatt);
            Log.d(TAG, "discoverAction()---success--->map:"+ map);
            sendMessage(DISCOVER_RESULT, map);
            callbackSuccess(result, true);
            return;
        }

        connection.put(keyDiscoveredState, STATE_DISCOVERING);
        connection.put(operationDiscover, result);

        boolean clearCache = false;
        if (call.hasArgument("clearCache")) {
            clearCache = (boolean) call.argument("clearCache");
        }
        Log.d(TAG, "discoverAction()------>clearCache:"+ clearCache);
        if (clearCache) {
            refreshDeviceCache(bluetoothGatt);
        }
        if (!bluetoothGatt.discoverServices()) {
            connection.put(keyDiscoveredState, STATE_UNDISCOVERED);
            connection.remove(operationDiscover);
            errorMap.put(keyError, errorDiscover);
            errorMap.put(keyMessage, logDiscoveryFail);
            callbackError(result, errorMap);
        }
    }

    private boolean refreshDeviceCache(BluetoothGatt gatt) {
        try {
            BluetoothGatt localBluetoothGatt = gatt;
            Method localMethod = localBluetoothGatt.getClass().getMethod("refresh", new Class[0]);
            if (localMethod != null) {
                boolean bool = ((Boolean) localMethod.invoke(localBluetoothGatt, new Object[0])).booleanValue();
                return bool;
            }
        }
        catch (Exception localException) {
            Log.e("BLE", "An exception occured while refreshing device cache");
        }
        return false;
    }

    private void writeQ(HashMap<Object, Object> connections, BluetoothGattCharacteristic characteristic, BluetoothGatt gatt) {
        byte[] data = queueQuick.poll();
        if (data == null) {
            Map<Object, Object> map = new HashMap<>();
            addDevice(map, gatt.getDevice());
            addCharacteristic(map, characteristic);
            map.put(keyError, errorWrite);
            map.put(keyMessage,"Queue was empty");
            MethodChannel.Result pluginCallback = GetCallback(characteristic.getUuid(), connections, operationWrite);
            RemoveCallback(characteristic.getUuid(), connections, operationWrite);
            callbackError(pluginCallback, map);
            return;
        }

        if (!characteristic.setValue(data)) {
            queueQuick.clear();
            Map<Object, Object> map = new HashMap<>();
            addDevice(map, gatt.getDevice());
            addCharacteristic(map, characteristic);
            map.put(keyError, errorWrite);
            map.put(keyMessage, logWriteValueNotSet);
            MethodChannel.Result pluginCallback = GetCallback(characteristic.getUuid(), connections, operationWrite);
            RemoveCallback(characteristic.getUuid(), connections, operationWrite);
            callbackError(pluginCallback, map);
            return;
        }

        if (!gatt.writeCharacteristic(characteristic)) {
            queueQuick.clear();
            Map<Object, Object> map = new HashMap<>();
            addDevice(map, gatt.getDevice());
            addCharacteristic(map, characteristic);
            map.put(keyError, errorWrite);
            map.put(keyMessage, logWriteFail);
            MethodChannel.Result pluginCallback = GetCallback(characteristic.getUuid(), connections, operationWrite);
            RemoveCallback(characteristic.getUuid(), connections, operationWrite);
            callbackError(pluginCallback, map);
        }
    }

    private boolean readDescriptorAction(Operation op) {
        MethodCall call = op.call;
        MethodChannel.Result result = op.pluginCallback;

        Log.d(TAG, "readDescriptorAction()---start--->call.arguments:"+ call.arguments);
        if (isNotInitialized(result, true)) {
            return false;
        }

        String address = call.argument(keyAddress);
        Log.d(TAG, "readDescriptorAction()------>address:"+ address);
        if (isNotAddress(address, result)) {
            return false;
        }

        HashMap<Object, Object> connections = wasNeverConnected(address, result);
        if (connections == null) {
            return false;
        }
        Log.d(TAG, "readDescriptorAction()------>connection.size:"+ connections.size());

        BluetoothGatt bluetoothGatt = (BluetoothGatt) connections.get(keyPeripheral);
        BluetoothDevice device = bluetoothGatt.getDevice();
        Log.d(TAG, "readDescriptorAction()------>device:"+ device);
        if (isNotConnected(connections, device, result)) {
            Log.d(TAG, "readDescriptorAction()------>isNotConnected:"+ true);
            return false;
        }

        Log.d(TAG, "readDescriptorAction()------>service:"+ call.argument(keyService));
        String serviceUuid = call.argument(keyService);
        Log.d(TAG, "readDescriptorAction()------>serviceUuid:"+ serviceUuid);
        Log.d(TAG, "readDescriptorAction()------>bluetoothGatt:"+ bluetoothGatt);
        BluetoothGattService service = getService(bluetoothGatt, serviceUuid);
        if (isNotService(service, device, result)) {
            Log.d(TAG, "readDescriptorAction()------>isNotService is true! 776");
            return false;
        }

        String characteristicUuid = call.argument(keyCharacteristic);
        Log.d(TAG, "readDescriptorAction()------>characteristicUuid:"+ characteristicUuid);
        BluetoothGattCharacteristic characteristic = getCharacteristic(characteristicUuid, service);
        Log.d(TAG, "readDescriptorAction()------>characteristic:"+ characteristic);
        if (isNotCharacteristic(characteristic, device, result)) {
            Log.d(TAG, "readDescriptorAction()------>isNotCharacteristic is true! 748");
            return false;
        }

        String descriptorUuid = call.argument(keyDescriptor);
        Log.d(TAG, "readDescriptorAction()------>descriptorUuid:"+ descriptorUuid);
        BluetoothGattDescriptor descriptor = getDescriptor(descriptorUuid, characteristic);
        if (isNotDescriptor(descriptor, device, result)) {
            return false;
        }

        UUID descUuid = descriptor.getUuid();
        UUID charUuid = characteristic.getUuid();
        AddDescriptorCallback(descUuid, charUuid, connections, operationRead, result);

        boolean success = bluetoothGatt.readDescriptor(descriptor);
        if (!success) {
            Map<Object, Object> map = new HashMap<>();
            addDevice(map, device);
            addDescriptor(map, descriptor);
            map.put(keyError, errorReadDescriptor);
            map.put(keyMessage, logReadDescriptorFail);
            Log.d(TAG, "readDescriptorAction()------>result:" + success + ", map:" + map);
            callbackError(result, map);

            RemoveDescriptorCallback(descUuid, charUuid, connections, operationRead);
            return false;
        }

        op.device = device;
        Log.d(TAG, "readDescriptorAction()---end--->device.address:"+ device.getAddress());

        return true;
    }

    private void rssiAction(MethodCall call, MethodChannel.Result result) {
        if (isNotInitialized(result, true)) {
            return;
        }

        String address = call.argument(keyAddress);
        if (isNotAddress(address, result)) {
            return;
        }

        HashMap<Object, Object> connections = wasNeverConnected(address, result);
        if (connections == null) {
            return;
        }

        BluetoothGatt bluetoothGatt = (BluetoothGatt) connections.get(keyPeripheral);
        BluetoothDevice device = bluetoothGatt.getDevice();
        if (isNotConnected(connections, device, result)) {
            return;
        }

        connections.put(keyRssi, result);

        if (!bluetoothGatt.readRemoteRssi()) {
            Map<Object, Object> map = new HashMap<>();
            addDevice(map, device);
            map.put(keyError, errorRssi);
            map.put(keyMessage, logRssiFail);
            callbackError(result, map);
            connections.remove(keyRssi);
        }
    }

    private void isConnectedAction(MethodCall call, MethodChannel.Result result) {
        if (isNotInitialized(result, true)) {
            return;
        }

        String address = call.argument(keyAddress);
        HashMap<Object, Object> connections = wasNeverConnected(address, result);
        if (connections == null) {
            return;
        }

        BluetoothGatt bluetoothGatt = (BluetoothGatt) connections.get(keyPeripheral);

        boolean isConnected = true;
        int state = Integer.valueOf(connections.get(keyState).toString());
        if (state != BluetoothProfile.STATE_CONNECTED) {
            isConnected = false;
        }

        BluetoothDevice device = bluetoothGatt.getDevice();
        Map<Object, Object> map = new HashMap<>();
        map.put(keyIsConnected, isConnected);
        addDevice(map, device);
        callbackSuccess(result, map);
    }

    private void isDiscoveredAction(MethodCall call, MethodChannel.Result result) {
        if (isNotInitialized(result, true)) {
            return;
        }

        String address = call.argument(keyAddress);
        if (isNotAddress(address, result)) {
            return;
        }

        HashMap<Object, Object> connections = wasNeverConnected(address, result);
        if (connections == null) {
            return;
        }

        BluetoothGatt bluetoothGatt = (BluetoothGatt) connections.get(keyPeripheral);
        BluetoothDevice device = bluetoothGatt.getDevice();
        if (isNotConnected(connections, device, result)) {
            return;
        }

        boolean isDiscovered = true;
        int state = Integer.valueOf(connections.get(keyDiscoveredState).toString());
        if (state != STATE_DISCOVERED) {
            isDiscovered = false;
        }

        callbackSuccess(result, isDiscovered);
    }

    private void createScanCallback(MethodChannel.Result result) {
        scanCallback = new ScanCallback() {
            private final String iOSOverflowAreaFlag = "FF4C0001";

            @Override
            public void onBatchScanResults(List<ScanResult> results) {
                Log.d(TAG, "onBatchScanResults()---start--->results.size:"+ results.size());
            }

            @Override
            public void onScanFailed(int errorCode) {
                Log.d(TAG, "onScanFailed()---start--->errorCode:"+ errorCode);
                synchronized (BluetoothPlugin.this) {
                    Map<Object, Object> errMap = new HashMap<>();
                    errMap.put(keyError, errorStartScan);

                    if (errorCode == ScanCallback.SCAN_FAILED_ALREADY_STARTED) {
                        errMap.put(keyMessage, "Scan already started");
                    } else if (errorCode == ScanCallback.SCAN_FAILED_APPLICATION_REGISTRATION_FAILED) {
                        errMap.put(keyMessage, "Application registration failed");
                    } else if (errorCode == ScanCallback.SCAN_FAILED_FEATURE_UNSUPPORTED) {
                        errMap.put(keyMessage, "Feature unsupported");
                    } else if (errorCode == ScanCallback.SCAN_FAILED_INTERNAL_ERROR) {
                        errMap.put(keyMessage, "Internal error");
                    } else {
                        errMap.put(keyMessage, logScanStartFail);
                    }

                    Log.d(TAG, "onScanFailed()------>errMap:"+ errMap);
                }
            }

            @Override
            public void onScanResult(int callbackType, ScanResult result) {
                Log.d(TAG, "onScanResult()---start--->result.rssi:"+ result.getRssi());
                ScanRecord record = result.getScanRecord();
                Log.d(TAG, "onScanResult()---start--->result.scanRecord.deviceName:"+ (record != null ? record.getDeviceName() : null));
                Log.d(TAG, "onScanResult()---start--->result.scanRecord.serviceUuids:"+ (record != null ? record.getServiceUuids() : null));
                synchronized (BluetoothPlugin.this) {
                    Map<Object, Object> map = new HashMap<>();
                    addDevice(map, result.getDevice());
                    String name = null;
                    ScanRecord scanRecord = result.getScanRecord();
                    if (scanRecord != null) {
                        name = scanRecord.getDeviceName();
                    }
                    if (name != null) {
                        name = name.replace("\u0000", "");
                        map.put(keyName, name);
                    }
                    map.put(keyRssi, result.getRssi());
                    byte[] advertisement = scanRecord != null ? scanRecord.getBytes() : new byte[0];
                    map.put(keyAdvertisement, advertisement);
                    map.put(keyStatus, statusScanResult);

                    String dataString = bytesToHex(advertisement);
                    Log.d(TAG, "Device Name: " + name + ", Address: " + result.getDevice().getAddress() + ", Data: " + dataString);

                    // Find "FF4C0001" in data and check the fifth bit of the fifth byte after it
                    int searchIndex = 0;
                    int startIndex;
                    while ((startIndex = dataString.indexOf(this.iOSOverflowAreaFlag, searchIndex)) != -1) {
                        int flagStart = startIndex + this.iOSOverflowAreaFlag.length();
                        int flagEnd = flagStart + 32;
                        if (flagEnd > dataString.length()) {
                            break;
                        }

                        String txPowerLevelHex = dataString.substring(flagStart, flagEnd);
                        txPowerLevelHex = txPowerLevelHex.substring(8, 10);
                        int txPowerLevel = Integer.parseInt(txPowerLevelHex, 16);
                        String txPowerLevelBinary = Integer.toBinaryString(txPowerLevel);
                        while (txPowerLevelBinary.length() < 8) txPowerLevelBinary = "0" + txPowerLevelBinary;

                        char bitValue = txPowerLevelBinary.charAt(4); // 注意：字符串从0开始索引，所以第4位实际上是txPowerLevelBinary的第5个字符
                        if (bitValue == '1') {
                            map.put(keyIsObdeTia, true);
                            break;
                        }
                        searchIndex = flagEnd;
                    }

                    sendMessage(SCAN_RESULT, map);
                    Log.d(TAG, "onScanResult()------>map:"+ map);
                }
            }

            private final char[] HEX_ARRAY = "0123456789ABCDEF".toCharArray();

            // Helper method to convert byte array to hexadecimal string
            public String bytesToHex(byte[] bytes) {
                char[] hexChars = new char[bytes.length * 2];
                for (int j = 0; j < bytes.length; j++) {
                    int v = bytes[j] & 0xFF;
                    hexChars[j * 2] = HEX_ARRAY[v >>> 4];
                    hexChars[j * 2 + 1] = HEX_ARRAY[v & 0x0F];
                }
                return new String(hexChars);
            }
        };
    }

    private String formatUuid(UUID uuid) {
        String fullUuid = uuid.toString().toUpperCase();

        if (fullUuid.startsWith(baseUuidStart) && fullUuid.endsWith(baseUuidEnd)) {
            return fullUuid.substring(4, 8);
        }

        return fullUuid;
    }

    private UUID getUUID(String uuid) {
        if (uuid == null) {
            return null;
        }

        String fullUuid = uuid;
        if (uuid.length() == 4) {
            fullUuid = baseUuidStart + uuid + baseUuidEnd;
        }

        try {
            return UUID.fromString(fullUuid);
        } catch (Exception ex) {
            // ignore
        }
        return null;
    }

    private BluetoothGattService getService(BluetoothGatt bluetoothGatt, String serviceUuid) {
        Log.d(TAG, "getService()------>bluetoothGatt:" + bluetoothGatt);
        Log.d(TAG, "getService()------>serviceUuid:" + serviceUuid);
        UUID uuid = getUUID(serviceUuid);
        Log.d(TAG, "getService()------>uuid:" + uuid);
        BluetoothGattService service = bluetoothGatt.getService(uuid);
        Log.d(TAG, "getService()------>service:" + service);
        if (service == null) {
            return null;
        }

        return service;
    }

    private BluetoothGattCharacteristic getCharacteristic(String characteristicUuid, BluetoothGattService service) {
        UUID uuid = getUUID(characteristicUuid);
        Log.d(TAG, "getCharacteristic()------>uuid:" + uuid);
        BluetoothGattCharacteristic characteristic = service.getCharacteristic(uuid);
        Log.d(TAG, "getCharacteristic()------>characteristic:" + characteristic);
        if (characteristic == null) {
            return null;
        }

        return characteristic;
    }

    private BluetoothGattDescriptor getDescriptor(String descriptorUuid, BluetoothGattCharacteristic characteristic) {
        UUID uuid = getUUID(descriptorUuid);
        BluetoothGattDescriptor descriptor = characteristic.getDescriptor(uuid);
        if (descriptor == null) {
            return null;
        }

        return descriptor;
    }

    private void queueStart() {
        Log.d(TAG, "queueStart()---start--->queue.size:" + queue.size());
        if (queue.size() > 1) {
            return;
        }

        queueNext();
    }

    private void queueNext() {
        Log.d(TAG, "queueNext()---start--->");
        boolean isOpSuccess = true;
        Operation op = queue.peek();
        Log.d(TAG, "queueNext()------>operation:" + op.type);

        if (op.type.equals(operationRead) || op.type.equals(operationWrite)) {

        } else if (op.type.equals("readDescriptor")) {
            isOpSuccess = readDescriptorAction(op);
        } else if (op.type.equals("writeDescriptor")) {

        } else if (op.type.equals(operationSubscribe)) {

        }

        if (!isOpSuccess) {
            queueRemove();
        }
    }

    private void queueRemove() {
        if (queue.size() == 0) {
            return;
        }

        queue.poll();
        if (queue.size() == 0) {
            return;
        }

        queueNext();
    }

    private HashMap<Object, Object> EnsureCallback(UUID identifier, HashMap<Object, Object> connections) {
        HashMap<Object, Object> callback = (HashMap<Object, Object>) connections.get(identifier);
        if (callback != null) {
            return callback;
        }

        HashMap<Object, Object> map = new HashMap<>();
        connections.put(identifier, map);
        return map;
    }

    private MethodChannel.Result GetCallback(UUID identifier, HashMap<Object, Object> connections, String operation) {
        HashMap<Object, Object> callback = (HashMap<Object, Object>) connections.get(identifier);
        if (callback == null) {
            return null;
        }

        return (MethodChannel.Result) callback.get(operation);
    }

    private MethodChannel.Result[] GetCallbacks(HashMap<Object, Object> connections) {
        ArrayList<MethodChannel.Result> callbacks = new ArrayList<>();
        for (Object key : connections.keySet()) {
            if (key instanceof String) {
                String operation = (String) key;
                if (operation.equals(operationDiscover) || operation.equals(operationRssi) || operation.equals(operationMtu)) {
                    MethodChannel.Result callback = (MethodChannel.Result) connections.get(key);
                    if (callback == null) {
                        continue;
                    }

                    callbacks.add(callback);
                }
            } else if (key instanceof UUID) {
                HashMap<Object, Object> map = (HashMap<Object, Object>) connections.get(key);
                GetMoreCallbacks(map, callbacks);
            }
        }

        return callbacks.toArray(new MethodChannel.Result[callbacks.size()]);
    }

    private void GetMoreCallbacks(HashMap<Object, Object> connections, ArrayList<MethodChannel.Result> callbacks) {
        for (Object key : connections.keySet()) {
            if (key instanceof UUID) {
                GetMoreCallbacks((HashMap<Object, Object>) connections.get(key), callbacks);
                continue;
            }

            if (!(key instanceof String)) {
                continue;
            }

            MethodChannel.Result callback = (MethodChannel.Result) connections.get(key);
            if (callback == null) {
                continue;
            }

            callbacks.add(callback);
        }
    }

    private void RemoveCallback(UUID identifier, HashMap<Object, Object> connections, String operation) {
        HashMap<Object, Object> callback = (HashMap<Object, Object>) connections.get(identifier);
        if (callback == null) {
            return;
        }

        callback.remove(operation);
    }

    private HashMap<Object, Object> EnsureDescriptorCallback(UUID identifier, UUID characteristicIdentifier, HashMap<Object, Object> connections) {
        HashMap<Object, Object> callback = EnsureCallback(characteristicIdentifier, connections);
        HashMap<Object, Object> descriptorCallback = (HashMap<Object, Object>) callback.get(identifier);

        if (descriptorCallback != null) {
            return descriptorCallback;
        }

        HashMap<Object, Object> map = new HashMap<>();
        callback.put(identifier, map);
        return map;
    }

    private void AddDescriptorCallback(UUID identifier, UUID characteristicIdentifier, HashMap<Object, Object> connections, String operation, MethodChannel.Result pluginCallback) {
        HashMap<Object, Object> callback = EnsureDescriptorCallback(identifier, characteristicIdentifier, connections);
        callback.put(operation, pluginCallback);
    }

    private MethodChannel.Result GetDescriptorCallback(UUID identifier, UUID characteristicIdentifier, HashMap<Object, Object> connections, String operation) {
        HashMap<Object, Object> characteristicCallback = (HashMap<Object, Object>) connections.get(characteristicIdentifier);
        if (characteristicCallback == null) {
            return null;
        }

        HashMap<Object, Object> descriptorCallback = (HashMap<Object, Object>) characteristicCallback.get(identifier);
        if (descriptorCallback == null) {
            return null;
        }

        return  (MethodChannel.Result) descriptorCallback.get(operation);
    }

    private void RemoveDescriptorCallback(UUID identifier, UUID characteristicIdentifier, HashMap<Object, Object> connections, String operation) {
        HashMap<Object, Object> characteristicCallback = (HashMap<Object, Object>) connections.get(characteristicIdentifier);
        if (characteristicCallback == null) {
            return;
        }

        HashMap<Object, Object> descriptorCallback = (HashMap<Object, Object>) characteristicCallback.get(identifier);
        if (descriptorCallback == null) {
            return;
        }

        descriptorCallback.remove(operation);
    }

    private boolean isNotInitialized(MethodChannel.Result result, boolean isEnabled) {
        if (bluetoothAdapter == null) {
            Map<Object, Object> map = new HashMap<>();
            map.put(keyError, errorInitialize);
            map.put(keyMessage, logNotInit);
            callbackError(result, map);
            return true;
        }

        if (isEnabled) {
            return isNotEnabled(result);
        }

        return false;
    }

    private boolean isNotEnabled(MethodChannel.Result result) {
        if (!bluetoothAdapter.isEnabled()) {
            Map<Object, Object> map = new HashMap<>();
            map.put(keyError, errorEnable);
            map.put(keyMessage, logNotEnabled);
            callbackError(result, map);
            return true;
        }

        return false;
    }

    private boolean isNotAddress(String address, MethodChannel.Result result) {
        if (address == null) {
            Map<Object, Object> map = new HashMap<>();
            map.put(keyError, errorConnect);
            map.put(keyMessage, logNoAddress);
            callbackError(result, map);
            return true;
        }

        return false;
    }

    private boolean isNotService(BluetoothGattService service, BluetoothDevice device, MethodChannel.Result result) {
        Log.d(TAG, "isNotService()------>address:"+ device.getAddress()+", pluginCallback:"+ result);
        Log.d(TAG, "isNotService()------>service:"+ service);
        if (service != null) {
            return false;
        }

        Map<Object, Object> map = new HashMap<>();
        map.put(keyError, errorService);
        map.put(keyMessage, logNoService);
        addDevice(map, device);
        result.error(errorService, logNoService, ""+"address:"+device.getAddress());
        return true;
    }

    private boolean isNotCharacteristic(BluetoothGattCharacteristic characteristic, BluetoothDevice device, MethodChannel.Result result) {
        if (characteristic != null) {
            return false;
        }

        Map<Object, Object> map = new HashMap<>();
        map.put(keyError, errorCharacteristic);
        map.put(keyMessage, logNoCharacteristic);
        addDevice(map, device);
        callbackError(result, map);
        return true;
    }

    private boolean isNotDescriptor(BluetoothGattDescriptor descriptor, BluetoothDevice device, MethodChannel.Result result) {
        if (descriptor != null) {
            return false;
        }

        Map<Object, Object> map = new HashMap<>();
        map.put(keyError, errorDescriptor);
        map.put(keyMessage, logNoDescriptor);
        addDevice(map, device);
        callbackError(result, map);
        return true;
    }

    private boolean isNotDisconnected(HashMap<Object, Object> connections, BluetoothDevice device, MethodChannel.Result result) {
        int state = Integer.valueOf(connections.get(keyState).toString());
        if (state == BluetoothProfile.STATE_DISCONNECTED) {
            return false;
        }

        Map<Object, Object> map = new HashMap<>();
        map.put(keyError, errorIsNotDisconnected);
        map.put(keyMessage, logIsNotDisconnected);
        addDevice(map, device);
        callbackError(result, map);
        return true;
    }

    private boolean isDisconnected(HashMap<Object, Object> connections, BluetoothDevice device, MethodChannel.Result result) {
        int state = Integer.valueOf(connections.get(keyState).toString());
        if (state != BluetoothProfile.STATE_DISCONNECTED) {
            return false;
        }

        Map<Object, Object> map = new HashMap<>();
        map.put(keyError, errorIsDisconnected);
        map.put(keyMessage, logIsDisconnected);
        addDevice(map, device);
        callbackError(result, map);
        return true;
    }

    private boolean isNotConnected(HashMap<Object, Object> connections, BluetoothDevice device, MethodChannel.Result result) {
        int state = Integer.valueOf(connections.get(keyState).toString());
        if (state == BluetoothProfile.STATE_CONNECTED) {
            return false;
        }

        Map<Object, Object> map = new HashMap<>();
        map.put(keyError, errorIsNotConnected);
        map.put(keyMessage, logIsNotConnected);
        addDevice(map, device);
        callbackError(result, map);
        return true;
    }

    private boolean wasConnected(String address, MethodChannel.Result result) {
        HashMap<Object, Object> connections = getValueFromConnections(address);
        if (connections != null) {
            BluetoothDevice device = ((BluetoothGatt) connections.get(keyPeripheral)).getDevice();

            Map<Object, Object> map = new HashMap<>();
            map.put(keyError, errorConnect);
            map.put(keyMessage, logPreviouslyConnected);
            addDevice(map, device);
            callbackError(result, map);
            return true;
        }

        return false;
    }
    void putValueToConnections(String deviceAddress, HashMap<Object, Object> connection){
        connections.put(deviceAddress, connection);
        Log.d(TAG, "putValueToConnections()------>connections.size:"+ connections.size());
    }
    HashMap<Object, Object> getValueFromConnections(String deviceAddress){
        HashMap<Object, Object> connection = connections.get(deviceAddress);
        Log.d(TAG, "getValueFromConnections()------>connections.size:"+ connections.size());
        return connection;
    }

    private HashMap<Object, Object> wasNeverConnected(String address, MethodChannel.Result result) {
        HashMap<Object, Object> connections = getValueFromConnections(address);
        if (connections != null) {
            return connections;
        }

        Map<Object, Object> map = new HashMap<>();
        map.put(keyError, errorNeverConnected);
        map.put(keyMessage, logNeverConnected);
        map.put(keyAddress, address);
        callbackError(result, map);
        return null;
    }

    private void addDevice(Map<Object, Object> map, BluetoothDevice device) {
        String address = device.getAddress();
        String name = device.getName();
        if (address != null) {
            map.put(keyAddress, address);
        }

        if (name != null) {
            map.put(keyName, name);
        }
    }

    private void addService(Map<Object, Object> map, BluetoothGattService service) {
        map.put(keyService, formatUuid(service.getUuid()));
    }

    private void addCharacteristic(Map<Object, Object> map, BluetoothGattCharacteristic characteristic) {
        addService(map, characteristic.getService());
        map.put(keyCharacteristic, formatUuid(characteristic.getUuid()));
    }

    private void addDescriptor(Map<Object, Object> map, BluetoothGattDescriptor descriptor) {
        addCharacteristic(map, descriptor.getCharacteristic());
        map.put(keyDescriptor, formatUuid(descriptor.getUuid()));
    }

    private UUID[] getServiceUuids(List<String> savedServiceUuids) {
        if (savedServiceUuids == null || savedServiceUuids.isEmpty()) {
            return new UUID[0];
        }

        List<UUID> sUUIDs = new ArrayList<>();
        for (int i = 0; i < savedServiceUuids.size(); i++) {
            String serviceUuid = savedServiceUuids.get(i);
            if (serviceUuid == null) {
                continue;
            }

            if (serviceUuid.length() == 4) {
                serviceUuid = baseUuidStart + serviceUuid + baseUuidEnd;
            }

            try {
                sUUIDs.add(UUID.fromString(serviceUuid));
            } catch (Exception e) {
                // ignore invalid uuid
            }
        }

        return sUUIDs.toArray(new UUID[sUUIDs.size()]);
    }

    private Map getDiscovery(BluetoothGatt gatt) {
        Map<Object, Object> map = new HashMap<>();
        BluetoothDevice device = gatt.getDevice();
        map.put(keyStatus, statusDiscovered);
        addDevice(map, device);
        List<Map<Object, Object>> characteristicList;
        List<Map> list = new ArrayList<>();
        List<BluetoothGattService> services = gatt.getServices();
        Map<Object, Object> discoveryMap;
        for (BluetoothGattService service : services) {
            discoveryMap = new HashMap<>();
            discoveryMap.put(keyUuid, formatUuid(service.getUuid()));
            List<BluetoothGattCharacteristic> characteristics = service.getCharacteristics();
            characteristicList = new ArrayList<>();
            Map<Object, Object> characteristicMap;
            List<Map<Object, Object>> descriptorList;
            for (BluetoothGattCharacteristic characteristic : characteristics) {
                characteristicMap = new HashMap<>();
                characteristicMap.put(keyUuid, formatUuid(characteristic.getUuid()));
                characteristicMap.put(keyProperties, getProperties(characteristic));
                characteristicMap.put(keyPermissions, getPermissions(characteristic));
                descriptorList = new ArrayList<>();
                for (BluetoothGattDescriptor descriptor : characteristic.getDescriptors()) {
                    Map<Object, Object> descriptorMap = new HashMap<>();
                    descriptorMap.put(keyUuid, formatUuid(descriptor.getUuid()));
                    descriptorMap.put(keyPermissions, getPermissions(descriptor));
                    Log.d(TAG, "getDiscovery()------>descriptorMap:"+ descriptorMap);
                    descriptorList.add(descriptorMap);
                }
                Log.d(TAG, "getDiscovery()------>descriptorList:"+ descriptorList);
                characteristicMap.put(keyDescriptors, descriptorList);
                Log.d(TAG, "getDiscovery()------>characteristicMap:"+ characteristicMap);
                characteristicList.add(characteristicMap);
            }
            Log.d(TAG, "getDiscovery()------> characteristicList:"+ characteristicList);

            discoveryMap.put(keyCharacteristics, characteristicList);
            list.add(discoveryMap);
        }

        Log.d(TAG, "getDiscovery()------>list:"+ list);
        map.put(keyServices, list);
        return  map;
    }

    private Map getProperties(BluetoothGattCharacteristic characteristic) {
        int property = characteristic.getProperties();
        Map<Object, Object> map = new HashMap<>();

        if ((property & BluetoothGattCharacteristic.PROPERTY_BROADCAST) == BluetoothGattCharacteristic.PROPERTY_BROADCAST) {
            map.put(propertyBroadcast, true);
        }

        if ((property & BluetoothGattCharacteristic.PROPERTY_READ) == BluetoothGattCharacteristic.PROPERTY_READ) {
            map.put(propertyRead, true);
        }

        if ((property & BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE) == BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE) {
            map.put(propertyWriteWithoutResponse, true);
        }

        if ((property & BluetoothGattCharacteristic.PROPERTY_WRITE) == BluetoothGattCharacteristic.PROPERTY_WRITE) {
            map.put(propertyWrite, true);
        }

        if ((property & BluetoothGattCharacteristic.PROPERTY_NOTIFY) == BluetoothGattCharacteristic.PROPERTY_NOTIFY) {
            map.put(propertyNotify, true);
        }

        if ((property & BluetoothGattCharacteristic.PROPERTY_INDICATE) == BluetoothGattCharacteristic.PROPERTY_INDICATE) {
            map.put(propertyIndicate, true);
        }

        if ((property & BluetoothGattCharacteristic.PROPERTY_SIGNED_WRITE) == BluetoothGattCharacteristic.PROPERTY_SIGNED_WRITE) {
            map.put(propertyAuthenticatedSignedWrites, true);
        }

        if ((property & BluetoothGattCharacteristic.PROPERTY_EXTENDED_PROPS) == BluetoothGattCharacteristic.PROPERTY_EXTENDED_PROPS) {
            map.put(propertyExtendedProperties, true);
        }

        if ((property & 0x100) == 0x100) {
            map.put(propertyNotifyEncryptionRequired, true);
        }

        if ((property & 0x200) == 0x200) {
            map.put(propertyIndicateEncryptionRequired, true);
        }

        return map;
    }

    private Map getPermissions(BluetoothGattCharacteristic characteristic) {
        int permission = characteristic.getPermissions();
        Map<Object, Object> map = new HashMap<>();

        if ((permission & BluetoothGattCharacteristic.PERMISSION_READ) == BluetoothGattCharacteristic.PERMISSION_READ) {
            map.put(permissionRead, true);
        }

        if ((permission & BluetoothGattCharacteristic.PERMISSION_READ_ENCRYPTED) == BluetoothGattCharacteristic.PERMISSION_READ_ENCRYPTED) {
            map.put(permissionReadEncrypted, true);
        }

        if ((permission & BluetoothGattCharacteristic.PERMISSION_READ_ENCRYPTED_MITM) == BluetoothGattCharacteristic.PERMISSION_READ_ENCRYPTED_MITM) {
            map.put(permissionReadEncryptedMITM, true);
        }

        if ((permission & BluetoothGattCharacteristic.PERMISSION_WRITE) == BluetoothGattCharacteristic.PERMISSION_WRITE) {
            map.put(permissionWrite, true);
        }

        if ((permission & BluetoothGattCharacteristic.PERMISSION_WRITE_ENCRYPTED) == BluetoothGattCharacteristic.PERMISSION_WRITE_ENCRYPTED) {
            map.put(permissionWriteEncrypted, true);
        }

        if ((permission & BluetoothGattCharacteristic.PERMISSION_WRITE_ENCRYPTED_MITM) == BluetoothGattCharacteristic.PERMISSION_WRITE_ENCRYPTED_MITM) {
            map.put(permissionWriteEncryptedMITM, true);
        }

        if ((permission & BluetoothGattCharacteristic.PERMISSION_WRITE_SIGNED) == BluetoothGattCharacteristic.PERMISSION_WRITE_SIGNED) {
            map.put(permissionWriteSigned, true);
        }

        if ((permission & BluetoothGattCharacteristic.PERMISSION_WRITE_SIGNED_MITM) == BluetoothGattCharacteristic.PERMISSION_WRITE_SIGNED_MITM) {
            map.put(permissionWriteSignedMITM, true);
        }

        return map;
    }

    private Map getPermissions(BluetoothGattDescriptor descriptor) {
        int permission = descriptor.getPermissions();
        Map<Object, Object> map = new HashMap<>();

        if ((permission & BluetoothGattDescriptor.PERMISSION_READ) == BluetoothGattDescriptor.PERMISSION_READ) {
            map.put(permissionRead, true);
        }

        if ((permission & BluetoothGattDescriptor.PERMISSION_READ_ENCRYPTED) == BluetoothGattDescriptor.PERMISSION_READ_ENCRYPTED) {
            map.put(permissionReadEncrypted, true);
        }

        if ((permission & BluetoothGattDescriptor.PERMISSION_READ_ENCRYPTED_MITM) == BluetoothGattDescriptor.PERMISSION_READ_ENCRYPTED_MITM) {
            map.put(permissionReadEncryptedMITM, true);
        }

        if ((permission & BluetoothGattDescriptor.PERMISSION_WRITE) == BluetoothGattDescriptor.PERMISSION_WRITE) {
            map.put(permissionWrite, true);
        }

        if ((permission & BluetoothGattDescriptor.PERMISSION_WRITE_ENCRYPTED) == BluetoothGattDescriptor.PERMISSION_WRITE_ENCRYPTED) {
            map.put(permissionWriteEncrypted, true);
        }

        if ((permission & BluetoothGattDescriptor.PERMISSION_WRITE_ENCRYPTED_MITM) == BluetoothGattDescriptor.PERMISSION_WRITE_ENCRYPTED_MITM) {
            map.put(permissionWriteEncryptedMITM, true);
        }

        if ((permission & BluetoothGattDescriptor.PERMISSION_WRITE_SIGNED) == BluetoothGattDescriptor.PERMISSION_WRITE_SIGNED) {
            map.put(permissionWriteSigned, true);
        }

        if ((permission & BluetoothGattDescriptor.PERMISSION_WRITE_SIGNED_MITM) == BluetoothGattDescriptor.PERMISSION_WRITE_SIGNED_MITM) {
            map.put(permissionWriteSignedMITM, true);
        }

        return map;
    }

    private void callbackError(MethodChannel.Result result, Object map) {
        Log.d(TAG, "callbackError()------>pluginCallback:"+ result+ ", obj:"+map);
        uiHandler.post(() -> result.error(null, null, map));
    }

    private void callbackSuccess(MethodChannel.Result result, Object o) {
        Log.d(TAG, "callbackSuccess()------>pluginCallback:"+ result+ ", obj:"+o);
        uiHandler.post(() -> result.success(o));
    }

    //蓝牙状态监听
    private void onStateChange(boolean available) {
        synchronized (BluetoothPlugin.class) {
            for(int i = 0; i < stateListeners.size(); i++) {
                stateListeners.get(i).onChange(available);
            }
            stateListeners.clear();
        }
    }

    private void isEnabled(MethodChannel.Result result) {
        result.success(BleBluetoothManager.getInstance().isBluetoothEnabled(context));
    }

    private void isBluetoothSupported(MethodChannel.Result result) {
        result.success(BleBluetoothManager.getInstance().isBluetoothSupported(context));
    }

    private void enable(MethodChannel.Result result) {
        IBleStateListener listener = state -> {
            result.success(state);
        };
        stateListeners.add(listener);
        BleBluetoothManager.getInstance().enableBluetooth(context);
    }

    private void disable(MethodChannel.Result result) {
        IBleStateListener listener = state -> {
            result.success(state);
        };
        stateListeners.add(listener);
        BleBluetoothManager.getInstance().disableBluetooth(context);
    }
}
