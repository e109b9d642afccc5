/*
 * Gson model of the user profile nested in the get-user reply. It has getters only, so Gson alone
 * fills it. Names, user name, phone and the sign-up email and phone are plain strings taken from
 * the JSON keys shown, and each is null when its key is absent.
 */
package com.se.cpodmini.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * The user profile inside UserInfo. The flags and the count are boxed so a missing key stays null
 * and callers can leave their defaults. Within this package the name shadows java.lang.Object.
 */
public class Object {

    @SerializedName("firstName")
    @Expose
    private String firstName;
    @SerializedName("lastName")
    @Expose
    private String lastName;
    @SerializedName("username")
    @Expose
    private String username;
    @SerializedName("phoneNumber")
    @Expose
    private String phoneNumber;
    @SerializedName("signUpEmail")
    @Expose
    private String signUpEmail;
    @SerializedName("signUpPhone")
    @Expose
    private String signUpPhone;
    /**
     * Each of these Booleans is null, not false, when the reply omits its key. Unboxing one
     * straight into a boolean would then throw a NullPointerException, so compare with
     * Boolean.TRUE or null-check it first.
     */
    @SerializedName("pushNotification")
    @Expose
    private Boolean pushNotification;
    @SerializedName("smsNotification")
    @Expose
    private Boolean smsNotification;
    /**
     * Null when the key is absent, so a caller that needs an int must check for null before
     * unboxing.
     */
    @SerializedName("coloocCount")
    @Expose
    private Integer coloocCount;

    public String getFirstName() {
        return firstName;
    }

    public String getLastName() {
        return lastName;
    }

    public String getUsername() {
        return username;
    }

    public String getPhoneNumber() {
        return phoneNumber;
    }

    public String getSignUpEmail() {
        return signUpEmail;
    }

    public String getSignUpPhone() {
        return signUpPhone;
    }

    public Boolean getPushNotification() {
        return pushNotification;
    }

    public Boolean getSmsNotification() {
        return smsNotification;
    }

    public Integer getColoocCount() {
        return coloocCount;
    }
}
