/*
 * Stand-in for the FastBle library (com.clj.fastble), which no registry serves here. Written from
 * the app's callers (DataConfigBleService, BleProximityActivity). No radio is used: BleManager
 * simulates the tracker (see BleManager).
 */
package com.clj.fastble.exception;

/** Why a BLE operation failed. */
public class BleException {

    private final int code;
    private final String description;

    /**
     * FastBle also offers getCode and getDescription.
     */
    public BleException(int code, String description) {
        this.code = code;
        this.description = description;
    }

    @Override
    public String toString() {
        return "BleException { code=" + code + ", description='" + description + "' }";
    }
}
