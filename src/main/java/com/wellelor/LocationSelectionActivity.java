/*
 * Hosts the address registration fragment and decides, after a profile upload and when child
 * activities return, how policyState and the patient's stored province compare, using
 * ActivityNavigator.checkGeolocationMatch. policyState starts from the launching intent and can be
 * replaced by the policy_state extra of a request-906 result; LocationActivity writes its state
 * under that same key. userCountry is reloaded from the session profile on each finished upload.
 * When a later upload leaves policyState blank, or the request-100 check returns true, onClose
 * restarts at LoginActivity in a fresh task.
 */
package com.wellelor;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.widget.Button;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;

import com.drmolescope.R;

public class LocationSelectionActivity extends BaseActivity
    implements GroupLoadTask.UploadCallback,
               AlertFragment.AlertCloseListener
{
    /**
     * Filled from the session profile's province in loadUserCountry; empty when no profile is in
     * the session.
     */
    private String userCountry;
    private String policyState;
    /**
     * Makes the first finished upload always run the match check; after that, an upload with a
     * blank policyState closes to login.
     */
    private boolean isFirstLoad = true;

    private void loadUserCountry()
    {
        UserProfile userProfile = SessionState.getPatient(this);
        userCountry = (userProfile != null) ? userProfile.getProvince() : "";
    }

    /**
     * The flags clear the task so LoginActivity becomes its only activity, marked as a new user
     * but not a new session; this activity also finishes.
     */
    @Override
    public void onClose()
    {
        UxCamTracker.allowShortBreak(this, true);
        Intent intent = new Intent(
            LocationSelectionActivity.this,
            LoginActivity.class);
        intent.putExtra(
            getString(R.string.intent_new_user),
            true);
        intent.putExtra(
            getString(R.string.intent_new_session),
            false);

        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
                        Intent.FLAG_ACTIVITY_CLEAR_TOP |
                        Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
        finish();
    }

    @Override
    public void onUploadFinished()
    {
        loadUserCountry();

        if (!isFirstLoad &&
            StringUtils.isBlank(policyState))
        {
            onClose();
        }
        else
        {
            isFirstLoad = false;
            ActivityNavigator.checkGeolocationMatch(this, policyState, userCountry, true,false, R.id.fragment_container);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent returnedIntent)
    {
        super.onActivityResult(
            requestCode,
            resultCode,
            returnedIntent);

        switch (requestCode)
        {
            case 100:
                {
                    // RESULT_OK from the child means location should be used; a true return from
                    // the check closes to login.
                    boolean useLocation = (resultCode == RESULT_OK);
                    if (ActivityNavigator.checkGeolocationMatch(this, policyState, userCountry, false, useLocation, R.id.fragment_container))
                        onClose();
                }
                break;

            case 906:
                {
                    if (resultCode == RESULT_OK)
                    {
                        // The extra is read only on RESULT_OK, and the check then reruns with the
                        // same flags as the upload path.
                        policyState = returnedIntent.getStringExtra(getString(R.string.policy_state));
                        ActivityNavigator.checkGeolocationMatch(this, policyState, userCountry, true,false, R.id.fragment_container);
                    }
                }
                break;
        }
    }

    @Override
    public void onUploadError(String errorMessage)
    {
    }

    @Override
    public void onBackPressed()
    {
        // Looked up before super.onBackPressed, which may pop the fragment or finish the activity.
        // When the address auto-complete view is absent, going back also logs out.
        boolean isMatchingGeolocation =
            (findViewById(R.id.layout_address_auto_complete) != null);

        super.onBackPressed();

        if (!isMatchingGeolocation)
        {
            HttpRequest.logout(this);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_location_selection);

        setTitle("");

        // The fragment is added before the intent is read, so it is present whether or not the
        // alert appears.
        AddressRegistrationFragment fragment = AddressRegistrationFragment.newInstance();
        showFragment(fragment, R.id.fragment_container);

        Intent intent = getIntent();
        policyState = intent.getStringExtra(getString(R.string.policy_state));
        boolean showAlert = intent.getBooleanExtra(
            getString(R.string.intent_show_alert),
            false);

        if (showAlert)
        {
            AlertDialog alert = buildMessageDialog(
                getString(R.string.alert_complete_registration),
                getString(R.string.complete_registration));
            alert.setCanceledOnTouchOutside(false);
            // getButton only yields a button once the dialog has been created, which happens when
            // it is shown.
            Button closeButton = alert.getButton(DialogInterface.BUTTON_POSITIVE);
            closeButton.setText(R.string.continue_notification);
        }
        else
        {
            // Without the alert, the toolbar's navigation icon is removed.
            Toolbar toolbar = findViewById(R.id.toolbar);
            toolbar.setNavigationIcon(null);
        }
    }
}
