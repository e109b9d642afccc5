package com.se.cpodmini.utils;

/**
 * Mutable holder for one list entry: a name, an address, a color id and an image id as strings,
 * plus two flags for move and location.
 */
public class ColoocListItem {
    private String coloocName;

    private String address;

    private String colorId;

    private String imageId;

    /**
     * Getter and setter for this flag follow the JavaBean boolean form, isMoveActive and
     * setMoveActive, without an "is" in the setter.
     */
    private boolean isMoveActive;

    private boolean isLocationActive;

    public String getColoocName() {
        return coloocName;
    }

    public void setColoocName(String coloocName) {
        this.coloocName = coloocName;
    }

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public String getColorId() {
        return colorId;
    }

    public void setColorId(String colorId) {
        this.colorId = colorId;
    }

    public String getImageId() {
        return imageId;
    }

    public void setImageId(String imageId) {
        this.imageId = imageId;
    }

    public boolean isMoveActive() {
        return isMoveActive;
    }

    public void setMoveActive(boolean moveActive) {
        isMoveActive = moveActive;
    }

    public boolean isLocationActive() {
        return isLocationActive;
    }

    public void setLocationActive(boolean locationActive) {
        isLocationActive = locationActive;
    }
}
