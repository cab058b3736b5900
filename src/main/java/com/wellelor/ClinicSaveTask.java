/*
 * Saves a clinic choice in three steps that share the task's fields. onPreExecute updates the
 * listener and builds requestBody holding the clinic id. doInBackground posts requestBody and
 * reads the server's verdict. onPostExecute stores the choice locally, moves on to the patient
 * list unless the host is LoginActivity, closes an open drawer and signals onDone.
 */
package com.wellelor;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.view.View;

import androidx.drawerlayout.widget.DrawerLayout;

import com.drmolescope.R;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Saves the chosen clinic on the server and locally. The context must be an Activity, because
 * onPostExecute casts it unconditionally to find the drawer. The constructor starts the task, so
 * creating the object runs it.
 */
class ClinicSaveTask extends AsyncTask<Void, Void, Boolean> {

    /**
     * Set in onPreExecute and read in doInBackground; it stays null if building the JSON throws.
     */
    private String requestBody;
    private Context context;
    private PrescriptionSettings clinic;
    private int userSsid;
    private boolean alwaysUseSame, singleClinic;
    private final FormCallback mListener;

    ClinicSaveTask(Context context, final FormCallback mListener, PrescriptionSettings clinic, int userSsid, boolean alwaysUseSame, boolean singleClinic) {
        this.context = context;
        this.clinic = clinic;
        this.userSsid = userSsid;
        this.alwaysUseSame = alwaysUseSame;
        this.mListener = mListener;
        this.singleClinic = singleClinic;
        // Every field is assigned before this call, because the task's callbacks read them.
        HttpRequest.executeTask(context, this);
    }

    @Override
    protected void onPreExecute() {
        // The selection UI is closed and the loader updated before the request, so the screen
        // changes even if the save later fails.
        mListener.onCancel();
        // With a single clinic this passes false, otherwise true; outside login, onPostExecute
        // later passes false again.
        mListener.onResult(!singleClinic, clinic);

        try {
            AppLogger.logInfo(context, "Saving selected clinic to server. clinic name: " + clinic.getGivenName() + " id: " + clinic.getClinicId());
            JSONObject jsonObject = new JSONObject();
            jsonObject.accumulate(context.getString(R.string.clinic_id), clinic.getClinicId());
            requestBody = jsonObject.toString();

        } catch (JSONException e) {
            AppLogger.logWarning(context, e, getClass(), "Caught JSONException creating request data to save selected clinic. " + e.getMessage(), clinic.getClinicId(), "", AppLogger.ActionType.none, SyncedRecord.EntityType.OTHER);
        }
    }

    @Override
    protected Boolean doInBackground(Void... voids) {
        String path = WelleLorApplication.baseUrl + context.getString(R.string.url_user_save_user_clinic);
        String reply = HttpRequest.postRequest(context, path, requestBody, null);

        // Stays false when there is no reply, the reply does not parse, or its result differs from
        // the success string.
        boolean isSuccess = false;
        if (reply != null) {
            try {
                JSONObject jsonReply = new JSONObject(reply);
                // Expects a reply shaped like {response: {result: ...}}, with the keys taken from
                // string resources.
                isSuccess = jsonReply.getJSONObject(context.getString(R.string.response)).getString(context.getString(R.string.result)).equals(context.getString(R.string.success));
            } catch (JSONException e) {
                AppLogger.logWarning(context, e, getClass(), "Caught JSONException creating request data to save selected clinic. " + e.getMessage(), clinic.getClinicId(), "", AppLogger.ActionType.none, SyncedRecord.EntityType.OTHER);
            }
        }
        return isSuccess;
    }

    @Override
    protected void onPostExecute(final Boolean success) {

        // The selection is stored locally and in shared preferences whether or not the server
        // accepted it; success only changes the log line.
        DoctorDatabase db = new DoctorDatabase(context);
        db.updateSelectedClinic(userSsid, clinic.getClinicId(), alwaysUseSame);

        SharedPreferences preferences = context.getSharedPreferences(context.getString(R.string.shared_preferences), Context.MODE_PRIVATE);
        preferences.edit().putInt(context.getString(R.string.selected_clinic_id), clinic.getClinicId()).apply();

        // LoginActivity carries on with its own flow. Any other host opens the patient list, and
        // finishAffinity closes the screens of the current task.
        if (!(context instanceof LoginActivity)) {   // only when not logging in
            mListener.onResult(false, clinic);
            Intent intent = new Intent(context, PatientListActivity.class);
            context.startActivity(intent);
            if (context instanceof Activity) {
                ((Activity) context).finishAffinity();
            }
        }

        // The drawer is closed only when the layout has a DrawerLayout and its menu is open.
        final View drawer = ((Activity) context).findViewById(R.id.drawer_layout);
        if (drawer instanceof DrawerLayout) {
            View menuLayout = ((Activity) context).findViewById(R.id.menuLayout);
            final DrawerLayout drawerLayout = (DrawerLayout) drawer;
            if (drawerLayout.isDrawerOpen(menuLayout)) {
                drawerLayout.closeDrawers();
            }
        }
        // Called after any navigation, on success and on failure alike.
        mListener.onDone();
        if (success) {
            AppLogger.logInfo(context, "Successfully saved selected clinic to server");
        } else {
            AppLogger.logInfo(context, "Failure saved selected clinic to server");
        }

    }
}
