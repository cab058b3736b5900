/*
 * Holds one gallery image's data as plain fields with getters and setters, on top of what
 * SyncEntity provides. GalleryDatabaseHandler fills it from the gallery table and writes it back
 * column by column, storing image_type as the Type ordinal.
 */
package com.wellelor;

public class GalleryImage extends SyncEntity {

    /**
     * Declaration order is part of the stored data: the database keeps ordinal values and reads
     * them back through values(), so inserting or reordering constants changes the meaning of
     * existing rows. MICROIMAGE is ordinal 0.
     */
    public enum Type {
        MICROIMAGE,
        CLINICAL,
        BODY_PART_IMAGE,
        PROFILE_DOCTOR,
        PROFILE_PATIENT,
        ANNOTATION,
        SIGNATURE,
        PATHOLOGY,
        INSURANCE_CARD_FRONT,
        INSURANCE_CARD_BACK,
        SECONDARY_CARD_FRONT,
        SECONDARY_CARD_BACK,
    }

    private int patient_id;
    private String comment;
    private String specs;
    private String date;
    private String image;
    private float downsampling_ratio;
    private float zoom_ratio;
    private float pixel_size;
    private float diameter;
    private Type image_type;
    private int sent_by_user_id;
    /**
     * Image bytes as held in memory. GalleryDatabaseHandler.addImage encrypts them when writing,
     * and treats a null or empty array as no stored image.
     */
    private byte[] thumbnail;
    private byte[] fullsize;

    public int getPatient_id() {
        return patient_id;
    }

    public String getComment() {
        return comment;
    }

    public String getSpecs() {
        return specs;
    }

    public String getDate() {
        return date;
    }

    public String getImage() {
        return image;
    }

    public float getDownsampling_ratio() {
        return downsampling_ratio;
    }

    public float getZoom_ratio() {
        return zoom_ratio;
    }

    public float getPixel_size() {
        return pixel_size;
    }

    public float getDiameter() {
        return diameter;
    }

    public Type getImage_type() {
        return image_type;
    }

    public int getSent_by_user_id() {
        return sent_by_user_id;
    }

    /**
     * Returns the array itself, so a caller's changes to it change this object's thumbnail.
     */
    public byte[] getThumbnail() {
        return thumbnail;
    }

    public byte[] getFullsize() {
        return fullsize;
    }

    public void setPatient_id(int patient_id) {
        this.patient_id = patient_id;
    }

    public void setComment(String comment) {
        this.comment = comment;
    }

    public void setSpecs(String specs) {
        this.specs = specs;
    }

    public void setDate(String date) {
        this.date = date;
    }

    public void setImage(String image) {
        this.image = image;
    }

    public void setDownsampling_ratio(float downsampling_ratio) {
        this.downsampling_ratio = downsampling_ratio;
    }

    public void setZoom_ratio(float zoom_ratio) {
        this.zoom_ratio = zoom_ratio;
    }

    public void setPixel_size(float pixel_size) {
        this.pixel_size = pixel_size;
    }

    public void setDiameter(float diameter) {
        this.diameter = diameter;
    }

    public void setImage_type(Type image_type) {
        this.image_type = image_type;
    }

    public void setSent_by_user_id(int sent_by_user_id) {
        this.sent_by_user_id = sent_by_user_id;
    }

    public void setThumbnail(byte[] thumbnail) {
        this.thumbnail = thumbnail;
    }

    public void setFullsize(byte[] fullsize) {
        this.fullsize = fullsize;
    }
}
