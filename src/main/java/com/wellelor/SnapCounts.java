/*
 * Mutable holder for three counts: selected items, images and moles, each starting at zero and
 * read and written through plain getters and setters.
 */
package com.wellelor;

public class SnapCounts {
    /**
     * Setters accept any value, including negatives, and nothing ties the three counts together.
     */
    private int selectedCount;
    private int imageCount;
    private int moleCount;

    public int getImageCount() {
        return imageCount;
    }

    public int getSelectedCount() {
        return selectedCount;
    }

    public int getMoleCount() {
        return moleCount;
    }

    public void setImageCount(int imageCount) {
        this.imageCount = imageCount;
    }

    public void setSelectedCount(int selectedCount) {
        this.selectedCount = selectedCount;
    }

    public void setMoleCount(int moleCount) {
        this.moleCount = moleCount;
    }
}
