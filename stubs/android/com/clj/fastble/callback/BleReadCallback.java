/*
 * Stand-in for the FastBle library (com.clj.fastble), which no registry serves here. Written from
 * the app's callers (DataConfigBleService, BleProximityActivity). No radio is used: BleManager
 * simulates the tracker (see BleManager).
 */
package com.clj.fastble.callback;

import com.clj.fastble.exception.BleException;

/** Result of a characteristic read, delivered on the main looper. */
public abstract class BleReadCallback {

    public abstract void onReadSuccess(byte[] data);

    public abstract void onReadFailure(BleException exception);
}
