/*
 * Plain mutable holder for a view's title, zoom, count and index, with setters that store values
 * without any checks. The class is package-private.
 */
package com.wellelor;

class ViewState {
    private String title;
    /**
     * Starts at 0 until setZoom is called.
     */
    private float zoom;
    private int count;
    private int index;

    public String getTitle() {
        return title;
    }

    public float getZoom() {
        return zoom;
    }

    public int getIndex() {
        return index;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setCount(int count) {
        this.count = count;
    }

    public void setZoom(float zoom) {
        this.zoom = zoom;
    }

    public void setIndex(int index) {
        this.index = index;
    }
}
