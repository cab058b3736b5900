package com.wellelor;

import android.content.Context;

/**
 * A display item of one ItemType, whose diagnosis, checkup and details records are loaded on
 * demand and cached.
 */
public class NewsItem {
    /** Item kinds; typeName holds one of these names. */
    public enum ItemType {
        news,
        diagnosis,
        checkup,
        reminder,
        dermtech_consent
    }

    private byte[] thumbnail;
    private String title;
    private String subtitle;
    private String detail;

    private String label;

    /** Name of one of the ItemType values. */
    private String typeName;

    /** The record ID of the diagnosis or checkup. */
    private int itemId;
    private int sortOrder;

    /** The full Diagnosis or Checkup records. */
    private Diagnosis diagnosis;
    private Checkup checkup;

    /** Details of the associated diagnosis. */
    private MoleBase diagnosisDetails;

    public String getTitle() { return title; }
    public Checkup getCheckup() { return checkup; }

    /** Load checkup record from the database if it has been provided. */
    public Checkup loadCheckup(Context context) {
        // Loads at most once. A cached checkup, or a null context, returns the current value
        // without a query.
        if (context != null && checkup == null) {
            int checkupId = 0;
            // typeName must be set before loading. For checkup items itemId is the checkup id.
            // Otherwise the id comes from an already loaded diagnosis.
            if (typeName.equals(ItemType.checkup.name())) {
                checkupId = itemId;
            } else if (this.diagnosis != null) {
                checkupId = this.diagnosis.getCheckupId();
            }
            // Zero means there is no checkup. Nothing is cached, so a later call queries again.
            if (checkupId == 0) {
                return null;
            } else {
                return checkup = CheckupDatabaseHandler.getInstance(context).getCheckup(checkupId);
            }
        }
        return checkup;
    }

    public String getSubtitle() { return subtitle; }
    public String getDetail() { return detail; }
    public Diagnosis getDiagnosis() {
        return diagnosis;
    }

    /** Load diagnosis record from the database if it has been provided. */
    public Diagnosis loadDiagnosis(Context context) {
        // Only diagnosis items load here, and itemId is then a diagnosis id. The diagnosis is
        // loaded before the checkup and details, which both read it.
        if (context != null && diagnosis == null && typeName.equals(ItemType.diagnosis.name())) {
            diagnosis = DiagnosisRepository.getInstance(context)
                    .getDiagnosisById(itemId);
            // Ensure checkup is retrieved as well.
            loadCheckup(context);
            // Cascade down to the diagnosis details.
            loadDiagnosisDetails(context);
            return diagnosis;
        } else {
            return diagnosis;
        }
    }
    public int getItemId() { return itemId; }
    public byte[] getThumbnail() { return thumbnail; }
    public MoleBase getDiagnosisDetails() { return diagnosisDetails; }

    /** Load the details of the loaded diagnosis, if any. */
    public MoleBase loadDiagnosisDetails(Context context) {
        // Stays null until a diagnosis has been loaded.
        if (context != null && diagnosisDetails == null && diagnosis != null) {
            return diagnosisDetails = diagnosis.getAssayResult(context);
        } else {
            return diagnosisDetails;
        }
    }
    public int getSortOrder() {
        return sortOrder;
    }
    public String getLabel() {
        return label;
    }
    public String getTypeName() {
        return typeName;
    }

    public void setTitle(String title) { this.title = title; }
    public void setSubtitle(String subtitle) { this.subtitle = subtitle; }
    public void setDetail(String detail) { this.detail = detail; }
    public void setItemId(int itemId) { this.itemId = itemId; }
    public void setThumbnail(byte[] thumbnail) { this.thumbnail = thumbnail; }

    public void setSortOrder(int sortOrder) {
        this.sortOrder = sortOrder;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public void setTypeName(String typeName) {
        this.typeName = typeName;
    }
}
