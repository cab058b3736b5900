/*
 * Collects a postal address, opens the address search first, and saves the result to the session's
 * patient. When a view is first created with an empty street, clearFields opens
 * AddressAutoCompleteFragment. The address picked there comes back as the "REQUEST_ADDRESS_SELECT"
 * fragment result and fills the fields. Typing and keyboard hiding feed updateSubmitState, which
 * gates the submit button. Submitting validates each required field, trims the values, copies them
 * onto the Patient and runs a GroupLoadTask. The activity reference and the cleared flag live on
 * the fragment instance, so they outlast a recreated view.
 */
package com.wellelor;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.drmolescope.R;

import net.yslibrary.android.keyboardvisibilityevent.KeyboardVisibilityEvent;

public class AddressRegistrationFragment extends QuestionnaireBaseFragment {
    private Activity activity;
    /**
     * True when hosted by LocationSelectionActivity; it changes the submit label, is passed to the
     * search fragment and picks the screen tag in onDataRefresh.
     */
    private boolean fromLocationSelect;
    /**
     * Set by clearFields; once true, a recreated view no longer jumps straight to the address
     * search.
     */
    private boolean cleared;
    private TextView streetText;
    private TextView addressLine2Text;
    private TextView cityText;
    private TextView stateText;
    private TextView zipCodeText;
    private TextView submitButton;
    private View clearButton;

    public AddressRegistrationFragment() {
        // Required empty public constructor
    }

    public static AddressRegistrationFragment newInstance() {
        AddressRegistrationFragment fragment = new AddressRegistrationFragment();
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registered on the parent fragment manager with this fragment as lifecycle owner, so a
        // result set under this key is delivered to onAddressSelected once this fragment is
        // started again.
        getParentFragmentManager().setFragmentResultListener("REQUEST_ADDRESS_SELECT", this,
                (requestKey, bundle) -> onAddressSelected(requestKey, bundle));
    }

