/*
 * Shows a dialog that cannot be cancelled, listing a user's clinics read from
 * ClinicDatabaseHandler for user_ssid, and lets the user pick one joined clinic and save it.
 * setupClinicList loads the clinics and the doctor's saved choice, moves that clinic to the top
 * and gives the adapter its id as the first selection. The inner adapter reads the fragment's
 * clinics list directly and updates its own selectedClinicId when a row is tapped. Continue passes
 * the chosen clinic and the switch state to SaveSelectedClinic through HttpRequest.connectServer.
 * Cancel dismisses the dialog and notifies the host, which onAttach requires to implement
 * ClinicSelectionListener. The static helpers read the current clinic from shared preferences
 * without a fragment instance.
 */
package com.wellelor;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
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
import android.widget.Switch;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.DialogFragment;

import com.drmolescope.R;

import java.util.ArrayList;

public class ClinicSelectionFragment extends DialogFragment
{
    private TextView titleTextView;
    private ImageButton cancelButton;
    private ListView clinicListView;
    private Switch alwaysUseSameClinicSwitch;
    private Button continueButton;

    private int user_ssid;

    private ClinicListAdapter clinicListAdapter;
    /**
     * Shared with the adapter, which indexes into it for count, items and row views, so any
     * reorder or change must be followed by notifyDataSetChanged.
     */
    private ArrayList<Clinic> clinics;

    /**
     * Set in onAttach from the host context and cleared in onDetach; the cancel button and
     * SaveSelectedClinic both report through it.
     */
    private ClinicSelectionListener mListener;

    /**
     * The system uses this no-argument constructor when it re-creates the fragment; user_ssid then
     * comes back from the arguments in onCreate.
     */
    public ClinicSelectionFragment() {}
    /**
     * user_ssid keys every clinic and doctor lookup in setupClinicList and is passed on when the
     * choice is saved. It is kept in the arguments, so a fragment that the system re-creates keeps it.
     */
    ClinicSelectionFragment(int user_ssid) {
        this.user_ssid = user_ssid;
        Bundle args = new Bundle();
        args.putInt("user_ssid", user_ssid);
        setArguments(args);
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Restores user_ssid from the arguments; with no arguments the field keeps its default of
        // 0.
        if (getArguments() != null)
            user_ssid = getArguments().getInt("user_ssid");
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState)
    {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        // Neither the back key nor a touch outside closes the dialog, so the cancel button, which
        // also notifies the listener, is the way out.
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);

