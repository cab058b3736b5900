/*
 * Fetches one user preference from the server in the background and, for the smart-snap popup key
 * only, stores it as a boolean in the default SharedPreferences. doInBackground builds a query
 * with slug set to the key and type set to user, and sets prefValue from the JSON response.
 * onPostExecute runs on the main thread and writes only when the request succeeded and a value
 * arrived. Create it with a context and key, then execute it once.
 */
package com.wellelor;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;

import androidx.preference.PreferenceManager;

import com.drmolescope.R;

import org.json.JSONException;
import org.json.JSONObject;

class UserPreferencesTask extends AsyncTask<Void, Void, Boolean> {

    private Context context;
    private String preferenceKey;
    private String prefValue;

    UserPreferencesTask(Context context, String preferenceKey) {
        this.context = context;
        this.preferenceKey = preferenceKey;
    }

    @Override
    protected Boolean doInBackground(Void... voids) {
        boolean success = false;

        // The URL has the form base + path + "?slug=<key>&type=user", with the parameter names and
        // values taken from string resources.
        String urlString = WelleLorApplication.baseUrl + context.getString(R.string.url_user_preferences) + "?"
                + context.getString(R.string.slug) + "=" + preferenceKey + "&"
                + context.getString(R.string.type) + "=" + context.getString(R.string.user);
        JSONObject json = HttpRequest.getJson(context, urlString);
        if (json != null) {
            try {
                String response = json.getJSONObject(context.getString(R.string.response)).getString(context.getString(R.string.result));
                // success is set before the object is read, so a reply with a success result but
                // no object field leaves prefValue null, and onPostExecute ignores it.
                success = response.equals(context.getString(R.string.success));
                prefValue = json.getString(context.getString(R.string.object));
            } catch (JSONException ex) {
                String message = "Caught JSONException while getting user preferences from server. Exception is: " + ex.getMessage();
                // A malformed reply is logged together with the raw JSON and the URL; success
                // stays as far as it was set.
                AppLogger.logFailure(context,ex, getClass(),message, -1,"", AppLogger.ActionType.read, SyncedRecord.EntityType.OTHER, json.toString(),urlString);
            }
        }
        return success;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
    }

    @Override
    protected void onPostExecute(Boolean result) {
        // Both a false result and a missing value skip any write.
        if (!result || prefValue == null) {
            return;
        }
        // Keys other than the smart-snap popup key are fetched but never stored.
        if (preferenceKey.equals(context.getString(R.string.key_show_smart_snap_popup))) {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
            // Only the exact string "false" disables the preference; any other value, such as "0"
            // or "", stores true.
            boolean enabled = !prefValue.equals(String.valueOf(false));
            prefs.edit().putBoolean(preferenceKey, enabled).apply();
            AppLogger.logInfo(context, "Saving boolean user preference. PreferenceName: " + preferenceKey + ", preferenceValue: " + prefValue);
        }
    }
}
