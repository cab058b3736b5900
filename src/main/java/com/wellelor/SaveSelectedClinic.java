/*
 * Records a user's chosen clinic on the server and on the device, then moves the UI on.
 * onPreExecute closes the selection UI, shows the clinic spinner and builds the clinic_id request
 * body. doInBackground posts it and reports whether the server's result equals the success string.
 * onPostExecute saves the choice to the doctor database and shared preferences whatever that
 * result, restarts at the patient list unless the host is LoginActivity, closes an open drawer and
 * tells the listener the selection is final. The context must be an Activity for the drawer
 * lookup.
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

class SaveSelectedClinic extends AsyncTask<Void, Void, Boolean> {

    private String param;
    private Context context;
    private Clinic clinic;
    private int userSsid;
    /**
     * alwaysUseSame is stored with the local selection; singleClinic decides the first spinner
     * argument in onPreExecute.
     */
    private boolean alwaysUseSame, singleClinic;
    private final ClinicSelectionListener mListener;

    SaveSelectedClinic(Context context, final ClinicSelectionListener mListener, Clinic clinic, int userSsid, boolean alwaysUseSame, boolean singleClinic) {
        this.context = context;
        this.clinic = clinic;
        this.userSsid = userSsid;
        this.alwaysUseSame = alwaysUseSame;
        this.mListener = mListener;
        this.singleClinic = singleClinic;
    }

    @Override
    protected void onPreExecute() {
        mListener.closeClinicSelection();
        // The first argument is false for a single clinic and true otherwise; onPostExecute passes
        // false again after saving, outside login.
        mListener.showClinicSpinner(!singleClinic, clinic);

        try {
            ParseUtils.log(context, "Saving selected clinic to server. clinic name: " + clinic.getName() + " id: " + clinic.getClinicId());
            JSONObject jsonObject = new JSONObject();
            jsonObject.accumulate(context.getString(R.string.clinic_id), clinic.getClinicId());
            param = jsonObject.toString();

        } catch (JSONException e) {
            // If building the body fails, param stays null and doInBackground still posts it.
            ParseUtils.log(context, e, getClass(), "Caught JSONException creating request data to save selected clinic. " + e.getMessage(), clinic.getClinicId(), "", ParseUtils.ActionType.none, SyncEntity.Type.OTHER);
        }
    }

    @Override
    protected Boolean doInBackground(Void... voids) {
        String path = WelleLorApplication.BASE_URL + context.getString(R.string.url_user_save_user_clinic);
        String reply = HttpRequest.post(context, path, param, null);

        // No reply, or a reply that cannot be parsed, leaves the result false.
        boolean isSuccess = false;
        if (reply != null) {
            try {
                JSONObject jsonReply = new JSONObject(reply);
                isSuccess = jsonReply.getJSONObject(context.getString(R.string.response)).getString(context.getString(R.string.result)).equals(context.getString(R.string.success));
            } catch (JSONException e) {
                ParseUtils.log(context, e, getClass(), "Caught JSONException creating request data to save selected clinic. " + e.getMessage(), clinic.getClinicId(), "", ParseUtils.ActionType.none, SyncEntity.Type.OTHER);
            }
        }
        return isSuccess;
    }

    @Override
    protected void onPostExecute(final Boolean success) {

        // The local save happens whatever the server result, so the device keeps the choice even
        // when the post failed.
        DoctorDatabaseHandler db = new DoctorDatabaseHandler(context);
        db.setSelectedClinic(userSsid, clinic.getClinicId(), alwaysUseSame);

        SharedPreferences preferences = context.getSharedPreferences(context.getString(R.string.shared_preferences), Context.MODE_PRIVATE);
        preferences.edit().putInt(context.getString(R.string.selected_clinic_id), clinic.getClinicId()).apply();

        // During login nothing is restarted here; elsewhere the app opens the patient list and
        // finishAffinity closes the activities of this task beneath it.
        if (!(context instanceof LoginActivity)) {   // only when not logging in
            mListener.showClinicSpinner(false, clinic);
            Intent intent = new Intent(context, PatientListActivity.class);
            context.startActivity(intent);
            if (context instanceof Activity) {
                ((Activity) context).finishAffinity();
            }
        }

        // The drawer is closed only if this layout has a DrawerLayout and its menu is open.
        final View drawer = ((Activity) context).findViewById(R.id.drawer_layout);
        if (drawer instanceof DrawerLayout) {
            View menuLayout = ((Activity) context).findViewById(R.id.menuLayout);
            final DrawerLayout drawerLayout = (DrawerLayout) drawer;
            if (drawerLayout.isDrawerOpen(menuLayout)) {
                drawerLayout.closeDrawers();
            }
        }
        // The listener is notified after all local state and navigation changes, on success and on
        // failure alike.
        mListener.finalizeClinicSelection();
        if (success) {
            ParseUtils.log(context, "Successfully saved selected clinic to server");
        } else {
            ParseUtils.log(context, "Failure saved selected clinic to server");
        }

    }
}
