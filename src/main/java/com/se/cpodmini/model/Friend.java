/*
 * Gson target for a reply that holds a status and two lists of FriendList entries, under
 * resultList and resultSmsList.
 */
package com.se.cpodmini.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

public class Friend {

    @SerializedName("status")
    @Expose
    private String status;
    /**
     * Both lists start empty, so a reply without these keys leaves the getters returning an empty
     * list rather than null. The setters can still store null.
     */
    @SerializedName("resultList")
    @Expose
    private List<FriendList> resultList = new ArrayList<>();
    @SerializedName("resultSmsList")
    @Expose
    private List<FriendList> resultSmsList = new ArrayList<>();

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public List<FriendList> getResultList() {
        return resultList;
    }

    public void setResultList(List<FriendList> resultList) {
        this.resultList = resultList;
    }

    public List<FriendList> getResultSmsList() {
        return resultSmsList;
    }

    public void setResultSmsList(List<FriendList> resultSmsList) {
        this.resultSmsList = resultSmsList;
    }

}
