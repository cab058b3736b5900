/*
 * Lets a user pick one of a patient's clinics in a dialog that only its cancel or continue button
 * can close. When the view is created, loadClinics reads the clinics and the doctor record through
 * ClinicDao, moves the doctor's stored clinic to the top and preselects the first row in
 * ClinicAdapter. Taps on verified rows move the adapter's selection, and continue passes that
 * choice and the always-login switch to ClinicSaveTask. The host activity must implement
 * FormCallback, which is held from onAttach until onDetach and told when the user cancels. Static
 * helpers read the stored clinic id from shared preferences for callers outside the dialog.
 */
package com.wellelor;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.content.res.AppCompatResources;
import androidx.appcompat.widget.SwitchCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import com.drmolescope.R;

import java.util.ArrayList;

public class ClinicSelectionDialog extends DialogFragment {

    /**
     * Read back from the arguments in onCreate; it stays 0 when the dialog was built without a
     * patient id.
     */
    private int patientId;
    /**
     * Set and reordered by loadClinics; ClinicAdapter reads this same list directly, so any change
     * to it needs notifyDataSetChanged to show.
     */
    private ArrayList<PrescriptionSettings> clinics;
    private FormCallback listener;
    private ClinicAdapter adapter;

    private TextView titleView;
    private ImageButton cancelButton;
    private ListView clinicList;
    private SwitchCompat alwaysLoginSwitch;
    private Button continueButton;

    public ClinicSelectionDialog() {
    }

    // Save the selected clinic and mark the cached patient list as invalid
    private void applySelectedClinic() {
        FragmentActivity activity = getActivity();
        if (activity == null)
            return;
        // The adapter's selection starts at the first row's clinic and only moves to clinics from
        // this list, so it names a listed clinic unless the list was empty and it is -1.
        int clinicId = adapter.getSelectedClinicId();
        PrescriptionSettings clinic = findClinic(clinicId);
        boolean alwaysLogin = alwaysLoginSwitch.isChecked();
        // Only a clinic with a positive id is saved; when no clinic matched, this check sees the
        // blank fallback from findClinic.
        if (clinic.getClinicId() > 0) {
            new ClinicSaveTask(activity, listener, clinic, patientId, alwaysLogin, false);
            // The flag is written right after the save task is created, and only when a clinic was
            // saved.
            activity.getSharedPreferences(getString(R.string.shared_preferences), Context.MODE_PRIVATE).edit()
                    .putBoolean(getString(R.string.key_patient_list_invalid), true)
                    .apply();
        }
    }

    /**
     * Linear search by id that returns the first match, or a new empty PrescriptionSettings
     * instead of null, so callers can read it without a null check.
     */
    private PrescriptionSettings findClinic(int clinicId) {
        for (PrescriptionSettings clinic : clinics)
            if (clinic.getClinicId() == clinicId)
                return clinic;
        return new PrescriptionSettings();
    }

    /**
     * Returns null when no clinic id is stored (default -1). Otherwise it looks up the stored clinic
     * of the given user.
     */
    static PrescriptionSettings getClinicById(Context context, int userId) {
        SharedPreferences prefs = context.getSharedPreferences(context.getString(R.string.shared_preferences), Context.MODE_PRIVATE);
        // Unlike getSelectedClinicId, a stored 0 counts here as a selection and is looked up.
        int selectedClinicId = prefs.getInt(context.getString(R.string.selected_clinic_id), -1);
        if (selectedClinicId > -1) {
            ClinicDao clinicDao = new ClinicDao(context);
            return clinicDao.getClinic(userId, selectedClinicId);
        } else
            return null;
    }

    /**
     * Returns the stored clinic id and falls back to the doctor record when that value is below 1.
     * With nothing stored, prefs gives -1, so the doctor's selected clinic is used, or -1 is
     * returned if DoctorDatabase has no doctor for patientId; a stored 5 is returned as is.
     */
    static int getSelectedClinicId(Context context, int patientId) {
        SharedPreferences prefs = context.getSharedPreferences(context.getString(R.string.shared_preferences), Context.MODE_PRIVATE);
        int selectedClinicId = prefs.getInt(context.getString(R.string.selected_clinic_id), -1);
        if (selectedClinicId < 1) {
            Doctor doctorUser = new DoctorDatabase(context).getDoctor(patientId);
            if (doctorUser != null)
                selectedClinicId = doctorUser.getSelectedClinicId();
        }
        return selectedClinicId;
    }

    /**
     * Dismisses first, then tells the listener; since the dialog is not cancelable, this is the
     * only path that reports a cancel.
     */
    private void onCancelClicked(View view) {
        dismiss();
        listener.onSelectionCancelled();
    }

