package com.se.cpodmini.utils;

/**
 * One row of the spinners in UpdateColoocActivity: an image with its name.
 */
public class ListItem {

    /**
     * No checks are made on any field. Unset ints stay 0 and the name stays null.
     */
    private int id;
    private int imageId;
    private String imageName;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public int getImageId() {
        return imageId;
    }

    public void setImageId(int imageId) {
        this.imageId = imageId;
    }

    public String getImageName() {
        return imageName;
    }

    public void setImageName(String imageName) {
        this.imageName = imageName;
    }
}
