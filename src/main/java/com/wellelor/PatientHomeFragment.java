/*
 * Presents the patient home screen, whose two buttons start a new consultation or jump to the
 * notifications tab. onCreateView inflates the layout and wires the buttons through setupView, so
 * the layout field is set before either listener can run. onAttach requires the host activity to
 * implement HomeFragmentListener and keeps it as the listener until onDetach clears it.
 */
package com.wellelor;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.drmolescope.R;

import com.google.android.material.bottomnavigation.BottomNavigationView;

public class PatientHomeFragment extends Fragment {
    private HomeFragmentListener mListener;
    private View layout;

    public PatientHomeFragment() {
    }

    /**
     * Arguments are an empty Bundle, and nothing here reads them back.
     */
    public static PatientHomeFragment newInstance() {
        PatientHomeFragment fragment = new PatientHomeFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        layout = inflater.inflate(R.layout.fragment_patient_home, container, false);
        // The click handler for starting a consultation captures this context to build its Intent.
        setupView(getContext());
        return layout;
    }

    public void onAttach(Context context) {
        super.onAttach(context);
        // A host that does not implement the listener fails at attach time, so the fragment cannot
        // run without one.
        if (context instanceof HomeFragmentListener) {
            mListener = (HomeFragmentListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement WoundListFragmentListener");
        }
    }

    private void setupView(final Context context){
        layout.findViewById(R.id.start_consultation).setOnClickListener(view ->{
            // The same DERM_TECH_REQUEST value is sent as both the "task" and "requestCode"
            // extras, alongside a true "dermtech submission" flag.
            Intent intent = new Intent(context, BodyMapActivity.class);
            intent.putExtra("task", BodyMapActivity.DERM_TECH_REQUEST);
            intent.putExtra("dermtech submission",true);
            intent.putExtra("requestCode", BodyMapActivity.DERM_TECH_REQUEST);
            startActivity(intent);

        } );

        layout.findViewById(R.id.check_results).setOnClickListener(view -> {
            // Acts like a manual tab change. It selects the notifications item, sets the page
            // title, hides the logo and swaps the container's fragment, and all of these views
            // belong to the host activity.
            BottomNavigationView navView = getActivity().findViewById(R.id.navigation_menu);
            navView.setSelectedItemId(R.id.navigation_notifications);
            Fragment notificationFragment = new NotificationFragment();
            TextView pageTitle = getActivity().findViewById(R.id.page_title);
            pageTitle.setText(R.string.dashboard_notifications);
            getActivity().findViewById(R.id.page_logo).setVisibility(View.GONE);
            getFragmentManager().beginTransaction().replace(R.id.fragment_container, notificationFragment).commit();
        });
    }


    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    interface HomeFragmentListener {

    }
}
