/*
 * Shows one patient as a swipeable list row: a profile or placeholder photo, email, an age label
 * with a tinted gender icon, and an overlay label. The overlay label's background is built once
 * from a cropped image whose near-white pixels are made transparent. Building the view first
 * re-reads the patient from the activity's repository unless a pull-to-refresh is running. Row
 * taps open the wound list, photo taps open patient information and start a sync, and in edit mode
 * the small icon, archive button and delete overlay act on the patient. The header drawable is
 * static and shared by every row; clear() drops it and the next constructor rebuilds it.
 */
package com.wellelor;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.content.res.AppCompatResources;
import androidx.core.content.ContextCompat;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.drmolescope.R;

class PatientListViewAdapter extends BaseListItem {

    /**
     * Shared by all rows. It is built in the constructor when missing or when its bitmap has been
     * recycled, and reset to null by clear().
     */
    private static BitmapDrawable headerBackground = null;

    private Patient patient;

    /**
     * Custom ListView Adapter for Patient ListView
     *
     * @param activity Activity
     * @param patient Patient entity
     */
    public PatientListViewAdapter(PatientListActivity activity, Patient patient) {
        this.activity = activity;
        this.patient = patient;

        if (PatientListViewAdapter.headerBackground == null || headerBackground.getBitmap()
                .isRecycled()) {
            createHeaderBackground();
        }
    }

    @Override
    public int getViewType(int position) {
        return ListItemAdapter.ListItemType.PATIENT_LIST_ITEM.ordinal();
    }

