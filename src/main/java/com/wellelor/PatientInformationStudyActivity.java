/*
 * Drives the study version of the patient form, which asks for an age from a spinner instead of a
 * full date of birth and stores ethnicity as a code from race_values_array. initViews runs the
 * parent setup first and then builds the age spinner, so formatDateOfBirth does nothing if called
 * before the spinner exists. validateForm checks a fixed list of required fields in order and
 * stops at the first one that sets hasErrors. For a new patient, showConsentFragment first saves
 * and syncs the patient on a background thread, then shows the parent's consent screen on the UI
 * thread.
 */
package com.wellelor;

import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.drmolescope.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.yslibrary.android.keyboardvisibilityevent.KeyboardVisibilityEvent;

public class PatientInformationStudyActivity extends PatientInformationActivity {

    /**
     * Filled with -1 through 120, so a list index is always age + 1; index 0 holds -1 and means no
     * age has been picked.
     */
    List<Integer> ageValues;
    private Spinner ageSpinner;

    private void showSpinnerError(Spinner spinner, int labelResId) {
        if (spinner != null && StringUtils.isBlank(String.valueOf(spinner.getSelectedItem()))) {
            showFieldError(spinner, String.format(getString(R.string.error_not_selected), getString(labelResId)));
        }
    }

    /**
     * Treats a negative getToggleSelection result as neither the yes nor the no button being
     * chosen, and puts the trimmed label text into the error message.
     */
    private void showToggleError(TextView label, ToggleButton noButton, ToggleButton yesButton) {
        if (label != null && noButton != null && yesButton != null && getToggleSelection(noButton, yesButton) < 0) {
            showFieldError(label, String.format(getString(R.string.error_not_selected), label.getText().toString().trim()));
        }
    }

    /**
     * Runs off the UI thread through showConsentFragment. It calls doInBackground directly, so the
     * sync finishes on this thread before the patient is reloaded from the store. Only then does
     * it post onPatientSaved to the UI thread.
     */
    private void savePatient() {
        if (patientStore == null){
            patientStore = new PatientDatabaseHandler(this);
        }
        new SyncPatientTask(this, patientStore, patient.getSsid(), true).doInBackground();
        patient = patientStore.findExistingPatient(patient);
        runOnUiThread( this::onPatientSaved);
    }

    /**
     * Calls the parent's showConsentFragment directly, because this class's override would start
     * another save for a new patient.
     */
    private void onPatientSaved() {
        super.showConsentFragment();
    }

    private void onSubmitClicked(View view) {
        submit();
    }

    /**
     * GONE removes the view from the layout instead of only hiding it, so the submit button takes
     * no space while the keyboard is open.
     */
    private static void setViewHidden(TextView view, boolean isHidden) {
        view.setVisibility(isHidden ? View.GONE : View.VISIBLE);
    }

    private void showProgress(boolean show) {
        View progress = findViewById( R.id.progressBar);
        HttpRequest.setProgressVisible(progress, show);
    }

    private void setupAgeSpinner() {
        ageValues = new ArrayList<>();
        for (int i = -1; i <= 120; i++){
            ageValues.add(i);
        }

        ArrayAdapter<Integer> ageAdapter = new ArrayAdapter<Integer>(this, android.R.layout.simple_list_item_1, ageValues) {

            @Override
            public View getDropDownView(int position, View convertView, ViewGroup parent) {

                // Position 0 is the -1 placeholder, so the open list shows it as an empty row.
                // Other rows are inflated fresh each time rather than reusing convertView.
                if (position <= 0) return createEmptyDropdownView();
                View view = getLayoutInflater().inflate(android.R.layout.simple_list_item_1, parent, false);
                TextView text = view.findViewById(android.R.id.text1);
                text.setText(String.valueOf(ageValues.get(position)));

                return view;
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                View view = super.getView(position, convertView, parent);

                // In the closed spinner, the placeholder is invisible when no date of birth is
                // stored. Otherwise it shows the stored age, so a patient aged 42 still shows "42"
                // while the selection is at index 0.
                boolean isHidden = (position <= 0);
                if (isHidden && (patient == null || StringUtils.isBlank(patient.getDob()))) {
                    view.setVisibility(View.INVISIBLE);

                    return view;
                }

                if (isHidden) {
                    TextView text = view.findViewById(android.R.id.text1);
                    text.setText(String.valueOf(patient.getAge()));
                }

                return view;
            }
        };

        ageSpinner = findViewById(R.id.text_age);
        ageSpinner.setAdapter(ageAdapter);

        // Points the parent's dateOfBirthView at the age label so the shared click and focus
        // handling targets the spinner row.
        dateOfBirthView =  (TextView) findViewById(R.id.label_age);
        setupFieldClickFocus(ageSpinner, dateOfBirthView, healthIdField);
    }

