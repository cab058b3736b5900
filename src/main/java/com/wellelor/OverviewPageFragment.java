/*
 * Shows a read-only summary before a diagnosis is submitted: the selected spot with its
 * thumbnails, and the referred doctor with their clinic. onCreate builds a stub mole and keeps the
 * doctor and clinic ids from the arguments. onViewCreated sets the inherited rootView, hides the
 * prescription, fee and payment views, wires submit to a DiagnosisListener host, then fills the
 * doctor and spot sections. Toolbar setup is posted to run after the current pass.
 * populateDoctorInfo also builds the inherited order from the doctor database policy.
 */
package com.wellelor;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;

import com.drmolescope.R;

import java.util.List;

/**
 * Overview page showing the selected spot and the referred doctor, with the submit button.
 */
public class OverviewPageFragment extends OverviewFragment {

    /**
     * A value of 0 marks the submission as clinic-wide in populateDoctorInfo.
     */
    private int referredDoctorId;
    private int referredClinicId;

    public static OverviewPageFragment newInstance(int moleId, String moleUuid,
                                                   int referredDoctorId, int referredClinicId) {
        OverviewPageFragment fragment = new OverviewPageFragment();
        Bundle args = new Bundle();
        // These literal keys must match the ones read back in onCreate.
        args.putInt("mole_id", moleId);
        args.putString("mole_uuid", moleUuid);
        args.putInt("referred_doctor_id", referredDoctorId);
        args.putInt("referred_clinic_id", referredClinicId);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = getContext();
        if (context == null) return;
        Bundle args = getArguments();
        if (args == null) return;

        // Only the id and uuid are set here; bindSpotHeader replaces this stub with the stored
        // record.
        mole = new Mole();
        mole.setId(args.getInt("mole_id"));
        mole.setUuid(args.getString("mole_uuid"));

        referredDoctorId = args.getInt("referred_doctor_id");
        referredClinicId = args.getInt("referred_clinic_id");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_overview_page, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        if (context == null) return;

        // Must be set before populateDoctorInfo and bindSpotHeader, which find their views through
        // rootView.
        rootView = view;

        // This page never offers e-prescription, fees or a payment choice, so those inherited
        // sections are hidden.
        View ePrescriptionTitle = view.findViewById(R.id.ePrescriptionTitle);
        ePrescriptionTitle.setVisibility(View.GONE);

        View ePrescriptionLayout = view.findViewById(R.id.ePrescriptionLayout);
        ePrescriptionLayout.setVisibility(View.GONE);

        View feeLayout = view.findViewById(R.id.layout_submission_payment);
        feeLayout.setVisibility(View.GONE);

        View paymentMethodButton = view.findViewById(R.id.paymentMethodRadioButton);
        paymentMethodButton.setVisibility(View.GONE);

        // The submit button is wired only when the host implements DiagnosisListener; otherwise tapping
        // it does nothing.
        if (context instanceof DiagnosisSubmitter.DiagnosisListener) {
            DiagnosisSubmitter.DiagnosisListener formListener = (DiagnosisSubmitter.DiagnosisListener) context;
            view.findViewById(R.id.submitButton).setOnClickListener(formListener::onClickSubmitButton);
        }
        // Runs on a later pass of the message loop, after the view has been attached.
        view.post(this::setupToolbar);
        populateDoctorInfo();
        bindSpotHeader();
    }

    private void bindSpotHeader() {
        // If the repository has no match, mole becomes null, and the header and thumbnails stay
        // unfilled.
        mole = MoleRepository.getInstance(context).findExistingMole(mole);
        if (mole == null) return;

        // The spot_header format receives the mole's list order and its latest modified value.
        String spotHeader = String.format(context.getString(R.string.spot_header), mole.getListOrder(),
                mole.getLatestModified(context));
        TextView spotTypeButton = rootView.findViewById(R.id.spotTypeTextView);
        spotTypeButton.setText(spotHeader);

        List<Answer> images = ImageRepository.getInstance(context).getAllImagesForMole(mole);
        ActivityNavigator.showThumbnailRow(getActivity(), mole, images, rootView);
    }

    private void setupToolbar() {
        Toolbar toolbar = rootView.findViewById(R.id.toolbar);
        // The title is cleared so that only the styled fragment toolbar shows a header.
        if (context instanceof BaseActivity && toolbar != null) {
            ((BaseActivity) context).setTitle("");
            toolbar.setVisibility(View.VISIBLE);
            toolbar.setNavigationOnClickListener(this::onBackClicked);
            ThemeHelper.styleToolbar((BaseActivity) context, toolbar);
            ThemeHelper.applyAppTheme(context, rootView);
        }
    }


    /**
     * The cast relies on setupToolbar registering this handler only when the context is a
     * BaseActivity.
     */
    private void onBackClicked(View view) { ((BaseActivity) context).onBackPressed(); }


    @Override
    protected void populateDoctorInfo() {
        if (context == null || rootView == null) {
            return;
        }
        DoctorDatabase doctorDatabase = new DoctorDatabase(context);
        Doctor doctor = doctorDatabase.queryDoctor(referredDoctorId, referredClinicId);
        // With no policy for this doctor and clinic, the method stops and the doctor views keep
        // their layout defaults.
        order = doctorDatabase.getPolicy(referredDoctorId, referredClinicId);
        if (order == null) {
            return;
        }
        order.setDoctor(doctor);

        // An id of 0 means no individual doctor was chosen, so the order is flagged as
        // clinic-wide.
        if (referredDoctorId == 0) {
            order.setClinicWideSubmission(true);
        }

        order.applyDoctorClinic(context, doctor);

        TextView doctorNameTextView = rootView.findViewById(R.id.doctor_name_text_view);
        ListHeightUtil.setTextOrHide(doctorNameTextView, doctor.getEmail());

        TextView doctorSpecialityTextView = rootView.findViewById(R.id.doctor_speciality_text_view);
        ListHeightUtil.setTextOrHide(doctorSpecialityTextView, doctor.getSpecialtyLabel(context));

        String doctorClinicLocationText;
        // If both the address and the title are present, they are joined with a comma and a line
        // break. For example, "12 Main St" and "Suite 4" give "12 Main St,\nSuite 4". Otherwise
        // whichever is not blank is used, and the address is used when both are blank.
        if (StringUtils.isBlank(doctor.getTitle())) {
            doctorClinicLocationText = doctor.getAddress();
        } else if (StringUtils.isBlank(doctor.getAddress())) {
            doctorClinicLocationText = doctor.getTitle();
        } else {
            doctorClinicLocationText = TextUtils.join(",\n", new String[]{doctor.getAddress(), doctor.getTitle()});
        }
        TextView doctorClinicLocationTextView = rootView.findViewById(R.id.doctor_clinic_location_text_view);
        ListHeightUtil.setTextOrHide(doctorClinicLocationTextView, doctorClinicLocationText);

        TextView doctorClinicTextView = rootView.findViewById(R.id.doctor_clinic_text_view);
        ListHeightUtil.setTextOrHide(doctorClinicTextView, doctor.getClinic());

        // Only one fixed doctor is shown here, so the selection tick is hidden.
        View checkIcon = rootView.findViewById(R.id.icon_selected_check);
        checkIcon.setVisibility(View.GONE);
    }
}
