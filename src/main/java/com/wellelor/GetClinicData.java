/*
 * Downloads the logged-in user's clinic list and mirrors it into the local clinic database. Each
 * returned clinic is stored with addClinic, and clinics stored for this user that the server no
 * longer returns are then removed. The database handler is opened only after the response's result
 * field is read, and it is closed in a finally block. Once the background work ends, onPostExecute
 * asks the listener to check the selected clinic and broadcasts a sync intent, whatever the result
 * was.
 */
package com.wellelor;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;

import androidx.fragment.app.FragmentActivity;

import com.drmolescope.R;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** AsyncTask to download clinic data from the web server. */
class GetClinicData extends AsyncTask<Void, Void, Boolean> {

    private Context context;
    private int userSsid;
    private final ClinicSelectionListener mListener;

    /** Constructor of GetClinicData.
     *
     * @param context App's current context to perform an HTTP request task
     * @param userSsid SSID of current logged-in user
     * @param mListener listener to check the selected clinic from ClinicSelectionFragment
     */
    GetClinicData(Context context, int userSsid, ClinicSelectionListener mListener) {
        this.context = context;
        this.userSsid = userSsid;
        this.mListener = mListener;
    }

    @Override
    protected Boolean doInBackground(Void... voids) {
        String url = WelleLorApplication.BASE_URL + context.getString(R.string.url_user_clinic_list);
        JSONObject jsonObject = HttpRequest.get(context, url); // Get the clinic list using the server's API
        boolean result = false;
        ClinicDatabaseHandler clinicDB = null;

        // If the response is null, the first getJSONObject throws a NullPointerException, which
        // the catch below logs. The task then returns false.
        try {
            JSONObject response = jsonObject.getJSONObject(context.getString(R.string.response));
            // The result comes from the server's result field before any clinic is parsed. A later
            // parse error therefore still returns this value.
            result = response.getString(context.getString(R.string.result))
                    .equals(context.getString(R.string.success));

            ParseUtils.log(context, "GetClinicData got result from server.", jsonObject.toString(), url,
                    ParseUtils.ActionType.read, SyncEntity.Type.OTHER, ParseUtils.Level.information, "success", false);

            clinicDB = new ClinicDatabaseHandler(context);
            JSONArray clinicArray = jsonObject.getJSONObject(context.getString(R.string.object))
                    .getJSONArray(context.getString(R.string.clinics));

            // The server's ids are gathered in a separate first pass, so the removal step can
            // compare them against the database.
            Set<Integer> clinicIds = new HashSet<>();

            for (int i = 0; i < clinicArray.length(); i++) {
                JSONObject clinicObj = clinicArray.getJSONObject(i);
                clinicIds.add(clinicObj.getInt(context.getString(R.string.id)));
            }

            for (int i = 0; i < clinicArray.length(); i++) {
                JSONObject clinicObj = clinicArray.getJSONObject(i);
                Clinic clinic = new Clinic();

                clinic.setUser_ssid(userSsid);
                clinic.setClinicId(clinicObj.getInt(context.getString(R.string.id)));
                clinic.setName(clinicObj.getString(context.getString(R.string.name)));
                clinic.setLogoUrl(clinicObj.optString(context.getString(R.string.logo), ""));
                // is_joined is read with getBoolean, so a clinic without that key throws and ends
                // the loop early.
                clinic.setIs_joined(clinicObj.getBoolean(context.getString(R.string.is_joined)));
                clinic.setJoinDate(clinicObj.optString(context.getString(R.string.joined_date)));
                clinic.setLastLogin(clinicObj.optString(context.getString(R.string.last_login), ""));

                // A thumbnail is requested only for a non-empty logo URL, and only when the
                // context can act as a FragmentActivity.
                if ((!clinic.getLogoUrl().isEmpty()) && context instanceof FragmentActivity)
                    clinicDB.setLogoThumbnail((FragmentActivity) context, clinic);

                clinicDB.addClinic(clinic, userSsid);
            }

            // The read back includes the clinics just added, so after removeAll only stale ids
            // remain.
            ArrayList<Clinic> clinicList = clinicDB.getClinicList(userSsid);
            Set<Integer> clinicIdInDatabase = new HashSet<>();

            for (int i = 0; i < clinicList.size(); i++) {
                clinicIdInDatabase.add(clinicList.get(i).getClinicId());
            }

            // Remove clinics that are no longer returned by the server
            clinicIdInDatabase.removeAll(clinicIds);

            // For example, database ids {1, 2, 5} and server ids {1, 2} leave {5}, and only clinic
            // 5 is removed.
            for (int id : clinicIdInDatabase) {
                clinicDB.removeClinic(id);
            }

        } catch (JSONException | NullPointerException e) {
            ParseUtils.log(context, e, getClass(), "Caught exception at getClinic data. " +
                            "Exception is: " + e.getMessage(), -1, "", ParseUtils.ActionType.read,
                    SyncEntity.Type.OTHER);
        } finally {
            // clinicDB stays null when the failure happens before it is created, so the close is
            // skipped in that case.
            if (clinicDB != null)
                clinicDB.close();
        }

        return result;
    }

    @Override
    protected void onPostExecute(Boolean result) {
        // This step runs even when the download failed, so the listener sees whatever the database
        // already held.
        if (mListener != null)
            mListener.checkSelectedClinic(userSsid);
        context.sendBroadcast(new Intent("com.wellelor.ACTION_SYNC"));
    }

    /** Helper method to get the lowest index of a clinic that has a logo, or -1 if none has. */
    private int getLastThumbnailIndex(JSONArray clinicArray) {
        int lastThumbnail = -1;

        // Scanning from the end and overwriting on each hit leaves the lowest index. For example,
        // logos at 1 and 3 set 3 first, then 1, so the method returns 1.
        for (int i = clinicArray.length() - 1; i >= 0; i--) {
            try {
                String imgUrl = clinicArray.getJSONObject(i).optString(context.getString(R.string.logo), "");

                if (!imgUrl.isEmpty()) {
                    lastThumbnail = i;
                }
            } catch (JSONException e) {
                ParseUtils.log(context, e, getClass(), "Caught exception at getLastThumbnailIndex data. " +
                                "Exception is: "+ e.getMessage(),
                        -1, "", ParseUtils.ActionType.read, SyncEntity.Type.OTHER);
            }
        }
        return lastThumbnail;
    }
}