    @Override
    protected void setContentLayout() {
        setContentView(R.layout.activity_patient_information_study);
    }

    @Override
    protected void buildPatientFromForm() {
        super.buildPatientFromForm();

        // Starts from -1 so that a spinner position with no matching code, such as -1 when nothing
        // is selected, leaves the ethnicity unset. Position 2 stores ethnicityCodes[2].
        patient.setEthnicity(-1);
        int pos = ethnicitySpinner.getSelectedItemPosition();
        int[] ethnicityCodes = getResources().getIntArray(R.array.race_values_array);
        for (int i = 0; i < ethnicityCodes.length; i++) {
            if (i == pos) {
                patient.setEthnicity(ethnicityCodes[i]);
                break;
            }
        }
    }

    @Override
    protected void setupEthnicitySpinner() {
        // Must be set before calling the parent, which builds the spinner from ethnicityArrayId.
        ethnicityArrayId = R.array.race_array;
        super.setupEthnicitySpinner();
    }

    @Override
    public void showConsentFragment() {
        // A new patient has to be saved and synced before the consent screen can use it; an
        // existing patient goes straight to consent.
        if (formMode == FormMode.newPatient) {
            ThemeHelper.runInBackground(this, this::savePatient);
        }
        else {
            super.showConsentFragment();
        }
    }

    @Override
    protected void setProgress(final boolean show, final String message) {
        // The message is ignored. The update is posted to the UI thread because callers may run in
        // the background.
        runOnUiThread(() -> showProgress(show));
    }

    @Override
    protected void initViews() {
        super.initViews();

        int[] ids = {
                R.id.chNoButton,
                R.id.chYesButton,
                R.id.fchNoButton,
                R.id.fchYesButton,
                R.id.nmhNoButton,
                R.id.nmhYesButton};
        for( int id : ids){
            View v = findViewById( id );
            // Any of these buttons missing from the layout is skipped rather than dereferenced.
            if( v != null){
                v.setOnClickListener( this::toggle );
            }
        }

        setupAgeSpinner();

        findViewById(R.id.gender_other_button).setVisibility(View.GONE);

        showRequiredMarkers(2);
        TextView buttonSubmit = (TextView)findViewById(R.id.button_submit);
        buttonSubmit.setText( formMode == FormMode.newPatient ? R.string.register_patient : R.string.update );
        buttonSubmit.setOnClickListener( this::onSubmitClicked );
        // Hides the submit button while the soft keyboard is shown and restores it when the
        // keyboard closes.
        KeyboardVisibilityEvent.setEventListener(this,  (isHidden) -> setViewHidden(buttonSubmit, isHidden));

        ((TextView) findViewById(R.id.toolbar_title)).setText(formMode == FormMode.newPatient ? R.string.menu_add_patient : R.string.menu_profile);
        ThemeHelper.setupToolbar(this);
    }

    @Override
    protected List<Integer> getRequiredFieldIds() {
        // This order is the validation order, and only the first failing field gets an error
        // message.
        Integer[] ids = {
                R.id.genderText,
                R.id.label_age,
                R.id.ethnicityText,
                R.id.skinTypeText,
                R.id.cancerHistoryText,
                R.id.familyCancerHistoryText,
                R.id.nonMelanomaHistoryText,
        };
        List<Integer> list = new ArrayList<>();
        Collections.addAll(list, ids);
        return list;
    }

