/*
 * Patient-list placeholder row that inflates its own layout instead of filling the parent's text
 * row; a recycled view is returned unchanged.
 */
package com.wellelor;

import android.view.LayoutInflater;
import android.view.View;

import com.drmolescope.R;

class PlaceholderPatientListItem extends PlaceholderListItem {

    public PlaceholderPatientListItem(PatientListActivity context) {
        super(context, "");
        this.context = context;
    }

    @Override
    public View getView(LayoutInflater inflater, View view) {
        if (view == null) {
            // Inflated without a parent, so layout params from the XML root are not applied.
            view = LayoutInflater.from(context).inflate(R.layout.list_item_patient_placeholder, null);
        }
        return view;
    }
}
