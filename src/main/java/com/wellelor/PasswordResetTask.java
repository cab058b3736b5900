/*
 * Sends a password reset request for one email address off the main thread and reports the
 * outcome. doInBackground posts a JSON body to the reset endpoint and reads the reply's result,
 * then onPostExecute shows a toast on success and logs either outcome.
 */
package com.wellelor;

import android.content.Context;
import android.os.AsyncTask;
import android.widget.Toast;

import com.drmolescope.R;

import org.json.JSONException;
import org.json.JSONObject;

class PasswordResetTask extends AsyncTask<Void, Void, Boolean> {

    private Context context;
    private String email;

    public PasswordResetTask(Context context, String email) {
        this.context = context;
        this.email = email;
    }
    @Override
    protected Boolean doInBackground(Void...voids) {
    String getPassUrl = WelleLorApplication.baseUrl +
            context.getString(R.string.url_send_password_reset_email);
    JSONObject object = new JSONObject();
    try {
            // The body carries only the email, under the key named by the user_email string
            // resource.
            object.put(context.getString(R.string.user_email), email);
            String response = HttpRequest.postRequest(context, getPassUrl, object.toString(), null);
            // No reply (offline or no connection) counts as a failure.
            if (response == null) return false;
            // Success needs a nested response object whose result string equals the success
            // string. A missing key or an unparsable reply throws JSONException, which is logged
            // below and ends as false.
            JSONObject resp = new JSONObject(response)
                    .getJSONObject(context.getString(R.string.response));
            return resp.getString(context.getString(R.string.result))
                    .equals(context.getString(R.string.success));
    } catch (JSONException e) {
    AppLogger.logWarning(context, e, getClass(), "Caught JSONException while sending the password reset email. exception is: " + e.getMessage(),
                -1, "", AppLogger.ActionType.connect, SyncedRecord.EntityType.OTHER);
    }
    return false;
    }

    @Override
    protected void onPostExecute(Boolean success) {
        super.onPostExecute(success);
        // Every path of doInBackground that completes returns true or false, so this unboxing
        // never meets null; a failure shows no toast and is only logged.
        if (success) {
            Toast.makeText(context, context.getString(R.string.password_reset_email_sent_successfully), Toast.LENGTH_SHORT).show();
            AppLogger.logInfo(context, "Success sending password reset to user with email: " + email);
        } else {
            AppLogger.logInfo(context, "Failure sending password reset to user with email: " + email);
        }
    }
}
