/*
 * Completes a social-account registration from a trimmed-down patient form. On submit it adds the
 * country, the email and, when isDermTech is true, profile fields to the registration URL passed
 * in the intent. When isWellelor is true that URL goes back to the caller through setResult;
 * otherwise it is requested directly. That request succeeds when a nested response/result field
 * equals the success string, and the patient record is then fetched to copy the server ssid. When
 * a session is already valid, onCreate fetches the patient on a worker thread and fills the form
 * on the UI thread, and saveAuthSource records Google or Facebook as the sign-in source.
 */
package com.wellelor;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;

import com.drmolescope.R;

import org.json.JSONException;
import org.json.JSONObject;

public class PatientCompleteRegistrationActivity extends PatientInformationActivity
{
    /**
     * Email from the launching intent. It is the username in the patient lookup, a registration
     * URL parameter and the user field of log entries.
     */
    private String email;
    /**
     * Registration state from the intent, defaulting to Patient.REGISTRATION_NOT_STARTED; only
     * that value lets saveAuthSource report a marketing registration event.
     */
    private int registrationStatus;

    private void appendQueryParameterIfMissing(Uri.Builder builder, String name, String value)
    {
        // A null set skips the duplicate check, so only null or empty values are dropped.
        appendQueryParameterUnlessPresent(builder, null, name, value);
    }

    private void appendQueryParameterUnlessPresent(Uri.Builder builder, java.util.Set<String> existingParameters, String name, String value)
    {
        // A parameter is added only when its name is absent from the original query and its value
        // is non-empty. For example, a null last name and a country name already in the incoming
        // query both leave the builder unchanged.
        boolean alreadyPresent = (existingParameters != null) && existingParameters.contains(name);
        boolean hasValue = (value != null) && !value.isEmpty();
        if (!alreadyPresent && hasValue)
        {
            builder.appendQueryParameter(name, value);
        }
    }

    private boolean isSuccessResponse(String response)
    {
        boolean result = false;
        if (response != null)
        {
            try
            {
                JSONObject jsonResponse = new JSONObject(response);
                // A parse failure is logged and yields false rather than throwing, so callers
                // treat a malformed reply like a failed one.
                result = checkSuccess(jsonResponse);
            }
            catch (JSONException e)
            {
                AppLogger.logException(this, e, getClass(), "caught JSONException at checkSuccess: " + e.getMessage(), email, AppLogger.ActionType.none, "", "");
            }
        }
        return result;
    }

    private boolean checkSuccess(JSONObject jsonResult)
    {
        try
        {
            if (jsonResult == null)
            {
                AppLogger.logOutcome(this, "checkSuccess, jsonResult is null", email, AppLogger.ActionType.none, SyncedRecord.EntityType.PATIENT, AppLogger.Severity.warning);
                return false;
            }

            // getJSONObject and getString throw JSONException on a missing key, so a reply without
            // response.result ends in the catch and counts as failure.
            JSONObject responseObj = jsonResult.getJSONObject(getString(R.string.response));
            String result = responseObj.getString(getString(R.string.result));
            return result.equals(getString(R.string.success));
        }
        catch(JSONException e)
        {
            AppLogger.logException(this, e, getClass(), "caught JSONException at checkSuccess: " + e.getMessage(), email, AppLogger.ActionType.none, "", "");
        }
        return false;

    }

    private JSONObject getPatient()
    {
        try
        {
            String postData = "{\"" + getString(R.string.username) + "\": \"" + email + "\"}";
            // The POST is synchronous on the calling thread. It is reached from
            // fetchAndPopulatePatient on the worker thread and from registerDermtechSocial.
            String response = HttpRequest.postRequestFlagged(this,WelleLorApplication.baseUrl + this.getString(R.string.url_get_patient), postData, null, true);
            if (!isSuccessResponse(response))
            {
                return null;
            }

            // The reply is parsed a second time because isSuccessResponse returns only a boolean,
            // not the parsed object.
            JSONObject jsonSuccess = new JSONObject(response);
            JSONObject jsonPatient = jsonSuccess.getJSONObject(getString(R.string.object));
            // optString gives an empty string when the flag is absent, so only the literal text
            // true marks the patient as deleted and makes the lookup return null.
            boolean isPatientDeleted = jsonPatient.optString(getString(R.string.is_deleted)).equals("true");
            if (isPatientDeleted)
            {
                return null;
            }
            return jsonPatient;
        }
        catch (Exception e)
        {
            AppLogger.logException(this, e, getClass(), "caught Exception at getPatient: " + e.getMessage(), email, AppLogger.ActionType.none, "", "");
            return null;
        }
    }

