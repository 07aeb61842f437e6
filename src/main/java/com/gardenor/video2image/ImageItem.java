/*
 * Holds one image's file path and a boxed selected flag, which is set by the constructor and
 * changed through the setter.
 */
package com.gardenor.video2image;

public class ImageItem {
    public String path;
    private Boolean selected = false;

    public ImageItem(String path,Boolean selected) {
        this.path = path;
        this.selected=selected;
    }

    public String getPath() {
        return this.path;
    }
    public Boolean getSelected(){return selected;}
    public void setSelected(Boolean s){this.selected=s;}
}
