package com.se.cpodmini.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * A user the tracker is shared with, or an SMS receiver. Serializable because lists of it travel
 * as an ArrayList extra. receiverType is set locally: 1 is an SMS receiver, 2 is an app user.
 */
public class FriendList implements Serializable {

    /**
     * Every field must stay Serializable, or passing a list of these as an extra fails.
     */
    @SerializedName("id")
    @Expose
    private Integer id;
    @SerializedName("firstName")
    @Expose
    private String firstName;
    @SerializedName("lastName")
    @Expose
    private String lastName;
    @SerializedName("name")
    @Expose
    private String name;
    @SerializedName("mobile")
    @Expose
    private String mobile;
    @SerializedName("userPermission")
    @Expose
    private String userPermission;
    /**
     * id and shared are boxed, so a missing JSON key leaves them null; unboxing without a check
     * throws.
     */
    @SerializedName("shared")
    @Expose
    private Integer shared;

    /**
     * 0 until setReceiverType is called, and 0 matches neither receiver type.
     */
    private int receiverType;

    public Integer getId() {
        return id;
    }

    public String getFirstName() {
        return firstName;
    }

    public String getLastName() {
        return lastName;
    }

    public String getName() {
        return name;
    }

    public String getMobile() {
        return mobile;
    }

    public String getUserPermission() {
        return userPermission;
    }

    public void setUserPermission(String userPermission) {
        this.userPermission = userPermission;
    }

    public Integer getShared() {
        return shared;
    }

    public void setShared(Integer shared) {
        this.shared = shared;
    }

    public int getReceiverType() {
        return receiverType;
    }

    public void setReceiverType(int receiverType) {
        this.receiverType = receiverType;
    }
}
