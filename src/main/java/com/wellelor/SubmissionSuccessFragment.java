/*
 * Shows the confirmation screen after a case is submitted, using the mole id and doctor name
 * passed in. newInstance stores both in the fragment arguments, onCreate reads them back, and
 * onViewCreated loads the mole by that id with all its images to show thumbnails, fills in the
 * message with the doctor's name and wires two buttons. Continue opens the dashboard and the
 * learn-more button opens the consent page in a web view. Without arguments the fields keep their
 * defaults, 0 and null.
 */
package com.wellelor;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.drmolescope.R;

import java.util.List;

public class SubmissionSuccessFragment extends QuestionnaireBaseFragment {
    private static final String ARG_MOLE_ID = "ARG_MOLE_ID";
    private static final String ARG_DOCTOR_NAME = "ARG_DOCTOR_NAME";
    private int moleId;
    private String doctorName;

    private static void onContinueClicked(Activity activity, View view) {
        // The flag true is passed unchanged to ActivityNavigator.openDashboard.
        ActivityNavigator.openDashboard(activity, true);
    }

    private static void onLearnMoreClicked(Activity activity, String url, View view) {
        ((BaseActivity)activity).showWebView(url, false);
    }

    public static SubmissionSuccessFragment newInstance(int moleId, String doctorName) {
        SubmissionSuccessFragment fragment = new SubmissionSuccessFragment();
        Bundle args = new Bundle();
        args.putInt(ARG_MOLE_ID, moleId);
        args.putString(ARG_DOCTOR_NAME, doctorName);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            moleId = getArguments().getInt(ARG_MOLE_ID);
            doctorName = getArguments().getString(ARG_DOCTOR_NAME);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_submission_success, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        final Activity activity = getActivity();
        // The rest of the setup and both button actions cast to BaseActivity, so any other host
        // gets the inflated layout with nothing filled in.
        if (!(activity instanceof BaseActivity)) return;
        ((BaseActivity)activity).setFullscreen(true);

        MoleRepository moleRepo = MoleRepository.getInstance(activity);
        // The id is looked up as an ssid; when no mole matches, null for both the mole and the
        // images is passed to showSpotThumbnails.
        Mole mole = moleRepo.getMoleBySsid(moleId);
        List<Answer> allImages =
                mole != null
                        ? ImageRepository.getInstance(activity).getAllImagesForMole(mole)
                        : null;
        ActivityNavigator.showSpotThumbnails(activity, mole, allImages, view);

        view.findViewById(R.id.continue_button).setOnClickListener(button -> onContinueClicked(activity, button));

        TextView messageTextView = view.findViewById(R.id.text_view_message);
        // The doctor's name fills the format string; a missing argument leaves it null.
        String messageText = activity.getString(R.string.case_submitted_body_format_doctor_name, doctorName);
        messageTextView.setText(messageText);

        View learnMoreButton = view.findViewById(R.id.button_learn_more);
        String consentUrl = activity.getString(R.string.url_learn_more_consent);
        learnMoreButton.setOnClickListener(button -> onLearnMoreClicked(activity, consentUrl, button));
    }
}
