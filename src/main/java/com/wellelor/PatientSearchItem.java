/*
 * Draws a patient search result as a list row with a search background and a press highlight.
 * createView builds the base row, paints the search colour and adds a touch listener that switches
 * to the highlight colour while pressed and back on release or cancel. The listener returns false,
 * so the row's own click handling still runs, and onClick then hands the tap to the base adapter.
 */
package com.wellelor;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;

import androidx.core.content.ContextCompat;

import com.drmolescope.R;

class PatientSearchItem extends PatientListViewAdapter {

    public PatientSearchItem(PatientListActivity activity, Patient patient) {
        super(activity, patient);
    }

    @Override
    public View createView(LayoutInflater inflater, View view) {
        View result = super.createView(inflater, view);
        applyHighlight(null, ContextCompat.getColor(activity, R.color.list_search_color));
        holder.contentLayout.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View vw, MotionEvent ev) {
                if (activity != null) {
                    if (ev != null && (ev.getAction() == MotionEvent.ACTION_CANCEL || ev.getAction() == MotionEvent.ACTION_UP))
                        applyHighlight(null, ContextCompat.getColor(activity, R.color.list_search_color));
                    else
                        applyHighlight(ev, ContextCompat.getColor(activity, R.color.list_search_highlight));
                }
                return false;
            }
        });
        // The map icon is a square as tall as the secondary text, for example 42 by 42 pixels for
        // 42-pixel text; its bounds are set by hand because setCompoundDrawables draws each
        // drawable with the bounds it already has.
        int side = (int) holder.secondaryText.getTextSize();
        Bitmap bMap = ((PatientListActivity) activity).decodeScaledBitmap(R.drawable.ic_zoom_out_map_black_48px_3x, side);
        if (bMap != null) {
            Drawable iconMap = new BitmapDrawable(activity.getResources(), bMap);
            iconMap.setBounds(0, 0, side, side);
            // The tinted icon goes at the start and the map icon at the end; when no bitmap is
            // decoded, the tertiary text keeps its current drawables.
            holder.tertiaryText.setCompoundDrawables(getTintedIcon(), null, iconMap, null);
        }
        return result;
    }

    @Override
    public void onClick(View view) {
        // Outside edit mode, a tap also saves this search result to the local database before the
        // base click handling runs.
        if (!ListItemAdapter.editMode)
            ((PatientListActivity) activity).getRepository().addPatient(getPatient());
        super.onClick(view);
    }
}
