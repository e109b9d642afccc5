package com.se.cpodmini.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * Reply to the get-user request. The JSON key "object" holds the profile; Object here is
 * model.Object, not java.lang.Object.
 */
public class UserInfo {

    @SerializedName("status")
    @Expose
    private String status;
    @SerializedName("object")
    @Expose
    private Object object;

    public String getStatus() {
        return status;
    }

    /**
     * Null when the reply has no "object" key; check it before reading the profile.
     */
    public Object getObject() {
        return object;
    }
}