    private void onContinueClicked(View view) {
        applySelectedClinic();
    }

    /**
     * With no context it returns at once and leaves clinics and adapter as they were.
     */
    private void loadClinics() {
        Context context = getContext();
        if (context == null)
            return;
        ClinicDao clinicDao = new ClinicDao(context);
        clinics = clinicDao.getClinicsForUser(patientId);
        Doctor doctorUser = clinicDao.getDoctor(patientId);
        // Without a doctor record the clinics are still listed, with none of them pinned.
        int clinicId = doctorUser == null ? -1 : doctorUser.getSelectedClinicId();
        alwaysLoginSwitch.setChecked(doctorUser != null && doctorUser.isAlwaysUseSameClinic());
        // Moves the doctor's clinic to the front: for clinic ids [3, 7, 9] and a stored clinic 7
        // the list becomes [7, 3, 9]; with no match the order stays and clinic 3 is preselected
        // below.
        for (int i = 0; i < clinics.size(); i++) {
            if (clinics.get(i).getClinicId() == clinicId) {
                PrescriptionSettings clinic = clinics.remove(i);
                clinics.add(0, clinic);
                break;
            }
        }
        clinicList.setSelection(0);
        // The first row is preselected whether or not it is the doctor's clinic, so continue works
        // without a tap; -1 marks an empty list.
        adapter = new ClinicAdapter(context, clinics.isEmpty() ? -1 : clinics.get(0).getClinicId());
        clinicList.setAdapter(adapter);
        adapter.notifyDataSetChanged();
    }

    /**
     * Fills views that onCreateView must already have found. A LoginActivity host gets the login
     * prompt and button text; any other host gets the switch-clinic string on both.
     */
    private void setupContent() {
        int promptId = getContext() instanceof LoginActivity ? R.string.select_a_clinic_to_begin : R.string.switch_clinic;
        titleView.setText(promptId);
        int btnTextId = getContext() instanceof LoginActivity ? R.string.continue_notification : R.string.switch_clinic;
        continueButton.setText(btnTextId);
        loadClinics();
    }

