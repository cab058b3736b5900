/*
 * Runs the doctor sign-up and profile-edit form on top of UserInformationActivity, with formMode
 * set in onCreate from an intent flag. Sign-up clears the session user and adds the clinic,
 * password and terms fields. Editing needs a non-patient session user, fills the form from it and
 * offers swipe-to-refresh group sync. submit and uploadProfilePhoto both run SaveDoctorTask:
 * onPreExecute builds the JSON body on the UI thread, doInBackground posts it with the photo held
 * in photoPath, and onPostExecute sends a new doctor to LoginActivity or saves an edited one to
 * DoctorDatabase and SessionState.
 */
package com.wellelor;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Toast;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.drmolescope.R;

import java.util.ArrayList;
import java.util.Arrays;

import org.json.JSONException;
import org.json.JSONObject;

public class DoctorInformationActivity extends UserInformationActivity {

  private EditText clinicField;
  private EditText billingNoField;
  private EditText licenseIdField;
  private ArrayAdapter<String> specialtyAdapter;
  private Spinner specialtySpinner;
  /**
   * Last doctor loaded by fillForm or built by submit; uploadProfilePhoto sends this object, and a
   * successful edit stores it as the session user.
   */
  private Doctor doctor;

  @Override
  protected void onSyncComplete() {
    // After a sync the doctor is reloaded from DoctorDatabase by ssid and the form refilled.
    if (user != null) {
      DoctorDatabase accountStore = new DoctorDatabase(this);
      user = accountStore.getDoctor(user.getSsid());
      fillForm(user);
    }
  }

  @Override
  protected void initViews() {
    super.initViews();
    clinicField = findViewById(R.id.clinicField);
    clinicField.addTextChangedListener(this);
    billingNoField = findViewById(R.id.billingNoField);
    billingNoField.addTextChangedListener(this);
    licenseIdField = findViewById(R.id.licenseIdField);
    licenseIdField.addTextChangedListener(this);

    specialtySpinner = findViewById(R.id.specialtySelection);
    specialtyAdapter =
        new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, new ArrayList<String>(Arrays.asList(getResources().getStringArray(R.array.specialty_array)))) {
          @Override
          public View getDropDownView(int position, View convertView, ViewGroup parent) {
            if (position == 0) {
              return createEmptyDropdownView();
            } else {
              // Passing null instead of convertView makes a fresh row each time, so the blank view
              // built for position 0 is never recycled into a real item.
              return super.getDropDownView(position, null, parent);
            }
          }
        };
    // Position 0 is a blank entry meaning no specialty, so every spinner position is one more than
    // its index in specialty_array_values.
    specialtyAdapter.insert("", 0);
    specialtyAdapter.setDropDownViewResource(android.R.layout.simple_list_item_1);
    specialtySpinner.setAdapter(specialtyAdapter);
    setupFieldClickFocus(specialtySpinner, findViewById(R.id.specialtyText), billingNoField);

