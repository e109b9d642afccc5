package com.se.cpodmini.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * Tracker list response. resultList stays null when the JSON has no "resultList", so callers must
 * null-check it.
 */
public class ColoocInfo {

    @SerializedName("status")
    @Expose
    private String status;
    @SerializedName("resultList")
    @Expose
    private List<ResultList> resultList = null;

    /**
     * Null when the JSON has no "status" key.
     */
    public String getStatus() {
        return status;
    }

    public List<ResultList> getResultList() {
        return resultList;
    }

}
