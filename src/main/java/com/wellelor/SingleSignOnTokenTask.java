/*
 * Fetches a single sign-on token from the server on a background thread and, on success, saves the
 * token and its expiration date in the app's private shared preferences. doInBackground reports
 * success as a Boolean, which onPostExecute uses on the main thread. If
 * setChangeTempPassword(true) was called, it opens the user information screen in
 * temporary-password mode; otherwise, when the context is a UserInformationActivity, it asks that
 * screen's password fragment to reload. Failures are logged and yield false.
 */
package com.wellelor;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;

import com.drmolescope.R;

import org.json.JSONException;
import org.json.JSONObject;

class SingleSignOnTokenTask extends AsyncTask<Void, Void, Boolean> {
    /**
     * Set through setChangeTempPassword; it must be set before execute() because onPostExecute
     * reads it.
     */
    private boolean changeTempPassword;
    private Context context;

    SingleSignOnTokenTask(Context context) {
        this.context = context;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
    }

    @Override
    protected Boolean doInBackground(Void... voids) {
        boolean result = false;

        String urlString = WelleLorApplication.baseUrl + context.getString(R.string.url_request_token);

        JSONObject json = HttpRequest.getJson(context, urlString);

        AppLogger.logInfo(context, "Requesting single sign in token from server");

        if (json != null) {
            try {
                JSONObject responseJson = json.getJSONObject(context.getString(R.string.response));
                // Success is judged from the response object's message field, not a result field;
                // only an exact match with the success string counts.
                String result_msg = responseJson.getString(context.getString(R.string.message));
                result = result_msg.equals(context.getString(R.string.success));

                if (result) {
                    JSONObject dataJson = json.getJSONObject(context.getString(R.string.object));
                    String token = dataJson.getString(context.getString(R.string.token));
                    String expiry = dataJson.getString(context.getString(R.string.expiration_date));

                    SharedPreferences.Editor editor = context.getSharedPreferences(context.getString(R.string.shared_preferences), Context.MODE_PRIVATE).edit();
                    editor.putString(context.getString(R.string.key_single_sign_in_token), token);
                    editor.putString(context.getString(R.string.key_single_sign_in_token_expiration_date), expiry);
                    // apply() updates the in-memory preferences at once and writes to disk
                    // asynchronously.
                    editor.apply();
                }
            } catch (JSONException e) {
                AppLogger.logWarning(context, e, getClass(), "Caught JSONException while getting the single sign in token from the server.",
                        -1, "", AppLogger.ActionType.read, SyncedRecord.EntityType.OTHER);
            }
        } else {
            AppLogger.logWithDetails(context, "Failure getting sign on token.", AppLogger.ActionType.none, SyncedRecord.EntityType.OTHER,
                    -1, "", "failure", AppLogger.Severity.warning, "");
        }

        return result;
    }

    @Override
    protected void onPostExecute(Boolean result) {
        super.onPostExecute(result);

        // The branches are exclusive: a temporary-password change takes priority over reloading
        // the current screen.
        if(result && changeTempPassword) {
            Intent passwordUpdateIntent = new Intent(context, UserInformationActivity.class);
            passwordUpdateIntent.putExtra("change_temp_password", true);
            context.startActivity(passwordUpdateIntent);
        }
        else if(result && context instanceof UserInformationActivity) {
            UserInformationActivity uia = (UserInformationActivity) context;
            PasswordPolicyFragment ppf = (PasswordPolicyFragment) uia.getSupportFragmentManager().findFragmentByTag(context.getString(R.string.password));
            if(ppf != null)
                ppf.reloadIfReset();
        }
    }

    void setChangeTempPassword(boolean changeTempPassword) {
        this.changeTempPassword = changeTempPassword;
    }
}
