/*
 * Pairs a tracker id with an integer sync state. Ordering, equality and hashing look only at
 * trackerId, so changing the sync state of an entry does not move it in a set or map.
 */
package com.se.cpodmini.model;

import androidx.annotation.NonNull;

public class BleSyncState implements  Comparable<BleSyncState> {

    private int syncState;
    public String getTrackerId() {
        return trackerId;
    }

    public void setTrackerId(String trackerId) {
        this.trackerId = trackerId;
    }

    private String trackerId;


    public BleSyncState(String trackerId,int syncState) {
        this.trackerId=trackerId;
        this.syncState=syncState;
    }


    @Override
    public int compareTo(@NonNull BleSyncState tracker) {
        return this.trackerId.compareTo(tracker.getTrackerId());
    }

    @Override
    public boolean equals(java.lang.Object obj) {

        // A null argument, or a null trackerId on either side, gives false. An argument that is
        // not a BleSyncState throws ClassCastException.
        if(obj==null ){
            return false;
        }
        BleSyncState tracker=(BleSyncState)obj;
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

    public int getSyncState() {
        return syncState;
    }

    public void setSyncState(int syncState) {
        this.syncState = syncState;
    }
}
