/*
 * Holds a tracker's BLE configuration: its id, an updated packet string and a config version
 * number. Ordering, equality and hashing use only trackerId, so sets and maps keep one entry per
 * tracker.
 */
package com.se.cpodmini.model;

import androidx.annotation.NonNull;

public class BleConfig implements  Comparable<BleConfig> {
    private String trackerId;
    private String updatedPacket;

    public String getUpdatedPacket() {
        return updatedPacket;
    }

    public void setUpdatedPacket(String updatedPacket) {
        this.updatedPacket = updatedPacket;
    }

    public int getConfigVersion() {
        return configVersion;
    }

    public void setConfigVersion(int configVersion) {
        this.configVersion = configVersion;
    }

    private int configVersion;


    public String getTrackerId() {
        return trackerId;
    }

    public void setTrackerId(String trackerId) {
        this.trackerId = trackerId;
    }




    @Override
    public int compareTo(@NonNull BleConfig tracker) {
        return this.trackerId.compareTo(tracker.getTrackerId());
    }

    @Override
    public boolean equals(java.lang.Object obj) {

        // A null argument, or a null trackerId on either side, gives false. An argument that is
        // not a BleConfig throws ClassCastException.
        if(obj==null ){
            return false;
        }
        BleConfig tracker=(BleConfig)obj;
        if(tracker==null || tracker.getTrackerId()==null || this.trackerId==null){
            return false;
        }
        if(this.trackerId.equals(tracker.getTrackerId())){
            return true;
        }
        return false;
    }

    @Override
    public int hashCode() {
        // trackerId must be set, because a null id throws NullPointerException here.
        return (this.getTrackerId().hashCode()*1111111);
    }
}
