/*
 * Provides a patient-list placeholder row with an empty label, inflating its fixed layout only
 * when no view is passed in to reuse.
 */
package com.wellelor;

import android.view.LayoutInflater;
import android.view.View;

import com.drmolescope.R;

class PatientPlaceholderItem extends PlaceholderItem {
    public PatientPlaceholderItem(PatientListActivity activity) {
        super(activity, "");
        this.activity = activity;
    }

    @Override
    public View createView(LayoutInflater inflater, View parent) {
        if (parent == null) {
            // The inflater passed in is not used; a new one is built from the activity.
            LayoutInflater inflate = LayoutInflater.from(activity);
            parent = inflate.inflate(R.layout.list_item_patient_placeholder, null);
            return parent;
        } else {
            return parent;
        }
    }


}
