/*
 * Displays one missed appointment from a JSON string carried in the fragment arguments, and
 * reports reschedule taps to the parent fragment manager. newInstance stores the JSON, onCreate
 * parses it into an Appointment, and onViewCreated shows the record images, binds the card and
 * wires the button. Each tap serializes the appointment back to JSON and sets it as a fragment
 * result.
 */
package com.wellelor;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.drmolescope.R;

/**
 * Displays a card for an appointment that was missed, with a "Reschedule" button.
 * Requesting a reschedule sends a fragment result with the appointment to the parent
 * fragment manager.
 */
public class MissedAppointmentFragment extends Fragment {

    private static final String ARG_MISSED_APPOINTMENT = "ARG_MISSED_APPOINTMENT";
    /**
     * Serves as both the result request key and the bundle key, so a parent listener must register
     * with this same string.
     */
    private static final String REQUEST_APPOINTMENT_RESCHEDULE = "REQUEST_APPOINTMENT_RESCHEDULE";

    /**
     * Stays null when there is no host activity or no arguments in onCreate; onViewCreated then
     * leaves the view unbound.
     */
    private Appointment presenter;
    private Activity hostActivity;

    public static MissedAppointmentFragment newInstance(String missedApptJson) {
        MissedAppointmentFragment fragment = new MissedAppointmentFragment();
        Bundle args = new Bundle();
        args.putString(ARG_MISSED_APPOINTMENT, missedApptJson);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        hostActivity = getActivity();
        if (hostActivity == null) return;

        if (getArguments() != null) {
            presenter = new Appointment();
            presenter.parseJson(hostActivity, getArguments().getString(ARG_MISSED_APPOINTMENT));
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_appointment_missed, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Without an appointment or a diagnosis, the card stays unbound and the reschedule button
        // gets no listener.
        if (hostActivity == null || presenter == null || presenter.getDiagnosis() == null) {
            return;
        }
        ActivityNavigator.showRecordImages(hostActivity, presenter.getDiagnosis().getId(), view);
        presenter.bindToView(hostActivity, view);

        view.findViewById(R.id.button_reschedule).setOnClickListener(this::onRescheduleClicked);
    }

    private void onRescheduleClicked(View button) {
        requestReschedule();
    }

    private void requestReschedule() {
        Bundle bundle = new Bundle();
        // presenter is non-null here, because the click listener is attached only after the null
        // check in onViewCreated.
        bundle.putString(REQUEST_APPOINTMENT_RESCHEDULE, presenter.toJson());
        getParentFragmentManager().setFragmentResult(REQUEST_APPOINTMENT_RESCHEDULE, bundle);
    }
}