    // Of the location rows, only the work phone field stays visible here.
    locationLayout = findViewById(R.id.locationLayout);
    for (int i = 0; i < locationLayout.getChildCount(); i++) {
      View child = locationLayout.getChildAt(i);
      if (child.getId() == R.id.workPhoneFieldLayout) {
        child.setVisibility(View.VISIBLE);
      } else {
        child.setVisibility(View.GONE);
      }
    }
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_doctor_information);

    Intent intent = getIntent();
    // formMode is set here from the intent flag and decides the branches below, in submit and in
    // SaveDoctorTask.
    this.formMode = intent.getBooleanExtra(getString(R.string.intent_new_doctor), false) ? FormMode.newAccount : FormMode.updateAccount;

    initViews();

    if (formMode == FormMode.newAccount) {
      // Sign-up starts with no session user; the extra fields are appended to the layout in this
      // order after arrangeFieldsForMode.
      SessionState.setUser(this, null);
      arrangeFieldsForMode();
      ViewGroup content = findViewById(R.id.layout);
      content.addView(workPhoneLayout);
      content.addView(clinicField);
      content.addView(newPasswordEdit);
      newPasswordEdit.setTypeface(Typeface.DEFAULT);
      content.addView(confirmPasswordEdit);
      confirmPasswordEdit.setTypeface(Typeface.DEFAULT);
      addTermsCheckBox(content);
    } else {
      final UserProfile user = SessionState.getUser(this);
      // Editing needs a logged-in doctor; with no session user or a Patient, the screen closes at
      // once.
      if (user == null || user instanceof Patient) {
        finish();
      } else {
        fillForm(user);

        SwipeRefreshLayout mSwipeRefreshLayout = findViewById(R.id.swipeRefreshLayout);
        mSwipeRefreshLayout.setEnabled(true);
        mSwipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
          @Override
          public void onRefresh() {
            if (SessionState.getUser(DoctorInformationActivity.this) != null) {
              // Refresh syncs only while someone is still logged in, using the email of the user
              // loaded when the screen opened.
              HttpRequest.executeTask(DoctorInformationActivity.this, new GroupSyncTask(DoctorInformationActivity.this, user.getEmailAddress()));
            }
          }
        });
      }
    }
  }

  @Override
  public void submit() {
    hideKeyboardAndTrimFields();
    // Saving goes ahead only when validateForm returns false.
    if (!validateForm()) {
      doctor = new Doctor();
      populateUser(doctor);
      if (formMode != FormMode.newAccount) {
        String[] values = getResources().getStringArray(R.array.specialty_array_values);
        // Example: spinner position 3 stores values[2]; position 0, the blank entry, leaves the
        // specialty as populateUser set it. Billing number and license id are read from the form
        // only in this edit branch.
        if (specialtySpinner.getSelectedItemPosition() > 0) {
          doctor.setSpecialty(values[specialtySpinner.getSelectedItemPosition() - 1]);
        }
        doctor.setBillingNo(billingNoField.getText().toString());
        doctor.setLicenseId(licenseIdField.getText().toString());
        // Keep the stored account values that the form does not edit
        final Doctor original = (Doctor) SessionState.getUser(this);
        doctor.setId(original.getId());
        doctor.setSsid(original.getSsid());
        doctor.setProfilePicture(original.getProfilePicture());
        doctor.setProfilePictureUrl(original.getProfilePictureUrl());
        doctor.setActivationState(original.getActivationState());
        doctor.setSerialNumber(original.getSerialNumber());
        doctor.setConsentSignatureUrl(original.getConsentSignatureUrl());
        doctor.setTotalPatients(original.getTotalPatients());
        doctor.setTotalBody(original.isTotalBody());
        doctor.setSkinCancer(original.isSkinCancer());
        doctor.setHair(original.isHair());
        doctor.setGeneralDermatology(original.isGeneralDermatology());
        doctor.setHasTempPassword(original.hasTempPassword());
        doctor.setTotalBodyTwo(original.isTotalBodyTwo());
        HttpRequest.executeTask(this, new SaveDoctorTask(this, doctor, true));
      } else {
        // Sign-up sends the doctor with only what populateUser filled in; the clinic is added to
        // the JSON in onPreExecute.
        HttpRequest.executeTask(this, new SaveDoctorTask(this, doctor, true));
      }
    }
  }

  @Override
  void uploadProfilePhoto(String path) {
    // photoPath is shared with SaveDoctorTask, which posts it with the body and then clears it; a
    // null path sends nothing. finishOnSuccess is false, so the screen stays open after the
    // upload.
    photoPath = path;
    if (photoPath != null) {
      HttpRequest.executeTask(this, new SaveDoctorTask(DoctorInformationActivity.this, doctor, false));
    }
  }

  @Override
  public void fillForm(UserProfile user) {
    super.fillForm(user);
    Doctor doctor = (Doctor) user;
    this.doctor = doctor;

    // The clinic field is hidden when editing; the clinic is sent only in the sign-up request.
    clinicField.setVisibility(View.GONE);
    selectSpinnerItem(specialtySpinner, specialtyAdapter, doctor.getSpecialty(), R.array.specialty_array_values);
    // Stored values equal to the text "null" are treated like missing ones and leave the fields
    // unchanged.
    if (doctor.getBillingNo() != null && !doctor.getBillingNo().equals("null")) {
      billingNoField.setText(doctor.getBillingNo());
    }
    if (doctor.getLicenseId() != null && !doctor.getLicenseId().equals("null")) {
      licenseIdField.setText(doctor.getLicenseId());
    }
  }

  @Override
  public void toggle(View view) {
    hideKeyboardAndTrimFields();
    toggleGender(view);
  }

  @Override
  protected void hideKeyboardAndTrimFields() {
    super.hideKeyboardAndTrimFields();
    InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
    // After the base fields, the three doctor-only fields are trimmed in place and the keyboard is
    // dismissed from each.
    EditText[] fields = new EditText[]{billingNoField, licenseIdField, clinicField};
    for (EditText field : fields) {
      field.setText(field.getText().toString().trim());
      imm.hideSoftInputFromWindow(field.getWindowToken(), 0);
    }
  }

  /**
   * Saves a doctor on the server; it reads formMode and photoBytes of the enclosing activity and
   * writes its photoPath and isLoading.
   */
  public class SaveDoctorTask extends AsyncTask<Void, Void, Boolean> {

    private Activity activity;
    private Doctor doctor;
    /**
     * Server message from the last response, kept even when the result is success; it is shown on
     * the email field when a sign-up fails.
     */
    private String errorMessage;
    private boolean finishOnSuccess;
    /**
     * requestBody and url are filled in onPreExecute on the UI thread, where views may be read,
     * and are then used by doInBackground.
     */
    private String requestBody;
    private String url;

    public SaveDoctorTask(Activity activity, Doctor doctor, boolean finishOnSuccess) {
      this.activity = activity;
      this.doctor = doctor;
      this.finishOnSuccess = finishOnSuccess;
    }

    @Override
    protected Boolean doInBackground(Void... params) {
      boolean isSaved = false;
      try {
        AppLogger.logRequestWithFlag(activity, "Doctor information task", requestBody, url, AppLogger.ActionType.update, SyncedRecord.EntityType.DOCTOR, AppLogger.Severity.information, "success", false);
        String response = HttpRequest.postRequest(activity, url, requestBody, photoPath);
        // In update mode a null response still counts as saved. The request is stored as a
        // UploadRequest to be sent later. For a new account a null response is a failure.
        if (response == null && formMode != FormMode.newAccount) {
          isSaved = true;
          UploadRequest record = new UploadRequest(url, requestBody, photoPath, SyncedRecord.EntityType.DOCTOR);
          SyncDatabaseHandler.getInstance(activity).addToNotSynced(record);
        } else if (response != null) {
          // The response must hold response.result and response.message. A result equal to the
          // success string marks the save, and an object.url, when present, becomes the doctor's
          // new profile picture URL.
          JSONObject json = new JSONObject(response);
          JSONObject result = json.getJSONObject(activity.getString(R.string.response));
          String resultStr = result.getString(activity.getString(R.string.result));
          isSaved = resultStr.equals(activity.getString(R.string.success));
          errorMessage = result.getString(activity.getString(R.string.message));
          if (json.has(activity.getString(R.string.object))) {
            JSONObject object = json.getJSONObject(activity.getString(R.string.object));
            if (object.has(activity.getString(R.string.url))) {
              String profilePictureUrl = object.getString(activity.getString(R.string.url));
              doctor.setProfilePictureUrl(profilePictureUrl);
            }
          }
        }
        // A JSONException skips the rest, including clearing photoPath, and the task returns
        // whatever isSaved held by then.
        photoPath = null;
      } catch (JSONException e) {
      }
      return isSaved;
    }

    @Override
    protected void onPostExecute(Boolean isSaved) {
      if (isSaved) {
        // A new account goes to LoginActivity with the new-doctor flag; an edited one gets the
        // selected photo bytes, is written to DoctorDatabase and becomes the session user.
        if (formMode == FormMode.newAccount) {
          Intent iLogin = new Intent(activity, LoginActivity.class);
          iLogin.putExtra(activity.getString(R.string.intent_new_doctor), true);
          activity.startActivity(iLogin);
        } else {
          if (photoBytes != null) {
            doctor.setProfilePicture(photoBytes);
          }

          DoctorDatabase db = new DoctorDatabase(activity);
          db.saveDoctor(doctor);

          SessionState.setUser(activity, doctor);
        }
        // Submits finish the screen; a photo upload only clears the loading state so the menu
        // redraws.
        if (finishOnSuccess) {
          activity.finish();
        } else {
          isLoading = false;
          activity.invalidateOptionsMenu();
        }
      } else {
        // On failure the stored username preference is removed. A sign-up shows the server message
        // on the email field, or a connection toast when there is none; a failed edit shows no
        // message and just ends loading.
        if (activity instanceof DoctorInformationActivity) {
          SharedPreferences preferences = activity.getSharedPreferences(activity.getString(R.string.shared_preferences), Context.MODE_PRIVATE);
          preferences.edit().remove(activity.getString(R.string.username)).apply();
          if (formMode == FormMode.newAccount && errorMessage != null) {
            EditText emailField = activity.findViewById(R.id.emailField);
            emailField.setError(errorMessage);
            emailField.requestFocus();
          } else if (formMode == FormMode.newAccount) {
            Toast.makeText(activity, R.string.error_connection, Toast.LENGTH_SHORT).show();
          }

          isLoading = false;
          activity.invalidateOptionsMenu();
        }
      }
    }

    @Override
    protected void onPreExecute() {
      try {
        // Marks loading and redraws the options menu before the request starts.
        isLoading = true;
        activity.invalidateOptionsMenu();
        // Reset first, so a JSONException while building leaves an empty body rather than an old
        // one.
        requestBody = "";
        JSONObject json = new JSONObject();
        // populateJson fills the shared profile fields; sign-up adds an empty serial number and
        // the clinic text read straight from the view.
        populateJson(json, doctor);

        if (formMode == FormMode.newAccount) {
          json.accumulate(activity.getString(R.string.serial_number), "");
          json.accumulate(activity.getString(R.string.clinic),
                  ((EditText) activity.findViewById(R.id.clinicField)).getText().toString());
        }
        // Specialty, billing number and license id come from the doctor object rather than the
        // form; on a fresh key, accumulate acts like put.
        json.accumulate(activity.getString(R.string.specialty), doctor.getSpecialty());
        json.accumulate(activity.getString(R.string.billing_no), doctor.getBillingNo());
        json.accumulate(activity.getString(R.string.license_id), doctor.getLicenseId());
        requestBody = json.toString();
        url = WelleLorApplication.baseUrl + activity.getString(R.string.url_doctor);
      } catch (JSONException e) {
      }
    }

  }

}
