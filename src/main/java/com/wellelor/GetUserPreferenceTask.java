/*
 * Asks the server for one user preference by name and, if the server reports success, saves it
 * locally in the default SharedPreferences. doInBackground builds a query URL, does the GET, and
 * stores the returned object string in the preferenceValue field. onPostExecute later reads that
 * field on the UI thread. Only the smart-snap popup preference is saved; any other name is fetched
 * but then dropped.
 */
package com.wellelor;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.preference.PreferenceManager;

import com.drmolescope.R;

import org.json.JSONException;
import org.json.JSONObject;

class GetUserPreferenceTask extends AsyncTask<Void, Void, Boolean> {
    private Context context;
    private String preferenceValue;
    private String preferenceName;

    GetUserPreferenceTask(Context context, String preferenceName) {
        this.context = context;
        this.preferenceName = preferenceName;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
    }

    @Override
    protected Boolean doInBackground(Void... params) {

        // The query sends preferenceName as one parameter and the user type as a second one; both
        // parameter keys come from string resources.
        String url = WelleLorApplication.BASE_URL + context.getString(R.string.url_user_preferences) + "?" + context.getString(R.string.slug) + "=" + preferenceName + "&" + context.getString(R.string.type) + "=" + context.getString(R.string.user);
        JSONObject jsonObject = HttpRequest.get(context, url);
        boolean response_result = false;

        if (jsonObject != null) {
            try {
                JSONObject jresponse = jsonObject.getJSONObject(context.getString(R.string.response));
                // Unlike a substring test, this needs an exact match between the result field and
                // the success text.
                response_result = jresponse.getString(context.getString(R.string.result)).equals(context.getString(R.string.success));
                // If this line throws after the result was read as success, response_result stays
                // true while preferenceValue stays null; the null check in onPostExecute covers
                // that case.
                preferenceValue = jsonObject.getString(context.getString(R.string.object));
            } catch (JSONException e) {
                ParseUtils.log(context, e, getClass(), "Caught JSONException while getting user preferences from server. Exception is: " + e.getMessage(),
                        Integer.valueOf(-1), "", ParseUtils.ActionType.read, SyncEntity.Type.OTHER, jsonObject.toString(), url);
            }
        }

        return response_result;
    }

    @Override
    protected void onPostExecute(Boolean response_result) {

        if (response_result && preferenceValue != null) {
            if (preferenceName.equals(context.getString(R.string.key_show_smart_snap_popup))) {
                SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
                // Every value except the exact text "false" is stored as true, so "true", "1" and
                // "" all save true.
                boolean dummyValueToBeStored = !preferenceValue.equals(String.valueOf(false));
                sp.edit().putBoolean(preferenceName, dummyValueToBeStored).apply();
                ParseUtils.log(context, "Saving boolean user preference. PreferenceName: " + preferenceName + ", preferenceValue: " + preferenceValue);
            }
        }
    }
}
