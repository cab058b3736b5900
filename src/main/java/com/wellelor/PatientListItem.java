/*
 * Builds and binds one row of the patient list, showing thumbnail, name, gender and date of birth,
 * and routes the row's clicks. Every item shares one edit overlay bitmap through a static field.
 * It is rebuilt when it is missing or recycled and dropped by finish. getView refreshes the
 * patient from the local database before binding. onClick either drives the delete and archive
 * controls or, outside delete mode, records the patient as current and opens the wound list or
 * patient details.
 */
package com.wellelor;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.drmolescope.R;

/**
 * ListItem class used in PatientList in PatientListActivity
 *
 * Provides method for binding the activity and view for each item and an onClick handler for each
 * item.
 */
class PatientListItem extends ListItem {
    /**
     * Holds reference to the global resources so we can properly clear it
     */
    private static BitmapDrawable editDrawable;
    /**
     * getView replaces this with the database copy, and finish sets it to null.
     */
    private Patient patient;

    public PatientListItem(PatientListActivity context, Patient patient){
        this.context = context;
        this.patient = patient;

        // The shared overlay is rebuilt only when no usable bitmap exists, so later items reuse
        // it.
        if(editDrawable == null || editDrawable.getBitmap().isRecycled()) {
            setEditOverlay();
        }
    }

    @Override
    public int getViewType(int position) {
        return ListViewAdapter.RowType.PATIENT_LIST_ITEM.ordinal();
    }

    @Override
    protected ListViewAdapter.ViewHolder setHolder(int layout){
        // The layout argument is ignored, and rows always use list_item_patient.
        holder = super.setHolder(R.layout.list_item_patient);
        holder.editOverlay = convertView.findViewById(R.id.list_editOverlay);
        return holder;
    }

    /**
     * Create Drawble to show edit icon over pictures
     */
    public void setEditOverlay(){
        Bitmap editImage = BitmapFactory.decodeResource(context.getResources(),
                R.drawable.circle_overlay);
        editImage.setHasAlpha(true);

        // The overlay is scaled to header_image_size minus twice text_margin in each direction.
        // With 100px and 8px that gives 84 by 84.
        editImage = Bitmap.createScaledBitmap(editImage,
                (int) (context.getResources().getDimension(R.dimen.header_image_size)
                        - (context.getResources().getDimension(R.dimen.text_margin) * 2)),
                (int) (context.getResources().getDimension(R.dimen.header_image_size)
                        - (context.getResources().getDimension(R.dimen.text_margin) * 2)), true);

        // Only the bottom strip, header_margin pixels tall and full width, is kept. header_margin
        // must not exceed the scaled height, or createBitmap throws.
        editImage = Bitmap.createBitmap(editImage, 0,
                editImage.getHeight() - (int) context.getResources().getDimension(R.dimen.header_margin),
                editImage.getWidth(),
                (int) context.getResources().getDimension(R.dimen.header_margin));

        int pixel[] = new int[editImage.getHeight() * editImage.getWidth()];
        editImage.getPixels(pixel, 0, editImage.getWidth(), 0, 0, editImage.getWidth(), editImage.getHeight());

        // Any pixel whose red, green and blue channels all exceed 223 becomes fully transparent,
        // so near-white areas of the strip drop out.
        for(int k = 0; k < editImage.getHeight() * editImage.getWidth(); ++k){
            if(Color.red(pixel[k]) > 223 && Color.green(pixel[k]) > 223 && Color.blue(pixel[k]) > 223){
                pixel[k] = 0;
            }
        }
        editImage.setPixels(pixel, 0, editImage.getWidth(), 0, 0,
                editImage.getWidth(), editImage.getHeight());

        editDrawable = new BitmapDrawable(context.getResources(), editImage);
        // An alpha of 75 out of 255 leaves the strip about 29% opaque over the thumbnail.
        editDrawable.setAlpha(75);

        editDrawable.setGravity(Gravity.BOTTOM);
    }

