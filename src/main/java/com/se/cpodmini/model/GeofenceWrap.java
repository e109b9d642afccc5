/*
 * Holds a status and a list of Geofence entries. The fields have no setters, so only reflection,
 * as Gson uses, fills them.
 */
package com.se.cpodmini.model;

import java.util.List;

public class GeofenceWrap {

    private String status;
    private List<Geofence> resultList;

    public String getStatus() {
        return status;
    }

    public List<Geofence> getResultList() {
        return resultList;
    }

}
