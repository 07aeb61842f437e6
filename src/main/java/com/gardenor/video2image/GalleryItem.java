package com.gardenor.video2image;

/**
 * One row of the home screen's grid: an image file (view type 1) or an ad row (types 2 to 5),
 * which has no path.
 */
public class GalleryItem {
    private String path;
    private int viewType;

    public GalleryItem(String path, int viewType) {
        this.path = path;
        this.viewType = viewType;
    }

    public String getPath() {
        return this.path;
    }

    public int getViewType() {
        return this.viewType;
    }
}