    @Override
    public View createView(LayoutInflater inflater, View view) {
        Patient patient = this.patient;
        SwipeRefreshLayout swipeRefreshLayout =
            activity.findViewById(R.id.swipeRefreshLayout);
        // The patient is re-read by ssid only while no refresh is running. Otherwise the copy passed to
        // the constructor is shown.
        if (!swipeRefreshLayout.isRefreshing()) {
            patient = ((PatientListActivity) activity).getRepository().getPatientBySsid(this.patient.getSsid());
        }
        // A null result from the repository leaves the previously held patient in place.
        if (patient != null) {
            this.patient = patient;
        }

        // rowView is assigned before the holder is built, because inflateHolder reads it to find
        // the edit overlay.
        rowView = view;

        ListItemAdapter.SwipeActionViews holder = createDefaultHolder();

        Bitmap thumbnail;
        // Only a non-empty stored picture is decoded; a null or zero-length array uses the scaled
        // resource instead.
        if (this.patient.getProfilePicture() != null && this.patient.getProfilePicture().length > 0) {
            thumbnail = BitmapFactory.decodeByteArray(this.patient.getProfilePicture(), 0,
                this.patient.getProfilePicture().length);
        } else {
            // Placeholder thumbnail when the patient has no photo
            thumbnail = ((PatientListActivity) activity).decodeScaledBitmap(2131231439,
                (int)activity.getResources().getDimension(R.dimen.thumbnail_size));
        }

        // The photo is set as the icon's background drawable, so it stretches to the icon's
        // bounds.
        holder.checkIcon.setBackground(new BitmapDrawable(activity.getResources(), thumbnail));
        holder.labelText.setBackground(PatientListViewAdapter.headerBackground);

        holder.secondaryText.setText(this.patient.getEmail());
        holder.tertiaryText.setText(this.patient.getAgeOrDobLabel(activity));

        View buttonArchive =
            holder.contentLayout.findViewById(R.id.list_buttonArchive);

        // In edit mode the small icon and the archive button call onClick, and the overlay calls a
        // DeleteHandler for this patient. Outside edit mode the icon, overlay and archive button
        // are all hidden.
        if (ListItemAdapter.editMode) {
            holder.iconView.setVisibility(View.VISIBLE);

            DeleteHandler deleteHandler = new DeleteHandler(activity, this.patient);
            holder.iconView.setOnClickListener(this);
            holder.overlayView.setOnClickListener(deleteHandler);
            buttonArchive.setOnClickListener(this);
        }
        else {
            holder.iconView.setVisibility(View.GONE);
            holder.overlayView.setVisibility(View.GONE);
            buttonArchive.setVisibility(View.GONE);
        }

        holder.checkIcon.setVisibility(View.VISIBLE);

        // The overlay label with the shared background shows only when the permission differs from
        // the success code.
        if (this.patient.getPermission() == PermissionDatabase.successCode) {
            holder.labelText.setVisibility(View.GONE);
        }
        else {
            holder.labelText.setVisibility(View.VISIBLE);
        }

        holder.contentLayout.setOnClickListener(this);
        holder.checkIcon.setOnClickListener(this);

        // setCompoundDrawables uses the drawable's current bounds, which getTintedIcon sets to the
        // icon's intrinsic size. A null icon leaves the start side empty.
        holder.tertiaryText
            .setCompoundDrawables(getTintedIcon(), null, null, null);
        holder.tertiaryText.setCompoundDrawablePadding(
            (int)this.activity.getResources().getDimension(
                R.dimen.text_margin));
        applyHighlight(null, 0);

        // Returning false leaves the event unconsumed, so the click listeners set above still fire
        // after the highlight is applied.
        holder.contentLayout.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (activity != null) {
                    applyHighlight(event, ContextCompat
                        .getColor(activity, R.color.list_highlight));
                }

                return false;
            }
        });

        return rowView;
    }

    @Override
    public void clear() {
        // Clearing the static drawable affects every row, and the next constructed row rebuilds
        // it.
        PatientListViewAdapter.headerBackground = null;

        // The photo background is handed to recycleBackground only when a holder was created.
        if (holder != null) {
            recycleBackground(holder.checkIcon);
        }

        patient = null;

        super.clear();
    }

    @Override
    protected ListItemAdapter.SwipeActionViews inflateHolder(int layoutReourceId) {
        // Always inflates the patient row layout, whatever id is passed, then points labelText at
        // the edit overlay view.
        this.holder = super.inflateHolder(R.layout.list_item_patient);
        this.holder.labelText = this.rowView.findViewById(R.id.list_editOverlay);

        return this.holder;
    }

    protected Drawable getTintedIcon() {
        Drawable icon = AppCompatResources.getDrawable(activity,
            this.patient.getGenderIconRes());

        if (icon == null) {
            return null;
        }

        Bitmap bitmap = Bitmap.createBitmap(icon.getIntrinsicWidth(),
            icon.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);

        Canvas canvas = new Canvas(bitmap);
        icon.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
        icon.draw(canvas);

        // The tint is applied after mutate(), so other users of the same drawable resource keep
        // their colour.
        icon.mutate().setTint(activity.getResources().getColor(R
            .color.textHintColor));

        return icon;
    }

    public Patient getPatient() {
        return patient;
    }

    /**
     * Crops the bottom strip of the scaled header image and makes its near-white pixels
     * transparent.
     */
    public void createHeaderBackground() {
        final Bitmap icon =
            BitmapFactory.decodeResource(activity.getResources(),
                2131230946);
        icon.setHasAlpha(true);

        // Both sides are the header size minus two text margins. A 200 px header with 16 px
        // margins gives a 168 × 168 bitmap.
        final Bitmap scaled = Bitmap.createScaledBitmap(icon,
            (int)(activity.getResources().getDimension(R.dimen
                .header_image_size) - (activity.getResources().getDimension(
                R.dimen.text_margin)*2)),
            (int)(activity.getResources().getDimension(R.dimen
                .header_image_size) - (activity.getResources().getDimension(
                    R.dimen.text_margin)*2)),
            true);

        // Keeps only a full-width bottom strip header_margin tall. With a 24 px margin on a 168 px
        // bitmap, that is rows 144 to 167. createBitmap throws if the margin is larger than the
        // scaled height.
        Bitmap mutable = Bitmap.createBitmap(scaled, 0, scaled.getHeight()
            - (int)activity.getResources().getDimension(R.dimen.header_margin),
            scaled.getWidth(), (int)activity.getResources().getDimension(R.dimen.header_margin));
        int[] pixels = new int[mutable.getHeight()*mutable.getWidth()];
        mutable.getPixels(pixels, 0, mutable.getWidth(), 0, 0, mutable
            .getWidth(), mutable.getHeight());

        // Pixels whose red, green and blue values are all above 223 become transparent. For
        // example, (240, 240, 240) is cleared while (240, 220, 240) stays.
        for (int i = 0; i < mutable.getHeight()*mutable.getWidth(); i++) {
            if (Color.red(pixels[i]) > 223 && Color.green(pixels[i])
                > 223 && Color.blue(pixels[i]) > 223) {
                pixels[i] = Color.TRANSPARENT;
            }
        }

        mutable.setPixels(pixels, 0, mutable.getWidth(), 0, 0, mutable
            .getWidth(), mutable.getHeight());
        PatientListViewAdapter.headerBackground =
            new BitmapDrawable(activity.getResources(), mutable);

        // An alpha of 75 out of 255 draws the strip at about 29% opacity, anchored to the bottom
        // of the label.
        headerBackground.setAlpha(75);
        headerBackground.setGravity(Gravity.BOTTOM);
    }

    @Override
    public void onClick(View view) {
        // The small icon reveals the swipe buttons and then sizes the delete overlay for this
        // patient.
        if (view.getId() == R.id.list_smallIcon) {
            ListItemAdapter.SwipeActionViews.showSwipeButtons(view, SyncedRecord.EntityType.PATIENT);
            Diagnosis pendingDiagnosis = DiagnosisRepository.getInstance(activity).getLastDiagnosis(
                    activity.getString(R.string.patient_id), patient.getSsid(), true);
            boolean reviewed = (pendingDiagnosis != null);

            // The delete overlay widens only when the patient has no last diagnosis, the
            // permission equals pendingCount, and the patient is neither invited nor an active
            // user. Otherwise a width of 0 hides it.
            if (!reviewed && this.patient.getPermission() == PermissionDatabase.pendingCount &&
                    !patient.isInvited() && !patient.isUserActive()) {
                this.holder.overlayView.getLayoutParams().width = ViewGroup.LayoutParams.WRAP_CONTENT;
            }
            else {
                this.holder.overlayView.getLayoutParams().width = 0;
            }
        }
        else if (view.getId() == R.id.list_buttonArchive) {
            // An empty error string is treated as success: the action is logged and the patient is
            // removed from the activity's list. Any other string is shown in a dialog whose OK
            // button only closes it.
            String error = ((PatientListActivity)activity).getRepository().tryArchivePatient(this.patient);

            if (error.length() == 0) {
                AppLogger.logResult(activity, "in ListViewAdapter clicked on list_buttonArchive. archiving patient ",
                                AppLogger.ActionType.delete, SyncedRecord.EntityType.PATIENT, this.patient.getSsid(), this.patient.getUuid(),
                        "none", AppLogger.Severity.information);

                ((PatientListActivity) activity).removeArchivedPatient(this.patient);
            }
            else {
                AlertDialog.Builder alertDialogBuilder =
                    new AlertDialog.Builder(activity);
                alertDialogBuilder.setMessage(error);
                alertDialogBuilder.setPositiveButton(android.R.string.ok,
                    null);

                AlertDialog cantArchiveDialog = alertDialogBuilder.create();
                cantArchiveDialog.show();
            }
        }
        else if (!ListItemAdapter.editMode) {

            SessionState.setPatient(activity, this.patient);

            Intent intent = null;

            // Row taps open the wound-list class and record a patient view. Photo taps open
            // patient information, start a sync for this patient's ssid, and add the patient
            // parent-class extra.
            if (view.getId() == holder.contentLayout.getId()) {
                intent = new Intent(activity, WoundListActivity.getListClass());
                SpotNavigator.trackPatientViewed();
            }
            else if (view.getId() == holder.checkIcon.getId()) {
                intent = new Intent(activity, PatientInformationActivity.resolveActivityClass(activity));

                SyncPatientTask syncTask = new SyncPatientTask(activity,
                        new PatientDatabaseHandler(activity), this.patient.getSsid(), true);
                syncTask.execute();

                intent.putExtra(activity.getString(R.string.intent_parent_class_patient), true);
            }

            if (activity != null) {
                activity.startActivity(intent);
            }
        }
    }
}
