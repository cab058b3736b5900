/*
 * Shows a read-only profile of the session's current patient and closes at once if there is none
 * or it is deleted. Each field gets a dash when no value is stored. The ethnicity text comes from
 * either the race code table or the index-based ethnicity table, depending on the study build.
 * edit starts a background sync and opens the edit form.
 */
package com.wellelor;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

import com.drmolescope.R;

public class PatientInformationViewActivity extends BaseActivity {

    private String getEthnicityName(Patient patient) {
        String[] races = getResources().getStringArray(R.array.ethnicity_array);

        // Entries in ethnicity_array sit one place after the stored value. With 8 entries,
        // ethnicity 3 shows races[4]. Ethnicity 6, which is length - 2, maps to the last entry,
        // and the patient's free-text "other" value replaces it when one is stored.
        if (patient.getEthnicity() >= 0 && patient.getEthnicity() < races.length - 2) {
            return races[patient.getEthnicity() + 1];
        }
        else if (patient.getEthnicity() == races.length - 2 &&
                patient.getEthnicityOther() != null && !patient.getEthnicityOther().isEmpty()
        ) {
            return patient.getEthnicityOther();
        }
        else if (patient.getEthnicity() == races.length - 2) {
            return races[patient.getEthnicity() + 1];
        }

        return "";
    }


    /**
     * Finds the stored code in race_values_array and returns the label at the same index. The last
     * code uses the free-text "other" value when it is not blank. An unknown code gives an empty
     * string, which shows as a dash.
     */
    private String getRaceName(Patient patient) {
        String[] races = getResources().getStringArray(R.array.race_array);
        int[] values = getResources().getIntArray(R.array.race_values_array);
        for (int i = 0; i < values.length; i++) {
            if (values[i] != patient.getEthnicity()) {
                continue;
            }
            if (i == values.length - 1 && ! StringUtils.isBlank(patient.getEthnicityOther())) {
                return  patient.getEthnicityOther();
            }
            return races[i];
        }
        return "";
    }

    /**
     * 1 shows yes and 0 shows no. Any other value, such as -1 for no answer, shows a dash.
     */
    private String getYesNoText(int value) {
        if (value == 0) return getString(R.string.no);
        if (value == 1) return getString(R.string.yes);
        return "-";
    }

    private String orDash(String s) {
        return StringUtils.isBlank(s) ? "-" : String.valueOf(s);
    }

    public void cancel(View view) {
        finish();
    }

    public void edit(View view) {
        SyncedRecord patient = SessionState.getPatient(this);
        if (patient == null) {
            return;
        }

        // execute runs the sync asynchronously, so the edit form opens without waiting for it to
        // finish. The extra tells the form it was opened from the patient screen.
        new SyncPatientTask(this, new PatientDatabaseHandler(this), patient.getSsid(), true).execute();

        Intent intent = new Intent(this, PatientInformationActivity.resolveActivityClass(this));
        intent.putExtra(getString(R.string.intent_parent_class_patient), true);
        startActivity(intent);
        finish();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_patient_information_view);


        Patient patient = SessionState.getPatient(this);
        if (patient == null || patient.isDeleted()) {
            finish();
            return;
        }

        // The edit button stays visible only when the permission equals
        // PermissionDatabase.pendingCount.
        if (patient.getPermission() != PermissionDatabase.pendingCount) {
            findViewById(R.id.editButton).setVisibility(View.GONE);
        }

        ImageView profileImage =  findViewById(R.id.profilePictureView);
        byte[] profilePictureData = patient.getProfilePicture();
        // An empty byte array keeps the layout's default picture. Any other data is decoded and
        // set as the image's background.
        if (profilePictureData.length > 0) {
            Bitmap bitmap = BitmapFactory.decodeByteArray(profilePictureData, 0, profilePictureData.length);
            profileImage.setBackground(new BitmapDrawable(getResources(), bitmap));
        }

        TextView textView = (TextView) findViewById(R.id.nameField);
        textView.setText(patient.getEmail());

        ImageView genderImage = (ImageView) findViewById(R.id.genderField);
        genderImage.setImageResource(patient.getGenderIconRes());

        textView = (TextView) findViewById(R.id.ageLabel);
        textView.setText(String.format(getString(R.string.patientAge), ""));

        String age = "";
        // A blank date of birth leaves the age empty, so orDash shows a dash instead of a computed
        // age.
        if( ! StringUtils.isBlank(patient.getDob())) {
            age = String.valueOf(patient.getAge());
        }
        textView = (TextView) findViewById(R.id.ageField);
        textView.setText(orDash(age));

        String ethnicity;
        if (ThemeHelper.isDermdxFdaStudy(this)) {
            ethnicity = getRaceName(patient);
        }
        else {
            ethnicity = getEthnicityName(patient);
        }
        textView = (TextView) findViewById(R.id.ethnicityField);
        textView.setText(orDash(ethnicity));

        String[] skinTypes = getResources().getStringArray(R.array.skin_type_array);
        String skinType = "";
        // Skin type entries are also one place after the stored value. Negative or out-of-range
        // values show a dash.
        if (patient.getSkinType() >= 0 && patient.getSkinType() + 1 < skinTypes.length) {
            skinType = skinTypes[patient.getSkinType() + 1];
        }
        textView = (TextView) findViewById(R.id.skinTypeField);
        textView.setText(orDash(skinType));

        textView = (TextView) findViewById(R.id.cancerHistoryField);
        textView.setText(getYesNoText(patient.getCancerHistory()));
        textView = (TextView) findViewById(R.id.familyCancerHistoryField);
        textView.setText(getYesNoText(patient.getFamilyCancerHistory()));
        textView = (TextView) findViewById(R.id.nonMelanomaHistoryField);
        textView.setText(getYesNoText(patient.getNonMelanomaCancerHistory()));
    }
}