    private void populatePatient(JSONObject jsonPatient)
    {
        // This replaces the inherited user with a fresh profile built from the server fields. It
        // writes to views, so it has to run on the UI thread.
        user = new UserProfile();
        user.setSsid(jsonPatient.optInt(getString(R.string.ssid)));
        user.setFirstName(jsonPatient.optString(getString(R.string.first_name)));
        user.setLastName(jsonPatient.optString(getString(R.string.last_name)));
        user.setEmail(jsonPatient.optString(getString(R.string.email)));
        user.setCountry(jsonPatient.optString(getString(R.string.country)));

        emailField.setText(user.getEmailAddress());
        firstNameEdit.setText(user.getFirstName());
        lastNameEdit.setText(user.getLastName());
        String mobilePhoneString = jsonPatient.optString(getString(R.string.mobile_phone));
        fillPhoneField(mobilePhoneString, mobilePhoneEdit, mobileCountryCodeEdit);
    }

    private void fetchAndPopulatePatient()
    {
        JSONObject jsonPatient = getPatient();
        if (jsonPatient == null)
        {
            return;
        }
        // A failed lookup leaves the form untouched. Otherwise the view updates are posted to the
        // UI thread, because this runs on the thread started by loadPatientAsync.
        runOnUiThread(() -> populatePatient(jsonPatient));
    }

    private boolean registerDermtechSocial(String urlString)
    {
        // Returns true only when the login reply, the success check and the patient lookup all
        // pass. The ssid is then copied, defaulting to -1 when missing, and names are copied only
        // when isSkinApp is true.
        JSONObject result = HttpRequest.requestLogin(this, urlString, null);
        if (!checkSuccess(result))
        {
            return false;
        }
        try
        {
            // The sign-in source is recorded as soon as login reports success, before the patient
            // lookup, so it is kept even if that lookup fails.
            saveAuthSource(urlString);
            JSONObject jsonPatient = getPatient();
            if (jsonPatient == null)
            {
                return false;
            }

            if (WelleLorApplication.isSkinApp())
            {
                patient.setFirstName(jsonPatient.optString(getString(R.string.first_name),""));
                patient.setLastName(jsonPatient.optString(getString(R.string.last_name),""));
            }
            patient.setSsid(jsonPatient.optInt(getString(R.string.ssid),-1));
        }
        catch (Exception e)
        {
            AppLogger.logException(this, e, getClass(), "caught Exception at registerDermtechSocial: " + e.getMessage(), email, AppLogger.ActionType.none, "", "");
            return false;
        }

        return true;
    }

    private void loadPatientAsync()
    {
        new Thread(() -> fetchAndPopulatePatient()).start();
    }

    private void returnResultToCaller(String urlString, String country)
    {
        Intent resultIntent = new Intent();
        AppLogger.logResult(this, "in UserInformationActivity submit button pressed, Set country: " + country, AppLogger.ActionType.update, SyncedRecord.EntityType.OTHER, -1, "", "none", AppLogger.Severity.information);
        resultIntent.putExtra(getString(R.string.country), country);
        resultIntent.putExtra(getString(R.string.email), emailField.getText().toString());
        resultIntent.putExtra(getString(R.string.url), urlString);
        // The sign-in source is recorded before setResult and finish close this screen.
        saveAuthSource(urlString);
        setResult(Activity.RESULT_OK, resultIntent);
        finish();
    }

