package com.wellelor;

import android.content.Context;
import android.os.AsyncTask;
import android.view.View;
import android.widget.Toast;

import com.drmolescope.R;

import java.util.ArrayList;
import java.util.Collections;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** An AsyncTask to download a patient's available consent forms and its obtained time from the web server,
 * sort them in descending order of latest added or obtained time, and display them. */
class GetAvailableConsentForms extends AsyncTask<Void, Void, Boolean> {

    private Context context;
    private int patientSsid;
    private View progressBar;
    private ArrayList<ConsentForm> availableForms;
    private boolean isNewPatient;
    /**
     * Set when the server returns nothing or a response that cannot be parsed, so onPostExecute
     * does not show an incomplete list.
     */
    private boolean errorConnecting;

    /** Constructor of GetAvailableConsentForms.
     * @param context App's current context to perform an HTTP request task
     * @param patientSsid SSID of the patient the available forms is being fetched from
     * @param progressBar Progress bar to show its loading status throughout the task
     * @param isNewPatient Flag to skip the consent signature instead of removing the consent fragment
     *                 when the server cannot be reached
     */
    GetAvailableConsentForms(Context context, int patientSsid, View progressBar, boolean isNewPatient) {
        this.context = context;
        this.patientSsid = patientSsid;
        this.progressBar = progressBar;
        availableForms = new ArrayList<>();
        this.isNewPatient = isNewPatient;
        errorConnecting = false;
    }

    @Override
    protected void onPreExecute() {
        HttpRequest.showProgress(progressBar, true);
    }

    @Override
    protected Boolean doInBackground(Void... params) {
        String url = WelleLorApplication.BASE_URL +
                context.getString(R.string.url_available_consents, patientSsid, 0);
        JSONObject jsonObject = HttpRequest.get(context, url); // Get the available consent forms of a patient using the server's API
        boolean result = false;

        if(jsonObject != null) {
            try {
                JSONObject response = jsonObject.getJSONObject(context.getString(R.string.response));
                result = response.getString(context.getString(R.string.result))
                        .equals(context.getString(R.string.success));
                // Forms are read even when the result is not success. A JSONException partway
                // through the loop keeps the forms added so far and skips sort().
                JSONArray availableForm = jsonObject.getJSONObject(context.getString(R.string.object))
                        .getJSONArray("available_consent_forms");

                for(int i = 0; i < availableForm.length(); i++){
                    jsonObject = availableForm.getJSONObject(i);
                    ConsentForm consentForm = ConsentForm.getConsentForm(context, jsonObject);
                    availableForms.add(consentForm);
                }

                sort(); // Sort the available forms' priority in descending order of latest added or obtained time

            } catch (JSONException e) {
                ParseUtils.log(context, e, getClass(), "Caught Exception at doInBackground of " +
                                "GetAvailableConsentForms. Exception is: " + e.getMessage(),
                        patientSsid, "", ParseUtils.ActionType.read, SyncEntity.Type.OTHER);
                result = false;
                errorConnecting = true;
            }
        } else
            errorConnecting = true;

        return result;
    }

    @Override
    protected void onPostExecute(Boolean result) {
        HttpRequest.showProgress(progressBar, false);

        if (errorConnecting)
            Toast.makeText(context, R.string.error_connection, Toast.LENGTH_SHORT).show();

        // With no connection or an unreadable response, new patients skip the signature and
        // existing ones lose the consent fragment. Otherwise the list is shown regardless of the
        // result flag.
        if (errorConnecting && (context instanceof PatientInformationActivity)) {
            if (isNewPatient)
                ((PatientInformationActivity) context).skipConsentSignature();
            else
                ((PatientInformationActivity) context).removeConsentFragment();
        } else if(context instanceof PatientInformationActivity)
            ((PatientInformationActivity) context).showAvailableConsentForms(availableForms);
    }

    /** Helper method to sort available forms' priority in descending order of latest added or obtained time */
    private void sort() {
        // The constructor always creates the list, so in practice only the empty case skips
        // sorting here.
        if(availableForms != null && availableForms.size() != 0) {
            // This comparator sorts ascending: obtained forms first by obtained date, then
            // unobtained forms by creation date. After the reverse below, unobtained forms come
            // first, newest created first, then obtained forms, newest obtained first.
            Collections.sort(availableForms, (form1, form2) -> {
                int compareObtained = Boolean.compare(form1.isObtained(), form2.isObtained());

                // One of the forms is obtained. Set the priority of obtained form to be higher than unobtained
                if(compareObtained != 0) {
                    // Boolean.compare returns 1 only when form1 is obtained and form2 is not.
                    if(compareObtained == 1)
                        return -1;
                    else
                        return 1;
                }

                // Both consent forms are obtained. Set the priority of most recently obtained form to be higher
                if(form1.isObtained() && form2.isObtained())
                    return DateUtil.compareTo(form1.getObtainedDate(), form2.getObtainedDate());

                // Both consent forms are unobtained. Set the priority of most recently added form to be higher
                return DateUtil.compareTo(form1.getCreationDate(), form2.getCreationDate());
            });

            // Reverse the order of list to make priority in descending order
            Collections.reverse(availableForms);
        }
    }
}
