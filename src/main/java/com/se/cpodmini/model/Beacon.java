/*
 * Holds one beacon reading: identifiers, distance, signal strength, timestamp, accuracy, status
 * and a position, with most values kept as strings. Ordering, equality and hashing look only at
 * coloocId. Readings with the same coloocId therefore count as one beacon in sets and maps, and
 * sorting groups them by that id.
 */
package com.se.cpodmini.model;

import androidx.annotation.NonNull;

public class Beacon implements  Comparable<Beacon> {
    private String uuid;
    private String coloocId;
    private String proximityString;
    private String distance;
    private String major;
    private String minor;
    private String rssi;
    private String timestamp;
    private float accuracy;
    private String status;
    /**
     * Both position values stay 0.0 until set.
     */
    private double lat,lang;

    public Beacon() {

    }

    /**
     * This constructor leaves coloocId null, so setColoocId must be called before compareTo,
     * equals or hashCode, each of which dereferences it.
     */
    public Beacon(String uuid, String distance, String major, String minor, String rssi, String timestamp,float accuracy) {
        this.uuid = uuid;
        this.distance = distance;
        this.major = major;
        this.minor = minor;
        this.rssi = rssi;
        this.timestamp = timestamp;
        this.accuracy = accuracy;
    }

    public String getUuid() {
        return uuid;
    }
    public void setUuid(String uuid) {
        this.uuid = uuid;
    }

    public float getAccuracy() {
        return accuracy;
    }
    public void setAccuracy(float accuracy) {
        this.accuracy = accuracy;
    }

    public String getStatus() {
        return status;
    }
    public void setStatus(String status) {
        this.status = status;
    }

    public String getColoocId() {
        return coloocId;
    }
    public void setColoocId(String coloocId) {
        this.coloocId = coloocId;
    }

    /**
     * This accessor pair reads and writes the same uuid field as getUuid and setUuid.
     */
    public String getuuid() {
        return uuid;
    }
    public void setuuid(String uuid) {
        this.uuid = uuid;
    }

    public String getdistance() {
        return distance;
    }
    public void setdistance(String distance) {
        this.distance = distance;
    }

    public String getmajor() {
        return major;
    }
    public void setmajor(String major) {
        this.major = major;
    }

    public String getminor() {
        return minor;
    }
    public void setminor(String minor) {
        this.minor = minor;
    }

    public String getRssi() {
        return rssi;
    }
    public void setRssi(String rssi) {
        this.rssi = rssi;
    }

    public String gettimestamp() {
        return timestamp;
    }
    public void settimestamp(String timestamp) {
        this.timestamp = timestamp;
    }

    public double getLat() {
        return lat;
    }

    public void setLat(double lat) {
        this.lat = lat;
    }

    public double getLang() {
        return lang;
    }

    public void setLang(double lang) {
        this.lang = lang;
    }

    public String getProximityString() {
        return proximityString;
    }

    public void setProximityString(String proximityString) {
        this.proximityString = proximityString;
    }
    /**
     * Compares coloocId lexicographically, in line with equals; for example "A1" sorts before
     * "B0".
     */
    @Override
    public int compareTo(@NonNull Beacon beacon) {
        return this.coloocId.compareTo(beacon.getColoocId());
    }

    @Override
    public boolean equals(java.lang.Object obj) {
        // The argument must be a Beacon and both coloocIds must be set. Otherwise this throws
        // ClassCastException or NullPointerException, including for a null argument.
        Beacon beacon=(Beacon)obj;
        if(!this.coloocId.equals(beacon.getColoocId())){
            return false;
        }
        return true;
    }

    @Override
    public int hashCode() {
        // Equal ids give equal hashes; the multiplication can overflow and wrap, which still keeps
        // the hash consistent with equals.
        return (this.getColoocId().hashCode()*1111111);
    }
}
