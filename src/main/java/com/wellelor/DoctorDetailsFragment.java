/*
 * Shows a doctor's address, city, province and postal code, education and degree in a dialog.
 * newInstance stores the doctor as JSON in the fragment arguments, onCreate turns it back into a
 * Doctor, and onViewCreated fills each text view through ListHeightUtil.setTextOrHide. Closing the
 * dialog through dismiss also hides the host activity's view-more control if it is showing.
 */
package com.wellelor;

import android.app.Activity;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.DialogFragment;

import com.drmolescope.R;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.List;

public class DoctorDetailsFragment extends DialogFragment {

    private Doctor doctor;

    /**
     * Serialised with Gson so it fits in the arguments bundle. onCreate reads it back under the
     * same key.
     */
    public static DoctorDetailsFragment newInstance(Doctor doctor) {
        DoctorDetailsFragment fragment = new DoctorDetailsFragment();
        Bundle arguments = new Bundle();
        Gson gson = new Gson();
        String doctorString = gson.toJson(doctor);
        arguments.putString("doctor", doctorString);
        fragment.setArguments(arguments);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without arguments doctor stays null, while onViewCreated reads it without a check.
        if (getArguments() != null) {
            String doctorString = getArguments().getString("doctor");
            Gson gson = new Gson();
            doctor = gson.fromJson(doctorString, Doctor.class);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.list_item_submission_doctors_learn_more, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        FragmentActivity activity = getActivity();
        // The province lookup needs the activity, so without one no field is filled.
        if (activity == null) {
            return;
        }

        final View cancelButton = view.findViewById(R.id.cancel_button);
        final TextView addressText = view.findViewById(R.id.address_text);
        final TextView addressLine2Text = view.findViewById(R.id.address_line2_text);
        final TextView cityStateZipText = view.findViewById(R.id.city_state_zip_text);
        final TextView educationTitle = view.findViewById(R.id.education_title);
        final TextView educationText = view.findViewById(R.id.education_text);
        final TextView degreeTitle = view.findViewById(R.id.degree_title);
        final TextView degreeText = view.findViewById(R.id.degree_text);

        // Cancel goes through the overridden dismiss so the host's view-more control is reset too.
        cancelButton.setOnClickListener(this::onCancelClicked);

        ListHeightUtil.setTextOrHide(addressText, doctor.getAddress());
        ListHeightUtil.setTextOrHide(addressLine2Text, doctor.getSecondaryAddress());

        final String province = doctor.getProvinceAbbreviation(activity);
        final List<String> cityStateZipList = new ArrayList<>();
        // Blank parts are dropped before joining, so city "Springfield", a blank province and
        // postal code "12345" give "Springfield, 12345", and three blank parts give an empty
        // string.
        for (String item : new String[]{doctor.getCity(), province, doctor.getPostalCode()}) {
            if (!StringUtils.isBlank(item)) {
                cityStateZipList.add(item);
            }
        }
        final String combinedCSZ = TextUtils.join(", ", cityStateZipList);
        ListHeightUtil.setTextOrHide(cityStateZipText, combinedCSZ);

        // The heading gets an empty string when its value is blank, so heading and value reach
        // setTextOrHide with the same emptiness.
        final String educationTitleString = (!StringUtils.isBlank(doctor.getEducation())) ? getString(R.string.education_title) : "";
        ListHeightUtil.setTextOrHide(educationTitle, educationTitleString);
        ListHeightUtil.setTextOrHide(educationText, doctor.getEducation());

        final String degreeTitleString = (!StringUtils.isBlank(doctor.getDegree())) ? getString(R.string.degree_title) : "";
        ListHeightUtil.setTextOrHide(degreeTitle, degreeTitleString);
        ListHeightUtil.setTextOrHide(degreeText, doctor.getDegree());

        UxCamTracker.logEvent(activity, "view_provider");
    }

    private void onCancelClicked(View v) {
        dismiss();
    }

    @Override
    public void dismiss() {
        // super.dismiss runs first; the host view is then hidden only while the fragment is still
        // attached and that view exists and is visible.
        super.dismiss();
        Activity activity = getActivity();
        if (activity == null) {
            return;
        }
        View viewMore = activity.findViewById(R.id.view_more_provider_details);
        if (viewMore != null && viewMore.getVisibility() == View.VISIBLE) {
            viewMore.setVisibility(View.GONE);
        }
    }
}
