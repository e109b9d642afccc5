/*
 * Gson target for a reply that holds a status and a list of HistoryResultList entries.
 */
package com.se.cpodmini.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

public class HistoryResponse {

    @SerializedName("status")
    @Expose
    private String status;
    /**
     * Starts as null rather than an empty list, so a reply without resultList makes getResultList
     * return null. Callers must check for it.
     */
    @SerializedName("resultList")
    @Expose
    private List<HistoryResultList> resultList = null;

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public List<HistoryResultList> getResultList() {
        return resultList;
    }

    public void setResultList(List<HistoryResultList> resultList) {
        this.resultList = resultList;
    }

}
