/*
 * Holds two encoded images, a primary and a secondary, which may be set directly, taken from a
 * two-element array, or loaded from two file paths.
 */
package com.wellelor;

import android.content.Context;

import com.drmolescope.R;

public class ImagePair {
    private byte[] primaryImage;
    private byte[] secondaryImage;

    ImagePair() {

    }

    /**
     * The array must have at least two entries; index 0 becomes the primary image and index 1 the
     * secondary.
     */
    ImagePair(final byte[][] images) {
        this.primaryImage = images[0];
        this.secondaryImage = images[1];
    }

    /**
     * Both files are loaded with the header_image_size dimension, whose pixel value is truncated
     * to an int before the call.
     */
    ImagePair(final Context context, final String[] files) {
        this.primaryImage = BitmapUtils.loadScaledBytes(context, files[0], (int)context.getResources().getDimension(R.dimen.header_image_size));
        this.secondaryImage = BitmapUtils.loadScaledBytes(context, files[1], (int)context.getResources().getDimension(R.dimen.header_image_size));
    }

    public byte[] getSecondaryImage() {
        return secondaryImage;
    }

    public byte[] getPrimaryImage() {
        return this.primaryImage;
    }

    /**
     * The outer array is new, but its entries are the same byte arrays this object holds.
     */
    public byte[][] getImages() {
        return new byte[][]{this.primaryImage, this.secondaryImage};
    }

    public boolean hasPrimaryImage() {
        return hasImage(this.primaryImage);
    }

    /**
     * Null and zero-length arrays both count as having no image.
     */
    public boolean hasImage(final byte[] image) {
        return image != null && image.length > 0;
    }

    public boolean hasBothImages() {
        return hasPrimaryImage() && hasImage(this.secondaryImage);
    }

    public void setSecondaryImage(byte[] secondaryImage) {
        this.secondaryImage = secondaryImage;
    }

    public void setPrimaryImage(byte[] primaryImage) {
        this.primaryImage = primaryImage;
    }
}