        return dialog;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.clinic_selection_fragment, container, false);

        titleTextView = v.findViewById(R.id.title_text_view);
        cancelButton = v.findViewById(R.id.cancel_button);
        clinicListView = v.findViewById(R.id.list_clinics);
        alwaysUseSameClinicSwitch = v.findViewById(R.id.always_log_in_to_clinic_switch);
        continueButton = v.findViewById(R.id.continue_button);
        // setupView needs the views looked up above, and the click listeners are attached only
        // after the list has been built.
        setupView();

        setupViewInteractions();

        return v;
    }

    @Override
    public void onResume()
    {
        super.onResume();

        try {
            // store the width and height of the screen in local variables
            DisplayMetrics metrics = new DisplayMetrics();
            getActivity().getWindowManager().getDefaultDisplay().getMetrics(metrics);

            // Example: on a 1080 x 1920 screen the dialog is set to 1026 x 1440 pixels, which is
            // 95% of the width and 75% of the height.
            int dialogHeight = metrics.heightPixels;
            double widthFactor = 0.95;
            int dialogWidth = (int) (widthFactor * metrics.widthPixels);
            double heightFactor = 0.75;
            int dialogHeightAdjusted = (int) (heightFactor * dialogHeight);

            // set the layout to not be full
            getDialog().getWindow().setLayout(dialogWidth, dialogHeightAdjusted);
        }
        catch(NullPointerException e) {
            // Reached when the activity, dialog or window is missing; the dialog then keeps its
            // default size and the error is only logged.
            ParseUtils.log(getContext(),e, getClass(), "NullPointerException: " + e.getMessage(),
                    -1, "", ParseUtils.ActionType.none, SyncEntity.Type.OTHER);
        }
    }

    @Override
    public void onDestroyView()
    {
        super.onDestroyView();
        // Runs whenever the view is torn down, so the host's in-progress flag is cleared on
        // cancel, on continue or on system teardown alike.
        if (getActivity() instanceof BaseActivity) {
            ((BaseActivity) getActivity()).setClinicSelectionInProgress(false);
        }
    }

    private void setupViewInteractions()
    {
        cancelButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                dismiss();
                // The host is told of the cancel after the dialog is dismissed; mListener is
                // non-null only between onAttach and onDetach.
                mListener.cancelClinicSelection();
            }
        });

        continueButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                continueWithSelected();
            }
        });
    }

    private void setupView()
    {
        // The wording depends on whether the host is LoginActivity: first selection at login, or
        // switching clinic from elsewhere.
        titleTextView.setText(getContext() instanceof LoginActivity ?
                R.string.select_a_clinic_to_begin : R.string.switch_clinic);

        continueButton.setText(getContext() instanceof LoginActivity ?
                R.string.continue_notification : R.string.switch_clinic);

        setupClinicList();
    }

    private void setupClinicList()
    {
	    ClinicDatabaseHandler db = new ClinicDatabaseHandler((getContext()));
        // With no clinics, no clinic is chosen.
        clinics = db.getClinicList(user_ssid);

        Doctor doctor = db.getDoctor(user_ssid);
        // Without a doctor record the clinics are still listed, with none of them pinned.
        int selectedClinicId = doctor == null ? -1 : doctor.getSelectedClinicId();
        alwaysUseSameClinicSwitch.setChecked(doctor != null && doctor.isAlwaysUseSameClinic());
        // move the currently selected clinic to the top of the list
        for (int i=0; i<clinics.size(); i++) {
            if (clinics.get(i).getClinicId() == selectedClinicId) {
                Clinic currentClinic = clinics.remove(i);
                clinics.add(0, currentClinic);
                break;
            }
        }
        // Scrolls to the top, where the saved clinic now sits.
        clinicListView.setSelection(0);

        // The first row's clinic is preselected, so with no saved choice the first listed clinic
        // starts ticked; -1 for an empty list matches no row.
        clinicListAdapter = new ClinicListAdapter(getContext(), clinics.isEmpty() ? -1 : clinics.get(0).getClinicId());
        clinicListView.setAdapter(clinicListAdapter);
        clinicListAdapter.notifyDataSetChanged();
    }

    // self-made interface for clinic selection
    @Override
    public void onAttach(Context context)
    {
        super.onAttach(context);
        if (context instanceof ClinicSelectionListener) {
            mListener = (ClinicSelectionListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach()
    {
        super.onDetach();
        mListener = null;
    }

    private void continueWithSelected()
    {
        // The adapter's id is the initial one from setupClinicList unless the user tapped a joined
        // clinic since.
        int selectedClinicId = clinicListAdapter.getSelectedClinicId();
        Clinic selectedClinic = findClinic(selectedClinicId);
        boolean alwaysSelect = alwaysUseSameClinicSwitch.isChecked();

        // Only a clinic with a positive id is saved; otherwise the click does nothing and the
        // dialog stays open.
        if (selectedClinic.getClinicId() > 0) {
            HttpRequest.connectServer(getContext(),
		            new SaveSelectedClinic(getContext(),
		                                   mListener,
		                                   selectedClinic,
		                                   user_ssid,
		                                   alwaysSelect,
		                                   false));

            // mark the patient list as out of date
            SharedPreferences mPrefs = getActivity().getSharedPreferences(getString(R.string.shared_preferences), Context.MODE_PRIVATE);
            // apply writes the flag in the background without waiting for the disk.
            mPrefs.edit().putBoolean(getString(R.string.key_patient_list_invalid), true).apply();
        }
    }

    private Clinic findClinic(int clinicId)
    {
        // If no listed clinic has the id, a new Clinic object is returned instead of null, so the
        // caller can read its id without a null check.
        Clinic clinic = new Clinic();
        for (Clinic selectedClinic : clinics) {
            if (selectedClinic.getClinicId() == clinicId) {
                clinic = selectedClinic;
                break;
            }
        }

        return clinic;
    }

    public void updateClinicThumbnail(final int clinicId,
                                final byte[] clinicLogoThumbnail)
    {
        // There is no break, so every entry with this id gets the thumbnail, and
        // notifyDataSetChanged redraws the rows so they decode it.
        for (Clinic clinic : clinics) {
            if (clinic.getClinicId() == clinicId) {
                clinic.setLogoThumbnail(clinicLogoThumbnail);
            }
        }

        clinicListAdapter.notifyDataSetChanged();
    }

    // Static method for getting clinic and using a context (uses private preferences)
    static Clinic getCurrentClinic(Context c, int ssid)
    {
        // Stays null when no id is stored, since the lookup runs only for an id read from
        // preferences.
        Clinic clinic = null;

        SharedPreferences prefs = c.getSharedPreferences(c.getString(R.string.shared_preferences), Context.MODE_PRIVATE);
        int clinicId = prefs.getInt(c.getString(R.string.selected_clinic_id), -1);
        // The stored default of -1 skips the lookup, while 0 passes this check, unlike the check
        // in getCurrentClinicId.
        if (clinicId > -1) {
            ClinicDatabaseHandler cdh = new ClinicDatabaseHandler(c);
            clinic =  cdh.getClinic(ssid, clinicId);
        }

        return clinic;
    }

    static int getCurrentClinicId(Context context, int ssid)
    {
        SharedPreferences prefs = context.getSharedPreferences(context.getString(R.string.shared_preferences), Context.MODE_PRIVATE);
        int clinicId = prefs.getInt(context.getString(R.string.selected_clinic_id), -1);
        // Ids below 1, including the -1 default, fall back to the doctor's saved selection; with
        // no doctor for the ssid, the stored value such as -1 is returned as is.
        if (clinicId < 1) {
            // try to load doctor with ssid
            Doctor doctor = new DoctorDatabaseHandler(context).getDoctor(ssid);
            // if found, assign clinic ID
            if (doctor != null) {
                clinicId = doctor.getSelectedClinicId();
            }
        }
        return clinicId;
    }

    /**
     * An inner class so it can read the fragment's clinics list; it keeps only the selected id and
     * the context for resources.
     */
    class ClinicListAdapter extends BaseAdapter
    {
        // Adapter for the clinic list, using a view holder cache.
        private int selectedClinicId;
        private Context context;

        class ViewHolder {
            ViewGroup layout;
            TextView clinicName;
            TextView lastDate;
            ImageView thumbnail;
            ImageView checkedIcon;
        }

        ClinicListAdapter(Context c, int selectedClinicId) {
            super();
            context = c;
            this.selectedClinicId = selectedClinicId;
        }

        int getSelectedClinicId() {return selectedClinicId;}

        @Override
        public int getCount() {
            return clinics.size();
        }
        public Object getItem(int i) {return clinics.get(i);}
        /**
         * Returns the clinic id rather than the row position.
         */
        public long getItemId(int i) {return clinics.get(i).getClinicId();}

        public View getView(int i, View view, ViewGroup viewGroup) {
            View v = view;
            ViewHolder holder;

            // A new row is inflated and its child views are cached in a ViewHolder tag; a recycled
            // row reuses that holder and skips the lookups.
            if (view == null) {
                v = getLayoutInflater().inflate(R.layout.list_item_clinic_selection, null);
                holder=new ViewHolder();
                holder.layout = v.findViewById(R.id.clinic_list_item);
                holder.clinicName=v.findViewById(R.id.list_clinic_name);
                holder.lastDate=v.findViewById(R.id.list_clinic_last_login);
                holder.thumbnail=v.findViewById(R.id.list_clinic_thumbnail);
                holder.checkedIcon=v.findViewById(R.id.selected_clinic_tick_icon);
                v.setTag(holder);
            }
            else {
                holder=(ViewHolder)v.getTag();
            }

            final Clinic clinic = clinics.get(i);
            byte[] logoThumbnail = clinic.getLogoThumbnail();

            // set thumbnail picture to placeholder unless has valid image bytes.
            if (logoThumbnail != null && logoThumbnail.length > 0) {
                Bitmap bm = BitmapFactory.decodeByteArray(logoThumbnail, 0, logoThumbnail.length);
                holder.thumbnail.setImageBitmap(ImageUtils.createCircularBitmap(bm));
            } else {
                Drawable thumbnail = context.getDrawable(R.drawable.ic_clinic_thumbnail_placeholder);
                holder.thumbnail.setImageDrawable(thumbnail);
            }
            holder.clinicName.setText(clinic.getName());
            if (clinic.isIs_joined())
            {
                String lastLoggedInText = DateUtil.getRelativeTimeAgo(context, clinic.getLastLogin());
                // An empty relative-time string is shown as the "never" text.
                holder.lastDate.setText(lastLoggedInText.length() > 0 ? lastLoggedInText : getString(R.string.never));
            }
            else
            {
                holder.lastDate.setText(R.string.pending_acceptance);
            }

            int tickVisibility;
            if (clinic.getClinicId() == selectedClinicId) {
                tickVisibility = View.VISIBLE;
            } else {
                tickVisibility = View.GONE;
            }
            holder.checkedIcon.setVisibility(tickVisibility);

            // assign background color
            int backgroundColorId;
            // A pending clinic keeps the pending colour even when it holds the selection, which
            // can come only from the initial id, since taps on pending clinics are ignored.
            if (!clinic.isIs_joined())
            {
                backgroundColorId = R.color.clinic_list_pending_acceptance_color;
            }
            else if (clinic.getClinicId() == selectedClinicId) {
                backgroundColorId = R.color.clinic_list_selected_item_color;
            }
            else {
                backgroundColorId = android.R.color.white;
            }
            holder.layout.setBackgroundColor(ContextCompat.getColor(context, backgroundColorId));

            // View click handler to select the individual clinic
            v.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view)
                {
                    // Taps on clinics that are not joined change nothing.
                    if (clinic.isIs_joined())
                    {
                        selectedClinicId = clinic.getClinicId();
                        // Redraws every row so the tick and the selected colour move to the tapped
                        // clinic.
                        notifyDataSetChanged();
                    }
                }
            });

            return v;
        }
    }

}