    private String buildRegistrationUrl(String baseUrl, String country)
    {
        Uri sourceUri = Uri.parse(baseUrl);
        java.util.Set<String> existingParameters = sourceUri.getQueryParameterNames();
        // The query is cleared and rebuilt so that existing parameters come first and new ones
        // follow. getQueryParameterNames collapses repeated names and getQueryParameter keeps the
        // first value, so a query src=a&src=b&x= is rebuilt as src=a.
        Uri.Builder urlBuilder = sourceUri.buildUpon().clearQuery();

        for (String existingParameter : existingParameters)
        {
            appendQueryParameterIfMissing(urlBuilder, existingParameter, sourceUri.getQueryParameter(existingParameter));
        }

        // Values already in the incoming URL win over the form values, so a country given by the
        // caller is never overwritten.
        appendQueryParameterUnlessPresent(urlBuilder, existingParameters, getString(R.string.country), country);
        appendQueryParameterUnlessPresent(urlBuilder, existingParameters, getString(R.string.email), email);

        if (WelleLorApplication.isDermTech())
        {
            appendQueryParameterUnlessPresent(urlBuilder, existingParameters, getString(R.string.first_name), patient.getFirstName());
            appendQueryParameterUnlessPresent(urlBuilder, existingParameters, getString(R.string.last_name), patient.getLastName());
            appendQueryParameterUnlessPresent(urlBuilder, existingParameters, getString(R.string.gender), String.valueOf(patient.getGender()));
            appendQueryParameterUnlessPresent(urlBuilder, existingParameters, getString(R.string.mobile_phone), patient.getMobilePhone());
            appendQueryParameterUnlessPresent(urlBuilder, existingParameters, getString(R.string.communication_preference), patient.getCommunicationPreference());
        }

        return urlBuilder.build().toString();
    }

    @Override
    protected boolean isSubmitAllowed()
    {
        String urlString = getIntent().getStringExtra(getString(R.string.url));
        // A login URL needs no registration parameters, so submission is allowed without building
        // or requesting anything. A missing url extra makes urlString null, and this call throws.
        if (urlString.endsWith(getString(R.string.url_login)))
        {
            return true;
        }

        String country = null;
        // The country is United States when usingUnitedStates is set; otherwise it is the item at
        // position 0 of countryAdapter.
        if (usingUnitedStates)
        {
            country = getString(R.string.united_states);
        }
        else
        {
            country = countryAdapter.getItem(0);
        }
        urlString = buildRegistrationUrl(urlString, country);

        // Wellelor hands the built URL back to the caller. The other apps register directly here.
        if (WelleLorApplication.isWellelor())
        {
            returnResultToCaller(urlString, country);
            return true;
        }

        // Outside isWellelor, the outcome of the direct registration decides the returned value.
        return registerDermtechSocial(urlString);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        // This is set before super.onCreate so the form mode is in place while the parent activity
        // is created.
        formMode = UserInformationActivity.FormMode.socialAccount;
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_patient_information);

        Intent intent = getIntent();
        email = intent.getStringExtra(getString(R.string.email));
        registrationStatus = intent.getIntExtra(getString(R.string.registration_complete), Patient.REGISTRATION_NOT_STARTED);
        initViews();
        setupLayout();

        if (HttpRequest.hasValidSession())
        {
            // Without a valid session no lookup starts, and the form stays as setupLayout left it.
            loadPatientAsync();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        if (item.getItemId() == R.id.submitButton)
        {
            hideKeyboardAndTrimFields();
            // For the submit item, a false validateForm result returns isSubmitAllowed's value
            // directly. Every other case, including other menu items, falls through to the parent
            // handler.
            if (!validateForm())
            {
                return this.isSubmitAllowed();
            }
        }

        return super.onOptionsItemSelected(item);
    }

    //-------------------------------------------------------------------------
    // saveAuthSource
    //-------------------------------------------------------------------------