    private void bindListeners() {
        cancelButton.setOnClickListener(v -> onCancelClicked(v));
        continueButton.setOnClickListener(v -> onContinueClicked(v));
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        // Back presses and touches outside are both blocked, so the two buttons are the only way
        // out.
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);
        return dialog;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The cast below and every later listener call depend on this; a host without FormCallback
        // stops here with a RuntimeException.
        if (!(context instanceof FormCallback))
            throw new RuntimeException(context + " must implement FormCallback");
        this.listener = (FormCallback) context;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null)
            patientId = getArguments().getInt("patient_id");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.clinic_selection_fragment, container, false);
        titleView = (TextView) view.findViewById(R.id.title_text_view);
        cancelButton = (ImageButton) view.findViewById(R.id.cancel_button);
        clinicList = (ListView) view.findViewById(R.id.list_clinics);
        alwaysLoginSwitch = (SwitchCompat) view.findViewById(R.id.always_log_in_to_clinic_switch);
        continueButton = (Button) view.findViewById(R.id.continue_button);
        // setupContent writes into the views found above and loads the list, so it must come after
        // the lookups; the click listeners are bound last.
        setupContent();
        bindListeners();
        return view;
    }

    /**
     * Sets the photo on each clinic with this id and redraws the rows; clinics and adapter are
     * only set once loadClinics has run.
     */
    public void updateClinicImage(int clinicId, byte[] imageData) {
        for (PrescriptionSettings clinic : clinics)
            if (clinic.getClinicId() == clinicId)
                clinic.setPhoto(imageData);
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Lets a BaseActivity host record that the dialog is no longer showing.
        if (getActivity() instanceof BaseActivity) {
            ((BaseActivity) getActivity()).setClinicSelectionShown(false);
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Cleared so the dialog holds no reference to a host it has left.
        listener = null;
    }

    @Override
    public void onResume() {
        super.onResume();
        try {
            DisplayMetrics displaymetrics = new DisplayMetrics();
            if (getActivity() == null)
                return;
            getActivity().getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
            int height = displaymetrics.heightPixels;
            int width = displaymetrics.widthPixels;
            // Sizes the window to 95% of the screen width and 75% of its height; on a 1080 by 1920
            // display that is 1026 by 1440 pixels.
            width = (int) (width * .95);
            height = (int) (height * .75);
            Dialog dialog = getDialog();
            if (dialog != null && dialog.getWindow() != null)
                dialog.getWindow().setLayout(width, height);
        } catch (Exception e) {
            // Any failure while sizing is logged as a warning, and the dialog keeps its default
            // size.
            AppLogger.logWarning(getContext(), e, getClass(), "Exception: " + e.getMessage(), -1, "", AppLogger.ActionType.none, SyncedRecord.EntityType.OTHER);
        }
    }

    /**
     * patientId selects whose clinics and doctor record are loaded. It is kept in the arguments, so
     * a dialog that the system re-creates loads the same ones.
     */
    ClinicSelectionDialog(int patientId) {
        this.patientId = patientId;
        Bundle args = new Bundle();
        args.putInt("patient_id", patientId);
        setArguments(args);
    }

    /**
     * Holds the current selection and draws each clinic row from the dialog's own clinics list,
     * not from a copy.
     */
    class ClinicAdapter extends BaseAdapter {

        private final Context context;
        private int selectedClinicId;

        ClinicAdapter(Context context, int selectedClinicId) {
            this.context = context;
            this.selectedClinicId = selectedClinicId;
        }

        /**
         * Clinics whose isEmailVerified is false cannot be selected; a tap on one leaves the
         * selection unchanged.
         */
        private void onClinicClicked(PrescriptionSettings clinic, View view) {
            if (!clinic.isEmailVerified())
                return;
            selectedClinicId = clinic.getClinicId();
            notifyDataSetChanged();
        }

        int getSelectedClinicId() {
            return selectedClinicId;
        }

        @Override
        public int getCount() {
            return clinics.size();
        }

        @Override
        public Object getItem(int position) {
            return clinics.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The clinic id doubles as the row id.
            return clinics.get(position).getClinicId();
        }

        @Override
        public View getView(final int position, View view, ViewGroup parent) {
            if (view == null) {
                // Rows are inflated once and then reused; the holder kept as the tag saves
                // repeated view lookups.
                view = getLayoutInflater().inflate(R.layout.list_item_clinic_selection, null);
                ClinicViewHolder holder = new ClinicViewHolder();
                holder.container = (ViewGroup) view.findViewById(R.id.clinic_list_item);
                holder.name = (TextView) view.findViewById(R.id.list_clinic_name);
                holder.lastLogin = (TextView) view.findViewById(R.id.list_clinic_last_login);
                holder.thumbnail = (ImageView) view.findViewById(R.id.list_clinic_thumbnail);
                holder.tickIcon = (ImageView) view.findViewById(R.id.selected_clinic_tick_icon);
                view.setTag(holder);
            }
            ClinicViewHolder holder = (ClinicViewHolder) view.getTag();
            final PrescriptionSettings clinic = clinics.get(position);
            // Falls back to the placeholder drawable when decodePhoto gives no bitmap, so a reused
            // row never keeps another clinic's thumbnail.
            Bitmap bmp = clinic.decodePhoto(context, true);
            if (bmp != null)
                holder.thumbnail.setImageBitmap(bmp);
            else {
                Drawable drawable = AppCompatResources.getDrawable(context, R.drawable.ic_clinic_thumbnail_placeholder);
                holder.thumbnail.setImageDrawable(drawable);

            }
            holder.name.setText(clinic.getGivenName());
            if (clinic.isEmailVerified()) {
                // For a verified clinic the last-login line is a relative time built from the
                // value of getEmail, and an empty result shows the never string; an unverified
                // clinic shows pending acceptance instead.
                String relativeTime = DateFormatter.relativeTimeFromIso(context, clinic.getEmail());
                holder.lastLogin.setText(relativeTime.length() > 0 ? relativeTime : getString(R.string.never));
            } else
                holder.lastLogin.setText(R.string.pending_acceptance);
            boolean isSelected = (clinic.getClinicId() == selectedClinicId);
            holder.tickIcon.setVisibility(isSelected ? View.VISIBLE : View.GONE);
            // Unverified rows take the pending colour even when selected; verified rows take the
            // selected colour only when selected and white otherwise.
            int colorId = R.color.clinic_list_selected_item_color;
            if (!clinic.isEmailVerified())
                colorId = R.color.clinic_list_pending_acceptance_color;
            else if (!isSelected)
                colorId = android.R.color.white;
            holder.container.setBackgroundColor(ContextCompat.getColor(context, colorId));
            // Set on every bind so that a reused row acts on the clinic it now shows.
            view.setOnClickListener(v -> onClinicClicked(clinic, v));
            return view;
        }

        class ClinicViewHolder {
            ViewGroup container;
            TextView lastLogin;
            TextView name;
            ImageView tickIcon;
            ImageView thumbnail;
        }
    }

}
