/*
 * Shows a full-screen alert with a title, a message and one continue button. newInstance puts both
 * strings in the arguments bundle, onCreate reads them back, and onViewCreated hides the host
 * activity's toolbar, logs the alert and fills the views. Pressing continue either hands control
 * to the host through AlertCloseListener or finishes the host activity.
 */
package com.wellelor;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.drmolescope.R;

public class AlertFragment extends Fragment {
    private String title, message;

    private Activity activity;

    public interface AlertCloseListener {
        void onClose();
    }

    /**
     * activity is set in onViewCreated before the button listener is attached, so it is non-null
     * whenever this runs. A host that implements the listener decides what closing means;
     * otherwise the whole activity ends.
     */
    private void closeAlert(View v) {
        if (activity instanceof AlertCloseListener) {
            ((AlertCloseListener) activity).onClose();
        } else {
            activity.finish();
        }
    }

    /**
     * Passing the strings through setArguments rather than fields lets the framework restore them
     * when it recreates the fragment.
     */
    public static AlertFragment newInstance(String title, String message) {
        AlertFragment fragment = new AlertFragment();
        Bundle args = new Bundle();
        args.putString(ARG_TITLE, title);
        args.putString(ARG_MESSAGE, message);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A fragment built without newInstance has no arguments, which leaves title and message
        // null and the views empty.
        if (getArguments() != null) {
            title = getArguments().getString(ARG_TITLE);
            message = getArguments().getString(ARG_MESSAGE);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View rootView = inflater.inflate(R.layout.fragment_alert_fullscreen, container, false);
        return rootView;
    }

    @Override
    public void onViewCreated(View v, Bundle savedInstanceState) {
        final AlertFragment fragment = this;

        activity = getActivity();

        if (activity == null) {
            return;
        }

        View toolbar = activity.findViewById(R.id.toolbar);

        if (toolbar != null) {
            // The toolbar belongs to the activity layout, so this change outlives the fragment's
            // own view.
            toolbar.setVisibility(View.GONE);
        }

        TextView titleView = (TextView) v.findViewById(R.id.title_view);
        TextView introView = (TextView) v.findViewById(R.id.text_view);
        Button continueButton = (Button) v.findViewById(R.id.continue_button);

        AppLogger.logInfo(activity, String.format("Show alert message: %s %s", title, message));

        titleView.setText(title);
        introView.setText(message);
        continueButton.setOnClickListener(view -> fragment.closeAlert(view));
    }

    private static final String ARG_TITLE = "ARG_TITLE";
    private static final String ARG_MESSAGE = "ARG_MESSAGE";
}
