/*
 * Stand-in for the FastBle library (com.clj.fastble), which no registry serves here. Written from
 * the app's callers (DataConfigBleService, BleProximityActivity). No radio is used: BleManager
 * simulates the tracker (see BleManager).
 */
package com.clj.fastble.scan;

/** What a scan looks for and how long it runs. */
public class BleScanRuleConfig {

    /** Scan length when no timeout is set, in milliseconds. */
    public static final long DEFAULT_SCAN_TIME_OUT = 10000;

    private final String deviceMac;
    private final long scanTimeOut;

    private BleScanRuleConfig(Builder builder) {
        this.deviceMac = builder.deviceMac;
        this.scanTimeOut = builder.scanTimeOut;
    }

    /** Only this MAC is reported; null or empty reports every device. */
    public String getDeviceMac() {
        return deviceMac;
    }

    public long getScanTimeOut() {
        return scanTimeOut;
    }

    public static class Builder {
        private String deviceMac;
        private long scanTimeOut = DEFAULT_SCAN_TIME_OUT;

        public Builder setDeviceMac(String mac) {
            this.deviceMac = mac;
            return this;
        }

        public Builder setScanTimeOut(long timeOut) {
            this.scanTimeOut = timeOut;
            return this;
        }

        public BleScanRuleConfig build() {
            return new BleScanRuleConfig(this);
        }
    }
}
