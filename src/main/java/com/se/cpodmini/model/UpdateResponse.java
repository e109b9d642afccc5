package com.se.cpodmini.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * Reply to a tracker configuration update. The JSON key "object" holds the BLE sync data.
 */
public class UpdateResponse {

    @SerializedName("object")
    @Expose
    private UpdateObject object;

    public UpdateObject getObject() {
        // Null when the reply has no "object" key, so callers must check it before reading the
        // sync data.
        return object;
    }

    /**
     * byteArray is the config packet as a hex string. configVersion is kept as a String, so a
     * numeric JSON value arrives as its text and callers parse it.
     */
    public static class UpdateObject {

        @SerializedName("bleSync")
        @Expose
        private boolean bleSync;
        @SerializedName("byteArray")
        @Expose
        private String byteArray;
        @SerializedName("configVersion")
        @Expose
        private String configVersion;

        public boolean isBleSync() {
            return bleSync;
        }

        public String getByteArray() {
            return byteArray;
        }

        public String getConfigVersion() {
            return configVersion;
        }
    }
}
