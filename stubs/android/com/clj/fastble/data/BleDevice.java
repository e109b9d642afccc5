/*
 * Stand-in for the FastBle library (com.clj.fastble), which no registry serves here. Written from
 * the app's callers (DataConfigBleService, BleProximityActivity). No radio is used: BleManager
 * simulates the tracker (see BleManager).
 */
package com.clj.fastble.data;

/** A device seen by a scan or connected to: its MAC address and its signal strength. */
public class BleDevice {

    private final String mac;
    private final int rssi;

    /**
     * FastBle builds it from a BluetoothDevice.
     */
    public BleDevice(String mac, int rssi) {
        this.mac = mac;
        this.rssi = rssi;
    }

    public String getMac() {
        return mac;
    }

    /** Signal strength in dBm. */
    public int getRssi() {
        return rssi;
    }
}