    public void saveAuthSource(String urlString)
    {
        String authSource = null;
        // The search terms are lowercased literals, so the URL must contain google or facebook in
        // lowercase to match; Google is checked first when both appear.
        if (urlString.contains("Google".toLowerCase()))
        {
            authSource = "Google";
        }
        else if (urlString.contains("Facebook".toLowerCase()))
        {
            authSource = "Facebook";
        }

        if (authSource != null)
        {
            SpotNavigator.trackRegistered(authSource);
            // Analytics tracking happens on every match, but the marketing event is sent only
            // while registration had not started.
            if(registrationStatus == Patient.REGISTRATION_NOT_STARTED) {
                MarketingEvents.reportSocialRegistration(this, authSource);
            }
            SharedPreferences.Editor edit = this.getSharedPreferences(getString(R.string.shared_preferences), MODE_PRIVATE).edit();
            // The value is stored under the AuthSource key with apply, which writes
            // asynchronously.
            edit.putString("AuthSource", authSource);
            edit.apply();
        }
    }

    //-------------------------------------------------------------------------
    // setupLayout
    //-------------------------------------------------------------------------

    protected void setupLayout()
    {
        // Each branch removes and re-adds children of contentLayout to change which fields show
        // and in what order. A view must be detached from its old parent before addView, which is
        // why removals come before additions.
        initViews();
        setupToolbar();

        if (WelleLorApplication.isSkinApp())
        {
            // here we have disabled editing of email and names
            contentLayout.removeView(firstNameEdit);
            contentLayout.removeView(lastNameEdit);
            contentLayout.removeView(emailField);
            contentLayout.removeView(findViewById(R.id.layoutMelanomaHistory));
            contentLayout.removeView(findViewById(R.id.layoutNonMelanomaHistory));
            contentLayout.removeView(findViewById(R.id.layoutMelanomaFamilyHistory));
            contentLayout.removeView(findViewById(R.id.layout_card_views));

            contentLayout.removeView(genderLayout);
            contentLayout.removeView(dobLayout);
            if (!genderFromIntent) {
                // Gender and dob move to positions 6 and 7. Gender is left out when it came from
                // the intent, and dob still targets index 7 in that case.
                contentLayout.addView(genderLayout, 6);
            }
            contentLayout.addView(dobLayout, 7);
        }
        else if (WelleLorApplication.isWellelor())
        {
            // countryLayout is detached from locationLayout first so it can join contentLayout.
            // emailField is kept but hidden so that returnResultToCaller can still read its text.
            locationLayout.removeView(countryLayout);

            contentLayout.removeAllViews();
            contentLayout.addView(emailField);
            emailField.setVisibility(View.GONE);
            contentLayout.addView(countryLayout);
        }
        else
        {
            String email = getIntent().getStringExtra(getString(R.string.email));
            // Only a non-empty email extra makes the email field visible and filled. The local
            // email reads the same intent extra as the field assigned in onCreate.
            if (email != null && !email.equals(""))
            {
                emailField = findViewById(R.id.emailTextField);
                emailField.setVisibility(View.VISIBLE);
                emailField.setText(email);
            }

            View accountInfoHeader = findViewById(R.id.account_info_header);
            contentLayout.removeAllViews();
            if (accountInfoHeader.getVisibility() == View.VISIBLE)
            {
                contentLayout.addView(accountInfoHeader);
            }

            // Prepopulate name if a registration URL was provided
            Intent intent = getIntent();
            if (intent != null)
            {
                String registrationUrl = intent.getStringExtra(getString(R.string.registration_url));
                if (registrationUrl != null)
                {
                    Uri uri = Uri.parse(registrationUrl);
                    // First and last names come from the registration URL's query. A missing
                    // parameter gives null, which leaves the field empty.
                    firstNameEdit.setText(uri.getQueryParameter(getString(R.string.registration_url_firstname)));
                    lastNameEdit.setText(uri.getQueryParameter(getString(R.string.registration_url_lastname)));
                }
            }

            // Setup views
            contentLayout.addView(firstNameEdit);
            contentLayout.addView(lastNameEdit);
            contentLayout.addView(emailField);
            contentLayout.addView(genderLayout);
            contentLayout.addView(dobLayout);

            if (WelleLorApplication.isDermTech())
            {
                moveMobilePhoneToLayout();
            }

            setupRegistrationWatchers();
        }

        if (WelleLorApplication.isSkinApp() || WelleLorApplication.isDermTech())
        {
            scrollToView(registerButton);
        }
        else
        {
            addTermsCheckBox(contentLayout);
        }
    }
}
