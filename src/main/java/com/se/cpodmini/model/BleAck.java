package com.se.cpodmini.model;

/**
 * The time a tracker's BLE config was last acknowledged. Entries are equal by trackerId only, so
 * contains, indexOf and remove find the stored entry of a tracker whatever its timestamp.
 */
public class BleAck {

    private String trackerId;
    private String timestamp;

    public void setTrackerId(String trackerId) {
        this.trackerId = trackerId;
    }

    public void setTimestamp(String timestamp) {
        this.timestamp = timestamp;
    }

    // Inside this package the simple name Object means model.Object, so the parameter is spelled
    // out as java.lang.Object to override equals.
    @Override
    public boolean equals(java.lang.Object obj) {
        if (!(obj instanceof BleAck)) {
            return false;
        }
        BleAck ack = (BleAck) obj;
        // Entries with a null trackerId never match, so two unset entries are not taken for the
        // same tracker.
        if (this.trackerId == null || ack.trackerId == null) {
            return false;
        }
        return this.trackerId.equals(ack.trackerId);
    }

    @Override
    public int hashCode() {
        // Hashes by trackerId alone to agree with equals; timestamp must stay out of both.
        return trackerId == null ? 0 : trackerId.hashCode();
    }
}