    @Override
    public View getView(LayoutInflater layoutInflater, View ConvertView){
        Patient patient = this.patient;

        // Reload the patient from the database unless a refresh is in progress
        if(!((SwipeRefreshLayout) context.findViewById(R.id.swipeRefreshLayout)).isRefreshing()) {
            patient = ((PatientListActivity) context).getPatientDB().getPatient(this.patient.getSsid());
        }

        // A null database lookup keeps the cached patient, so the binding below never sees a null
        // patient.
        if(patient != null){
            this.patient = patient;
        }

        convertView = ConvertView;
        ListViewAdapter.ViewHolder holder = setHolder();

        Bitmap thumbnail;

        // A missing or empty picture array falls back to the placeholder drawable, scaled to
        // thumbnail_size.
        if((this.patient.getProfile_picture() != null) &&(this.patient.getProfile_picture().length > 0))
        {
            thumbnail = BitmapFactory.decodeByteArray(this.patient.getProfile_picture(),0,
                    this.patient.getProfile_picture().length);
        } else {
            thumbnail = ((PatientListActivity) context).getResourceBitmap(R.drawable.profile_placeholder,
                    (int) context.getResources().getDimension(R.dimen.thumbnail_size));
        }

        holder.thumbnailImage.setBackground(new BitmapDrawable(context.getResources(), thumbnail));

        holder.editOverlay.setBackground(editDrawable);

        holder.name.setText(this.patient.getName());

        // Gender 0 shows the female label and 1 the male label. Any other value shows two spaces,
        // and the DOB text follows in every case.
        if(this.patient.getGender() == 0){
            holder.subtitle.setText(context.getString(R.string.gender_f) + " ");
        } else if (this.patient.getGender() == 1){
            holder.subtitle.setText(context.getString(R.string.gender_m) + " ");
        }else{
            holder.subtitle.setText("  ");
        }

        holder.subtitle.append("DOB: ");

        // The literal string "null" is treated as a missing date and shown as "-".
        if((this.patient.getDob() != null) && !this.patient.getDob().equals("")
                && !this.patient.getDob().equals("null")) {
            holder.subtitle.append(this.patient.getDob());
        } else{
            holder.subtitle.append("-");
        }

        View button = holder.layout.findViewById(R.id.list_buttonArchive);
        // All rows share the static showDelete flag. In delete mode the small icon and archive
        // button route to onClick, and the delete button goes to a DeleteListener for this
        // patient.
        if(ListViewAdapter.showDelete)
        {
            holder.smallIcon.setVisibility(View.VISIBLE);

            DeleteListener deleteListener = new DeleteListener(this.context, this.patient);
            holder.smallIcon.setOnClickListener(this);
            holder.deleteButton.setOnClickListener(deleteListener);
            button.setOnClickListener(this);

        } else{
            holder.smallIcon.setVisibility(View.GONE);
            holder.deleteButton.setVisibility(View.GONE);
            button.setVisibility(View.GONE);
        }

        holder.thumbnailImage.setVisibility(View.VISIBLE);

        // Patients with view-only permission get no edit overlay.
        if(this.patient.getPermission() == PermissionsDatabaseHandler.view_permission) {
            holder.editOverlay.setVisibility(View.GONE);
        } else{
            holder.editOverlay.setVisibility(View.VISIBLE);
        }

        // Onclick listener
        holder.layout.setOnClickListener(this);
        holder.thumbnailImage.setOnClickListener(this);
        holder.subtitle.setCompoundDrawables(null, null, null, null);

        // Resets any highlight left over from a recycled row before the touch listener starts
        // setting it.
        highlightSelected(null, 0);



        holder.layout.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if(context != null)
                {
                    highlightSelected(event, ContextCompat.getColor(context, R.color.list_highlight));
                }

                // Returning false leaves the event unconsumed, so the click listeners still fire.
                return false;
            }
        });

        return convertView;
    }

    public Patient getPatient(){
        return this.patient;
    }

    /**
     * Clearing the static drawable forces the next constructed item to rebuild it.
     */
    public void finish(){
        editDrawable = null;
        if(holder != null){
            recycleThumbnail(holder.thumbnailImage);
        }
        this.patient = null;
        super.finish();
    }

    /**
     * onClick handler for item
     * If in edit mode, sets the delete button to be displayed
     * If not in edit mode go to the patient edit activity if the edit button is pressed and the
     * patient wound list if the rest of the item is pressed.
     */
    @Override
    public void onClick(View v) {
        Intent intent = null;
        if(v.getId() == R.id.list_smallIcon) {
            ListViewAdapter.ViewHolder.setDeleteButton(v, SyncEntity.Type.PATIENT);
            // The delete button is shown at its natural width only for a patient with no
            // diagnosis, change permission, no pending invitation and no active user account.
            // Otherwise its width is set to 0, which hides it.
            if (DiagnosisDatabaseHandler.getInstance(this.context).getLastDiagnosis(
                    this.context.getString(R.string.patient_id), this.patient.getSsid(), true) == null
                    && this.patient.getPermission() == PermissionsDatabaseHandler.change_permission &&
                    !this.patient.getIs_invited() && !this.patient.getIs_user_active()) {
                holder.deleteButton.getLayoutParams().width = ViewGroup.LayoutParams.WRAP_CONTENT;
            } else {
                holder.deleteButton.getLayoutParams().width = 0;
            }
        }
        else if(v.getId() == R.id.list_buttonArchive)
        {
            String result = ((PatientListActivity) this.context).getPatientDB().archivePatient(patient);
            // An empty result string from archivePatient means success. Any other text is the
            // error message shown in the dialog.
            if(result.length() == 0) {
                ParseUtils.log(this.context, "in ListViewAdapter clicked on list_buttonArchive. archiving patient "  , ParseUtils.ActionType.delete, SyncEntity.Type.PATIENT, this.patient.getSsid(), this.patient.getUuid(), "none", ParseUtils.Level.information);

                ((PatientListActivity) this.context).removeItem(this.patient);
            } else {
                AlertDialog.Builder builder = new AlertDialog.Builder(this.context);
                builder.setMessage(result);
                builder.setPositiveButton(android.R.string.ok, null);

                AlertDialog dialog = builder.create();

                dialog.show();
            }
        }
        else if(!ListViewAdapter.showDelete) {
            // The patient is stored as current before either activity starts, so the target screen
            // can read it.
            PageChangeClickListener.Current.setPatient(this.context, patient);
            if(v.getId() ==  holder.layout.getId()) {
                intent = new Intent(this.context, WoundListActivity.class);
                MixpanelUtil.patientViewed();
            } else if (v.getId() == holder.thumbnailImage.getId()) {
                intent = new Intent(this.context, PatientInformationActivity.class);
                // Starts a background reload of this patient for the details screen, and the extra
                // marks that screen as opened from the patient list.
                new GetPatientTask(this.context, new PatientDatabaseHandler(this.context), this.patient.getSsid(), true).execute();
                intent.putExtra(this.context.getString(R.string.intent_parent_class_patient), true);
            }

            if (this.context != null)
            {
                this.context.startActivity(intent);
            }
        }
    }
}
