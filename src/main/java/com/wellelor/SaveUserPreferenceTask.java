/*
 * Sends one user preference (type, slug, data) to the server as a JSON POST body in
 * doInBackground. It returns true only when the reply's response.result equals the success string
 * resource, and it logs either outcome.
 */
package com.wellelor;

import android.content.Context;
import android.os.AsyncTask;

import com.drmolescope.R;

import org.json.JSONException;
import org.json.JSONObject;

class SaveUserPreferenceTask extends AsyncTask<Void, Void, Boolean> {
    private Context context;
    private String type;
    private String slug;
    private String data;

    SaveUserPreferenceTask(Context context, String type, String slug, String data) {
        this.context = context;
        this.type = type;
        this.slug = slug;
        this.data = data;
    }

    @Override
    protected Boolean doInBackground(Void... voids) {
        // The JSON keys and the endpoint path all come from string resources.
        String url = WelleLorApplication.baseUrl + context.getString(R.string.url_user_preferences);
        JSONObject params;
        String body = "";
        try {
            params = new JSONObject();
            params.put(context.getString(R.string.type), type);
            params.put(context.getString(R.string.slug), slug);
            params.put(context.getString(R.string.data), data);
            body = params.toString();
        } catch (JSONException e) {
            AppLogger.logWarning(context, e, getClass(), "Caught JSONException while saving user preference." +
                        " Exception is: " + e.getMessage(), -1, "", AppLogger.ActionType.create, SyncedRecord.EntityType.OTHER);
        }
        String result = HttpRequest.postRequest(context, url, body, null);
        boolean success = false;
        try {
            // The reply must look like {response: {result: ...}}. A missing key or non-JSON text
            // throws JSONException, which is logged, and success stays false.
            JSONObject response = new JSONObject(result).getJSONObject(context.getString(R.string.response));
            success = response.getString(context.getString(R.string.result)).equals(context.getString(R.string.success));
            if (success) {
                AppLogger.logWithDetails(context, "Saved user preference on server. key: " + slug + ", val: " + data,
                            AppLogger.ActionType.update, SyncedRecord.EntityType.OTHER, -1, "", "success", AppLogger.Severity.information, "");
            }
            else {
                AppLogger.logWithDetails(context, "Error saving user preference on server.",
                            AppLogger.ActionType.update, SyncedRecord.EntityType.OTHER, -1, "", "failure", AppLogger.Severity.warning, result);
            }
        } catch (JSONException e) {
            AppLogger.logWarning(context, e, getClass(), "Caught JSONException while reading user preference save result." +
                        " Exception is: " + e.getMessage(), -1, "", AppLogger.ActionType.create, SyncedRecord.EntityType.OTHER);
        }
        return success;
    }

    @Override
    protected void onPostExecute(Boolean success) {
        super.onPostExecute(success);
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
    }
}
