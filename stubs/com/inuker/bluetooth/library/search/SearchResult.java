// Stand-in for BluetoothKit (com.inuker.bluetooth:library is not served): one device a search found.
package com.inuker.bluetooth.library.search;

public class SearchResult {
    public int rssi;
    private final String name;
    private final String address;

    public SearchResult(String name, String address, int rssi) {
        this.name = name;
        this.address = address;
        this.rssi = rssi;
    }

    public String getName() {
        return name != null ? name : "NULL";
    }

    public String getAddress() {
        return address;
    }
}
