/*
 * Stand-in for the FastBle library (com.clj.fastble), which no registry serves here. Written from
 * the app's callers (DataConfigBleService, BleProximityActivity). No radio is used: BleManager
 * simulates the tracker (see BleManager).
 */
package com.clj.fastble.callback;

import com.clj.fastble.data.BleDevice;

import java.util.List;

/** Scan events, delivered on the main looper. */
public abstract class BleScanCallback {

    /** success is false when the scan could not start (not initialised, or a scan is running). */
    public abstract void onScanStarted(boolean success);

    /** A device matching the scan rule was seen; each device is reported once per scan. */
    public abstract void onScanning(BleDevice bleDevice);

    /** The scan timed out or was cancelled; scanResultList holds the devices seen. */
    public abstract void onScanFinished(List<BleDevice> scanResultList);
}
