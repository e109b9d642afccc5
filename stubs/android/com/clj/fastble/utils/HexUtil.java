/*
 * Stand-in for the FastBle library (com.clj.fastble), which no registry serves here. Written from
 * the app's callers (DataConfigBleService, BleProximityActivity). No radio is used: BleManager
 * simulates the tracker (see BleManager).
 */
package com.clj.fastble.utils;

/** Hex text of byte arrays. */
public class HexUtil {

    private static final char[] DIGITS_LOWER = "0123456789abcdef".toCharArray();

    /** Two lower-case hex digits per byte, e.g. {0x0A, 0xFF} gives "0aff". */
    public static char[] encodeHex(byte[] data) {
        char[] out = new char[data.length * 2];
        for (int i = 0; i < data.length; i++) {
            out[2 * i] = DIGITS_LOWER[(data[i] >> 4) & 0x0F];
            out[2 * i + 1] = DIGITS_LOWER[data[i] & 0x0F];
        }
        return out;
    }
}
