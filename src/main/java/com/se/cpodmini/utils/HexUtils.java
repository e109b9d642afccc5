/*
 * Hashes text with SHA-256 and converts between bytes, hex text and characters, reading or writing
 * two hex digits per byte.
 */
package com.se.cpodmini.utils;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Conversions between bytes, hex text and ASCII for the tracker's Bluetooth packets.
 */
public class HexUtils {

    public byte[] getHash(String text) {
        try {
            // The Java platform must support SHA-256, so the catch only turns the checked
            // exception into an unchecked one.
            return MessageDigest.getInstance("SHA-256").digest(text.getBytes(StandardCharsets.UTF_8));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    public String bytesToHex(byte[] bytes) {
        StringBuilder hex = new StringBuilder();
        for (byte b : bytes) {
            // Masking with 0xFF stops negative bytes from sign-extending: -1 becomes 255 and
            // prints as FF.
            hex.append(String.format("%02X", b & 0xFF));
        }
        return hex.toString();
    }

    public String hexToASCII(String hex) {
        StringBuilder ascii = new StringBuilder();
        // Stepping in pairs drops a trailing odd digit: "414" gives "A".
        for (int i = 0; i + 1 < hex.length(); i += 2) {
            ascii.append((char) Integer.parseInt(hex.substring(i, i + 2), 16));
        }
        return ascii.toString();
    }

    public static byte[] hexStringToByteArray(String hex) {
        // An odd length loses its last digit. A pair that is not hex throws NumberFormatException.
        byte[] data = new byte[hex.length() / 2];
        for (int i = 0; i < data.length; i++) {
            data[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        }
        return data;
    }
}
