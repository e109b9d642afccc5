package com.se.cpodmini.model;

/**
 * A pending share taken from a deep link. It is stored in the preferences as Gson JSON, so the
 * field names are the stored keys.
 */
public class ColoocShare {

    /**
     * The field names are the stored keys, so renaming one makes shares saved earlier read back
     * with that field null.
     */
    private String userId;
    private String firstName;
    private String colooc;
    private String trackerName;

    public ColoocShare(String userId, String firstName, String colooc, String trackerName) {
        this.userId = userId;
        this.firstName = firstName;
        this.colooc = colooc;
        this.trackerName = trackerName;
    }

    public String getUserId() {
        return userId;
    }

    public String getFirstName() {
        return firstName;
    }

    public String getColooc() {
        return colooc;
    }

    public String getTrackerName() {
        return trackerName;
    }
}
