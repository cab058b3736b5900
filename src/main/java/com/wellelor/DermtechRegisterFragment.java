/*
 * Shows the DermTech sign-up screen. Each time its view is created it first logs out of the server
 * session. Its button hands off to PatientInformationActivity to create a new patient, and
 * Facebook and Google sign-up fragments are placed in two slots of the layout. Extras read from
 * the host activity's intent decide whether the rationale text shows and are copied onto the
 * outgoing intent. showProgress toggles a progress overlay once the view exists.
 */
package com.wellelor;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.drmolescope.R;

public class DermtechRegisterFragment extends Fragment {
    /**
     * Kept so showProgress can reach the overlay. It is null until onCreateView runs.
     */
    private View view;

    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        HttpRequest.logout(getActivity());
        view = inflater.inflate(R.layout.fragment_dermtech_register, container, false);

        // A missing extra reads as false, which hides the rationale text and forwards false.
        final boolean isFromScreening = getActivity().getIntent().getBooleanExtra("guest_register_extra", false);

        view.findViewById(R.id.new_dtech_account).setOnClickListener(
                view -> {
                    Intent intent = new Intent(getActivity(), PatientInformationActivity.class);
                    intent.putExtra(getString(R.string.intent_new_patient), true);
                    // The button does nothing unless the host is a LoginActivity.
                    if(getActivity() instanceof LoginActivity) {
                        final LoginActivity loginActivity = (LoginActivity) getActivity();
                        intent.putExtra("guest_register_extra", isFromScreening);
                        intent.putExtra(getString(R.string.gender),
                                loginActivity.getIntent().getIntExtra(getString(R.string.gender), -1));
                        intent.putExtra("insurance_required_extra",
                                loginActivity.getIntent().getBooleanExtra("insurance_required_extra", false));
                        intent.putExtra("payment_card_required_extra",
                                loginActivity.getIntent().getBooleanExtra("payment_card_required_extra", false));
                        // FLAG_ACTIVITY_FORWARD_RESULT hands the login screen's pending result to
                        // the new activity. This lets LoginActivity finish right away without the
                        // original caller losing its result.
                        intent.setFlags(Intent.FLAG_ACTIVITY_FORWARD_RESULT);
                        loginActivity.startActivity(intent);
                        loginActivity.finish();
                    }
                });

        view.findViewById(R.id.text_rationale).setVisibility(isFromScreening?View.VISIBLE:View.GONE);
        // Committing a fragment transaction after the activity has saved its state throws
        // IllegalStateException. Here it is logged instead, and any slot not yet replaced keeps
        // its laid-out content.
        try {
            getActivity().getSupportFragmentManager().beginTransaction()
                    .replace(R.id.login_fb, LoginFacebookFragment.newInstance(getString(R.string.signup)))
                    .commit();
            getActivity().getSupportFragmentManager().beginTransaction()
                    .replace(R.id.login_google, LoginGoogleFragment.newInstance(getString(R.string.signup)))
                    .commit();
        } catch (IllegalStateException e){
            ParseUtils.log(getActivity(), e, getClass(), "caught IllegalStateException while replacing google login fragment and facebook login fragment: " + e.getMessage(), -1,
                    "", ParseUtils.ActionType.none, SyncEntity.Type.OTHER);
        }

        return view;
    }

    /**
     * With enable set, it shows the overlay and starts the progress bar with the given message;
     * otherwise it hides the overlay. Both do nothing before the view is created.
     */
    public void showProgress(String progress, boolean enable) {
        if (enable && view != null) {
            View progressView = view.findViewById(R.id.progress_view);
            progressView.setVisibility(View.VISIBLE);
            HttpRequest.showProgress(progressView.findViewById(R.id.progressBar), true, progress);
        } else if (!enable && view != null) {
            view.findViewById(R.id.progress_view).setVisibility(View.GONE);
        }
    }
}
