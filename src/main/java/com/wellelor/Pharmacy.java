package com.wellelor;

import java.io.Serializable;

/**
 * A patient's preferred pharmacy: its id in the e-prescription service, the store name and the
 * primary phone number. Unset values stay null.
 */
public class Pharmacy implements Serializable {
    private String pharmacyId;
    private String storeName;
    private String primaryPhone;

    public String getPharmacyId() {
        return pharmacyId;
    }

    public String getStoreName() {
        return storeName;
    }

    public String getPrimaryPhone() {
        return primaryPhone;
    }

    public void setPharmacyId(String pharmacyId) {
        this.pharmacyId = pharmacyId;
    }

    public void setStoreName(String storeName) {
        this.storeName = storeName;
    }

    public void setPrimaryPhone(String primaryPhone) {
        this.primaryPhone = primaryPhone;
    }
}
