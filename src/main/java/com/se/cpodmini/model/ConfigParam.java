/*
 * Gson model of one configKey/configValue pair; both are read as strings, and either is null when
 * its key is missing from the JSON.
 */
package com.se.cpodmini.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * One key/value entry of the server's config array.
 */
public class ConfigParam {

    @SerializedName("configKey")
    @Expose
    private String configKey;
    @SerializedName("configValue")
    @Expose
    private String configValue;

    public String getConfigKey() {
        return configKey;
    }

    public String getConfigValue() {
        return configValue;
    }
}