    /** Inflate the layout for this fragment. */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        activity = getActivity();
        // Cached here because onViewCreated, openNextStep, submitAddress and onAddressSelected all
        // read it; onViewCreated bails out when it is null.
        fromLocationSelect = activity instanceof LocationSelectionActivity;
        View view = inflater.inflate(R.layout.fragment_address_registration, container, false);
        return view;
    }

    /** Called immediately after {@link #onCreateView onCreateView(LayoutInflater, ViewGroup, Bundle)}. */
    @Override
    public void onViewCreated(final View view, Bundle savedInstanceState) {
        // Without a host activity the views are left unbound and no listeners are set.
        if (activity == null) return;

        streetText = view.findViewById(R.id.street_text);
        addressLine2Text = view.findViewById(R.id.address_line2_text);
        cityText = view.findViewById(R.id.city_text);
        stateText = view.findViewById(R.id.state_text);
        zipCodeText = view.findViewById(R.id.zip_code_text);
        UxCamTracker.occludeSensitiveView(activity, streetText);
        UxCamTracker.occludeSensitiveView(activity, addressLine2Text);
        UxCamTracker.occludeSensitiveView(activity, cityText);
        UxCamTracker.occludeSensitiveView(activity, stateText);
        UxCamTracker.occludeSensitiveView(activity, zipCodeText);
        submitButton = view.findViewById(R.id.submit_button);
        clearButton = view.findViewById(R.id.clear_button);
        if (fromLocationSelect) {
            submitButton.setText(R.string.register);
        }

        // Called with false, updateSubmitState can only disable the button, never enable it;
        // enabling waits for the keyboard to hide or for a submit.
        TextWatcher textWatcher = new TextWatcher() {
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                updateSubmitState(false);
            }
            public void beforeTextChanged(CharSequence s, int start, int count, int after) { }
            public void afterTextChanged(Editable s) { }
        };

        // Trim and validate the fields when the watcher reports false.
        KeyboardVisibilityEvent.setEventListener(activity, getViewLifecycleOwner(), keyboardVisible -> onKeyboardVisibilityChanged(keyboardVisible));

        // Tapping the street field opens the address search with its text.
        streetText.setOnClickListener(v -> onStreetClicked(v));

        // On a fresh view with no street text this opens the search at once with an empty query;
        // afterwards cleared is true, so coming back with an empty street keeps the form shown.
        if (!cleared && streetText.getText().toString().isEmpty()) {
            clearFields();
        }

        // Only the second address line gets the watcher, so only its edits re-run the check while
        // typing.
        addressLine2Text.addTextChangedListener(textWatcher);
        // Sets the initial state: with any required field empty the button starts disabled.
        updateSubmitState(false);

        submitButton.setOnClickListener(v -> onSubmitClicked(view, v));
        clearButton.setOnClickListener(v -> onClearClicked(v));
    }

    /** Update the submit button state and optionally the trimmed field values. */
    protected void updateSubmitState(boolean isFinished) {
        TextView[] fields = { streetText, addressLine2Text, cityText, zipCodeText };
        for (TextView field : fields) {
            if (isFinished && field != null) {
                String text = field.getText().toString();
                String textTrimmed = text.trim();
                if (!text.equals(textTrimmed)) {
                    field.setText(textTrimmed);
                }
            }
        }
        // The other four fields must pass isFieldFilled, which never shows a dialog because it
        // passes no label.
        boolean addressFilled = isFieldFilled(streetText) && isFieldFilled(cityText)
                && isFieldFilled(stateText) && isFieldFilled(zipCodeText);
        if (submitButton == null) return;
        if (addressFilled) {
            // Example: all four filled and isFinished false leaves the button as it was; the same
            // with isFinished true logs verify_address and enables it.
            if (isFinished) {
                UxCamTracker.logEventWithData(activity, "verify_address",
                        "success", String.valueOf(true));
                submitButton.setEnabled(true);
            }
        } else {
            submitButton.setEnabled(false);
        }
    }

    /**
     * Silent check used for button state; the null label suppresses the error dialog in
     * validateField.
     */
    private boolean isFieldFilled(View view) {
        return validateField(view, null);
    }

    /** Validate a field and, if a label is given, report the missing value. Returns true when valid. */
    private boolean validateField(View inputField, String fieldLabel) {
        boolean hasError = false;

        if (inputField instanceof TextView) {
            // EditText is a subclass of TextView.
            String value = ((TextView) inputField).getText().toString();
            // The street rule is chosen by view id, so it applies to whichever view carries that
            // id.
            if (inputField.getId() == R.id.street_text) {
                // Street field must be numeric.
                hasError = ! ActivityNavigator.isNumericCode(value);
            } else {
                // Other fields must not be blank.
                hasError = StringUtils.isBlank(value);
            }
        } else if (inputField instanceof Spinner) {
            String value = ((Spinner) inputField).getSelectedItem().toString();
            hasError = StringUtils.isBlank(value) || value.equals(getString(R.string.action_select));
        }
        // A dialog appears only when a label was given and the host is a BaseActivity; e.g. label
        // "City" is formatted into error_please_enter as "city".
        if (hasError && activity instanceof BaseActivity
                && !StringUtils.isBlank(fieldLabel)) {
            // Tell the user which field is missing.
            String shortLabel = fieldLabel.toLowerCase();
            String burntToast = String.format(activity.getString(R.string.error_please_enter), shortLabel);
            ((BaseActivity) activity).buildErrorDialog(burntToast);
        }
        return !hasError;
    }

    /** Trims and validates the fields once the watcher reports false. */
    private void onKeyboardVisibilityChanged(boolean keyboardVisible) {
        // Hiding the keyboard is where values count as finished: they are trimmed and the button
        // may be enabled.
        if (!keyboardVisible) {
            updateSubmitState(true);
        }
    }

    /** Open the address search with the current street text. */
    private void onStreetClicked(View view) {
        openNextStep(streetText.getText().toString());
    }

    private void onSubmitClicked(View view, View submitButton) {
        submitAddress(view);
    }

    private void onClearClicked(View view) {
        clearFields();
    }

    private void onAddressSelected(String requestKey, Bundle result) {
        if (activity == null) return;
        streetText.setText(result.getString(activity.getString(R.string.address)));
        addressLine2Text.setText("");
        cityText.setText(result.getString(activity.getString(R.string.city)));
        zipCodeText.setText(result.getString(activity.getString(R.string.postal_code)));
        stateText.setText(result.getString(activity.getString(R.string.province)));
        // Clear is enabled again now that the form holds a selected address.
        clearButton.setEnabled(true);
    }

    private void clearFields() {
        streetText.setText("");
        addressLine2Text.setText("");
        cityText.setText("");
        stateText.setText("");
        zipCodeText.setText("");
        // Clear stays disabled until onAddressSelected fills the form again.
        clearButton.setEnabled(false);
        cleared = true;
        // Clearing also sends the user back into the search with an empty query.
        openNextStep("");
    }

    /** Display the next fragment in the sequence, possibly providing search text. */
    private void openNextStep(String searchText) {
        // Only a BaseActivity host can show the search fragment here; other hosts get no
        // navigation.
        if (!(activity instanceof BaseActivity)) return;
        int fragmentContainerId = activity instanceof SubmissionWizardActivity
                ? R.id.wizard_fragment_container : R.id.fragment_container;
        Intent intent = activity.getIntent();
        // Coordinates come from the host intent's extras and stay 0 when those extras are absent;
        // they go to the search fragment with the query and the fromLocationSelect flag.
        double longitude = 0d;
        double latitude = 0d;

        longitude = intent.getDoubleExtra(activity.getString(R.string.policy_longitude), 0d);
        latitude = intent.getDoubleExtra(activity.getString(R.string.policy_latitude), 0d);

        Fragment searchFragment = AddressAutoCompleteFragment
                .newInstance(searchText, fromLocationSelect, longitude, latitude);
        ((BaseActivity) activity).showFragmentWithBackStack(searchFragment,
                fragmentContainerId, true);
    }

    /** Set the address for this patient or account and send to the server. */
    private void submitAddress(View view) {
        Patient patient = SessionState.getPatient(activity);
        // No session patient means nothing to update, so submission stops silently.
        if (patient == null || view == null) return;

        // The || chain stops at the first invalid field, so at most one error dialog appears,
        // checked in street, city, state, zip order.
        if (!validateField(streetText, activity.getString(R.string.address_street_title))
                || !validateField(cityText, activity.getString(R.string.form_city))
                || !validateField(stateText, activity.getString(R.string.form_province))
                || !validateField(zipCodeText, activity.getString(R.string.form_postal_code))) {
            return;
        }
        // Runs before the values are copied, so the patient receives trimmed text.
        updateSubmitState(true);

        TextView progressMessage = view.findViewById(R.id.progressMessage);
        ProgressBar progressBar = view.findViewById(R.id.progressBar);
        // The message is set before the task starts so it is visible while saving.
        progressMessage.setText(activity.getString(R.string.updating_profile));

        patient.setAddress(streetText.getText().toString());
        patient.setSecondaryAddress(addressLine2Text.getText().toString());
        patient.setCity(cityText.getText().toString());
        patient.setProvince(stateText.getText().toString());
        patient.setPostalCode(zipCodeText.getText().toString());
        GroupLoadTask saveTask = new GroupLoadTask(activity, patient, null, progressBar);
        saveTask.execute();
    }

    @Override
    protected void onDataRefresh() {
        super.onDataRefresh();
        // New-user flow versus account editing only changes the tag sent with the "Home Address"
        // screen.
        String tag = this.fromLocationSelect ? "New User" : "Account";
        UxCamTracker.tagScreen(this.activity, "Home Address", tag);
    }
}
