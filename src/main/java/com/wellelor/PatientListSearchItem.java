/*
 * Shows a patient found by a server search in the same row layout as PatientListItem, with a
 * distinct background colour and the app icon after the subtitle. A click first stores the patient
 * in the local database, then falls through to the normal row handling.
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

class PatientListSearchItem extends PatientListItem
{
    public PatientListSearchItem(PatientListActivity context, Patient patient){
        super(context, patient);
    }

    @Override
    public View getView(LayoutInflater layoutInflater, View ConvertView){
        View view = super.getView(layoutInflater, ConvertView);

        // Overrides the highlight reset done in the parent's getView with the search background
        // colour.
        highlightSelected(null, ContextCompat.getColor(context, R.color.list_search_color));

        // Replaces the parent's touch listener, so the highlight reverts to the search colour when
        // a touch ends or is cancelled.
        holder.layout.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if(context != null)
                {
                    if(event == null || (event.getAction() != MotionEvent.ACTION_CANCEL && event.getAction() != MotionEvent.ACTION_UP))
                    {
                        highlightSelected(event, ContextCompat.getColor(context, R.color.list_search_highlight));
                    }
                    else
                    {
                        highlightSelected(null, ContextCompat.getColor(context, R.color.list_search_color));
                    }
                }

                return false;
            }
        });

        // The icon is sized to the name's text size. This runs after the parent has cleared the
        // subtitle's compound drawables.
        int size = (int) holder.name.getTextSize();
        Bitmap icon = ((PatientListActivity)context).getResourceBitmap(R.drawable.app_icon, size);
        if(icon != null){
            Drawable iconDrawable = new BitmapDrawable(context.getResources(), icon);
            iconDrawable.setBounds(0,0,size,size);

            holder.subtitle.setCompoundDrawables(null, null, iconDrawable, null);
            holder.subtitle.setCompoundDrawablePadding((int) context.getResources().getDimension(R.dimen.text_margin));
        }

        return view;
    }

    public void onClick(View view){
        // Saving first lets the parent's onClick, and the screens it opens, find the patient
        // locally.
        if(!ListViewAdapter.showDelete) {
            ((PatientListActivity) this.context).getPatientDB().addPatient(getPatient());
        }

        super.onClick(view);
    }
}
