package com.se.cpodmini.utils;

/**
 * Holds a request code and a sync state, both set at construction and changeable through setters.
 */
public class BleSyncStatusEvent {
    private int requestCode;
    private int syncState;

    /**
     * Constant value 1 for use as the event's request code.
     */
    public static final int SYNC_STATE_CHANGED = 1;

    public BleSyncStatusEvent(int requestCode,int state){
        this.requestCode = requestCode;
        this.syncState = state;
    }

    public int getSyncState() {
        return syncState;
    }

    public void setSyncState(int syncState) {
        this.syncState = syncState;
    }

    public int getRequestCode() {
        return requestCode;
    }

    public void setRequestCode(int requestCode) {
        this.requestCode = requestCode;
    }
}
