/*
 * Stand-in for the FastBle library (com.clj.fastble), which no registry serves here. Written from
 * the app's callers (DataConfigBleService, BleProximityActivity). No radio is used: BleManager
 * simulates the tracker (see BleManager).
 */
package com.clj.fastble.callback;

import com.clj.fastble.exception.BleException;

/** Result of a characteristic write, delivered on the main looper. */
public abstract class BleWriteCallback {

    /** current and total count the packets written; justWrite is the data of this packet. */
    public abstract void onWriteSuccess(int current, int total, byte[] justWrite);

    public abstract void onWriteFailure(BleException exception);
}