    @Override
    protected boolean validateForm() {
        // Resets the error state shared with showFieldError and validateRequired before each pass.
        hasErrors = false;
        firstInvalidView = null;
        errorMessages = "";

        for (int id : getRequiredFieldIds()) {
            if (hasErrors) {
                break;
            }

            TextView view = findViewById(id);
            // Makes each required label visible so that an error shown on it can be seen.
            view.setVisibility(View.VISIBLE);
            if (view instanceof EditText) {
                validateRequired(view);
            }
            else if (id == R.id.label_age) {
                // getFormattedDateOfBirth falls back to the stored date of birth, so an existing
                // patient passes this check even if the spinner is still on the placeholder.
                if (StringUtils.isBlank(getFormattedDateOfBirth())) {
                    showFieldError(ageSpinner, String.format(getString(R.string.error_not_selected), getString(R.string.form_age)));
                }
            }
            else if (id == R.id.genderText) {
                if (noGenderSelected()) {
                    showFieldError(view, String.format(getString(R.string.error_not_selected), view.getText().toString()));
                }
            }
            else if (id == R.id.ethnicityText) {
                showSpinnerError(ethnicitySpinner, R.string.form_race);
            }
            else if (id == R.id.skinTypeText) {
                showSpinnerError(skinTypeSpinner, R.string.form_skin_type);
            }
            else if (id == R.id.cancerHistoryText) {
                showToggleError(view, cancerHistoryNoButton, cancerHistoryYesButton);
            }
            else if (id == R.id.familyCancerHistoryText) {
                showToggleError(view, familyCancerHistoryNoButton, familyCancerHistoryYesButton);
            }
            else if (id == R.id.nonMelanomaHistoryText) {
                showToggleError(view, nmhNoButton, nmhYesButton);
            }
        }

        // Returns true at once if this pass found an error. The parent's validateForm runs only
        // when none was found.
        return hasErrors || super.validateForm();
    }



    /**
     * Left empty so that the parent's profile setup does not run on this screen.
     */
    @Override
    protected void setupProfileUi() {
    }

    @Override
    protected void formatDateOfBirth(String dobString) {
        // Uses the blank check on dobString only as a gate and takes the age from the patient. An
        // age of 42 selects index 43. Ages outside -1 to 120 leave the selection unchanged.
        if (StringUtils.isBlank(dobString) || ageSpinner == null || patient == null || ageValues == null) {
            return;
        }
        int age = patient.getAge();
        if (ageValues.indexOf(age) < 0) {
            return;
        }
        ageSpinner.setSelection(ageValues.indexOf(age));
    }


    @Override
    public void fillForm(UserProfile patient) {
        super.fillForm(patient);
        // Clears the selection first so that an ethnicity code missing from race_values_array
        // leaves nothing selected.
        ethnicitySpinner.setSelection(-1);

        int[] ethnicityCodes = getResources().getIntArray(R.array.race_values_array);
        for (int i = 0; i < ethnicityCodes.length; i++){
            if (ethnicityCodes[i] == this.patient.getEthnicity()) {
                ethnicitySpinner.setSelection(i);
                break;
            }
        }

        // Free-text "other" ethnicity is attached to whatever position was just selected, and the
        // adapter is refreshed to show it.
        if (!StringUtils.isBlank(this.patient.getEthnicityOther())) {
            selectedEthnicity = this.patient.getEthnicityOther();
            ethnicityAdapter.setSelectedWithOtherText(ethnicitySpinner.getSelectedItemPosition(), selectedEthnicity);
            ethnicityAdapter.notifyDataSetChanged();
        }
    }

    @Override
    protected String getFormattedDateOfBirth() {
        // Position above 0 means a real age was chosen. Position 43 passes age 42 to
        // formatBirthYearStart. Otherwise it uses the stored date of birth, which may be null.
        if (ageSpinner != null && ageSpinner.getSelectedItemPosition() > 0) {
            return  DateFormatter.formatBirthYearStart(this, (Integer) ageSpinner.getSelectedItem());
        }
        else if (patient != null) {
            return patient.getDob();
        }
        return null;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        // Returning false means Android shows no options menu for this screen.
        return false;
    }
}
