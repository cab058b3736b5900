/*
 * Shows the registration screen. On each view creation it logs the current session out, sets up a
 * button that opens PatientInformationActivity for a new patient, and puts Facebook and Google
 * login fragments with the signup prompt into their containers. The host intent's
 * guest_register_extra flag decides whether the rationale text shows, and it is passed on to the
 * patient screen.
 */
package com.wellelor;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.drmolescope.R;

public class GuestRegisterFragment extends Fragment {

    /**
     * Only a LoginActivity host starts the patient screen. It passes gender, insurance and
     * payment-card extras, using -1 and false when they are missing from its own intent, and any
     * other host starts nothing.
     */
    private void startNewPatientActivity(boolean isGuestRegister, View button) {
        Intent intent = new Intent(getActivity(), PatientInformationActivity.class);
        intent.putExtra(getString(R.string.intent_new_patient), true);

        if (getActivity() instanceof LoginActivity) {
            LoginActivity loginActivity = (LoginActivity) getActivity();
            intent.putExtra("guest_register_extra", isGuestRegister);
            intent.putExtra(
                getString(R.string.gender),
                loginActivity.getIntent().getIntExtra(getString(R.string.gender), -1)
            );
            intent.putExtra(
                "insurance_required_extra",
                loginActivity.getIntent().getBooleanExtra("insurance_required_extra", false)
            );
            intent.putExtra(
                "payment_card_required_extra",
                loginActivity.getIntent().getBooleanExtra("payment_card_required_extra", false)
            );

            // FLAG_ACTIVITY_FORWARD_RESULT lets PatientInformationActivity return its result to
            // whatever started LoginActivity, which is finished right after.
            intent.setFlags(Intent.FLAG_ACTIVITY_FORWARD_RESULT);
            loginActivity.startActivity(intent);
            loginActivity.finish();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The logout runs every time the view is created, before any registration or social login
        // can start.
        HttpRequest.logout(getActivity());

        View registrationView = inflater.inflate(R.layout.fragment_dermtech_register, container, false);
        boolean isGuestRegister = getActivity().getIntent().getBooleanExtra("guest_register_extra", false);

        registrationView.findViewById(R.id.new_dtech_account).setOnClickListener((View button) -> {
            startNewPatientActivity(isGuestRegister, button);
        });

        registrationView.findViewById(R.id.text_rationale).setVisibility(
            isGuestRegister ? View.VISIBLE : View.GONE
        );

        // Both transactions go through the activity's fragment manager and not the child fragment
        // manager. A commit made after the state is saved throws IllegalStateException, which is
        // only logged and leaves the earlier fragments in place.
        try {
            getActivity().getSupportFragmentManager()
                    .beginTransaction()
                    .replace(R.id.login_fb, FacebookLoginFragment.newInstance(getString(R.string.signup)))
                    .commit();
            getActivity().getSupportFragmentManager()
                    .beginTransaction()
                    .replace(R.id.login_google, GoogleLoginFragment.newInstance(getString(R.string.signup)))
                    .commit();
        } catch (IllegalStateException ex) {
            AppLogger.logWarning(getActivity(), ex, getClass(), "caught IllegalStateException while replacing google login fragment and facebook login fragment: " + ex.getMessage(), -1, "", AppLogger.ActionType.none, SyncedRecord.EntityType.OTHER);
        }

        return registrationView;
    }
}
