/*
 * Drives a registration screen with a terms row and contact-preference boxes that comes before a
 * patient is created. When the host is UserInformationActivity, onViewCreated lets that activity
 * fill in the communication-preference and terms rows. It also attaches listeners to the SMS,
 * email and phone boxes, and every change re-runs updateRegisterButton. Pressing register disables
 * the button and posts a "REQUEST_CREATE_PATIENT" fragment result to the parent fragment manager.
 * onUploadError later re-enables the button and either goes back or shows the error.
 */
package com.wellelor;

import android.app.Activity;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.drmolescope.R;

public class RegistrationPreferencesFragment extends QuestionnaireBaseFragment implements GroupLoadTask.UploadCallback, CheckedChangeListener
{
    /**
     * Captured in onCreate and null before that, which onBack guards against.
     */
    private Activity activity;
    /**
     * The first button reported to onCheckedChanged; its checked state is the terms condition in
     * updateRegisterButton, and until it is set the register button is never changed there.
     */
    private CompoundButton initialButton;
    private TextView groupCodeEntry;
    private CheckBox smsCheckBox;
    private CheckBox emailCheckBox;
    private CheckBox phoneCheckBox;
    private View registerButton;

    public static RegistrationPreferencesFragment newInstance()
    {
        return new RegistrationPreferencesFragment();
    }

    private void onBack()
    {
        if (activity == null)
        {
            return;
        }

        activity.onBackPressed();
    }

    @Override
    public void onUploadFinished()
    {

    }

    /**
     * A null registerButton means the view does not exist yet, so nothing happens. The button is
     * re-enabled before the error is inspected, so a null error still lets the user retry. The
     * email-taken message sends the user back instead of showing a dialog.
     */
    @Override
    public void onUploadError(String error)
    {
        if (registerButton == null)
        {
            return;
        }

        registerButton.setEnabled(true);

        if (error == null)
        {
            return;
        }

        if (error.equals(getString(R.string.email_taken_error)))
        {
            onBack();
        }
        else if (activity instanceof BaseActivity)
        {
            ((BaseActivity) activity).buildErrorDialog(error);
        }
    }

    private void submitRegistration()
    {
        registerButton.setEnabled(false);

        // The result bundle is empty; the listener for this key on the parent manager does the
        // creation, and the disabled button blocks repeat submits until onUploadError.
        final Bundle result = new Bundle();

        getParentFragmentManager().setFragmentResult("REQUEST_CREATE_PATIENT", result);
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        activity = getActivity();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        return inflater.inflate(R.layout.fragment_derm_tech_registration_preferences, container, false);
    }

    private void onRegisterClicked(View v)
    {
        submitRegistration();
    }

    private void onPreferenceChanged(CompoundButton button, boolean checked)
    {
        updateRegisterButton();
    }

    @Override
    public void onCheckedChanged(CompoundButton button, boolean checked)
    {
        if (initialButton == null)
        {
            initialButton = button;
        }

        updateRegisterButton();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState)
    {
        registerButton = view.findViewById(R.id.register_button);

        registerButton.setOnClickListener((v) -> onRegisterClicked(v));

        groupCodeEntry = view.findViewById(R.id.group_code_entry);

        String hintString = TextUtils.join(" ", new String[] {  getString(R.string.group_code_enter_code), getString(R.string.optional_text) });

        groupCodeEntry.setHint(hintString);

        // Outside UserInformationActivity the three boxes stay null, and updateRegisterButton
        // returns before reading them because of its own instanceof check.
        if (activity instanceof UserInformationActivity)
        {
            UserInformationActivity userInformationActivity = (UserInformationActivity) activity;

            ViewGroup containerView = view.findViewById(R.id.layout_communication_preferences);

            userInformationActivity.addCommunicationPreferences(containerView);

            containerView = view.findViewById(R.id.layout_registration_preferences);

            userInformationActivity.addTermsRow(containerView, this);

            smsCheckBox = view.findViewById(R.id.checkbox_sms);
            emailCheckBox = view.findViewById(R.id.checkbox_email);
            phoneCheckBox = view.findViewById(R.id.checkbox_phone);

            CheckBox[] allCheckBoxes = new CheckBox[] { smsCheckBox, emailCheckBox, phoneCheckBox };

            for(CheckBox checkBox : allCheckBoxes)
            {
                checkBox.setOnCheckedChangeListener((bt, checked) -> onPreferenceChanged(bt, checked));
            }
        }
    }

    @Override
    protected void onDataRefresh()
    {
        UxCamTracker.tagScreenName(getActivity(), "User Preferences", "Initial", "New User");
    }

    protected void updateRegisterButton()
    {
        if (registerButton == null)
        {
            return;
        }

        if (initialButton == null)
        {
            return;
        }

        if (!(activity instanceof UserInformationActivity))
        {
            return;
        }

        boolean termsChecked = initialButton.isChecked();
        // The button is enabled only when initialButton is checked and the activity's allChecked
        // returns false for the three channel boxes.
        boolean anyCheck = !((UserInformationActivity) activity).allChecked(new CheckBox[] { smsCheckBox, emailCheckBox, phoneCheckBox });

        registerButton.setEnabled(termsChecked && anyCheck);
    }
}
