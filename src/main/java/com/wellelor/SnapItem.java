/*
 * Describes one image record kept in sync through SyncedRecord. It holds raw image bytes and
 * separate annotation bytes, a storage path, the pan, scale and rotation it is shown with, several
 * text fields and an ImageType category. Each accessor reads or writes one field with no checks,
 * so nulls and any numbers are stored as given. getDisplayLabel is the only getter that chooses
 * between fields.
 */
package com.wellelor;

import com.drmolescope.R;

public class SnapItem extends SyncedRecord {
    /**
     * Kinds of image a record can hold, from captures and annotations to profile pictures and
     * front or back scans of cards.
     */
    public enum ImageType {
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
        GOVERNMENT_CARD_FRONT
    }
    public int getIndex() {
        return index;
    }
    public float getScale() {
        return scale;
    }
    public int getVersion() {
        return version;
    }
    public String getStoragePath() {
        return storagePath;
    }
    /**
     * Returns the stored array itself, so changes made to it show up in this record.
     */
    public byte [] getImageData() {
        return imageData;
    }
    public float getRotation() {
        return rotation;
    }
    public void setName(String name) {
        this.name = name;
    };
    public void setCaption(String caption) {
        this.caption = caption;
    }
    public void setPanY(float yPan) {
        this.panY = yPan;
    }
    public void setPanX(float xPan) {
        this.panX = xPan;
    }
    public void setAnnotationData(byte[] annotated) {
        annotationData = annotated;

    }
    public void setTitle(String title) {
        this.title = title;
    }
    public void setLabel(String label) {
        this.label = label;
    }


    public void setType(ImageType type) {
        this.type = type;
    }
    public void setIndex(int index) {
        this.index = index;
    }
    public void setScale(float f) {
        this.scale = f;
    }
    public void setVersion(int version) {
        this.version = version;
    }
    public void setStoragePath(String filename) {
        this.storagePath = filename;
    }
    /**
     * Keeps the caller's array by reference rather than copying it.
     */
    public void setImageData(byte [] imagedata) {
        imageData = imagedata ;
    }
    public void setRotation(float f) {
        rotation = f;
    }
    public String getName() {
        return name;
    }

    public String getCaption() {
        return caption;
    }
    public float getPanY() {
        return panY;
    }
    public float getPanX() {
        return panX;
    }
    public byte [] getAnnotationData() {
        return annotationData;
    }
    public String getTitle() {
        return title;
    }
    // Falls back to the title when no label is set
    public String getDisplayLabel() {
        if (label == null)
            return title;
        else
            return label;
    }
    public ImageType getType() {
        return type;
    }
    /**
     * Gives the same string resource for every record, whatever type is set.
     */
    public int getTypeName() {
        return R.string.type_quick_snap;
    }
    private int index;
    private float panX;
    private float panY;
    private float scale;
    private float rotation;
    private int version;
    private byte [] imageData;
    private byte [] annotationData;
    private String storagePath;
    private String name;
    private String caption;
    /**
     * Null until setType is called; nothing here gives it a default.
     */
    private ImageType type;
    private String title;
    private String  label;
}
