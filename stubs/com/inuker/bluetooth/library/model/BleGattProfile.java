// Stand-in for BluetoothKit (com.inuker.bluetooth:library is not served): the GATT profile a connect
// answers with; the simulated device reports the services it was given.
package com.inuker.bluetooth.library.model;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class BleGattProfile {
    private final List<UUID> services;

    public BleGattProfile(List<UUID> services) {
        this.services = new ArrayList<>(services);
    }

    public List<UUID> getServices() {
        return services;
    }
}
