/*
 * Asks the server to send a password reset email to one address and tells the user when that
 * worked. doInBackground posts a JSON body holding the address and counts the call as successful
 * only if the reply's response result equals the success string. onPostExecute then shows a toast
 * on success and logs either outcome.
 */
package com.wellelor;

import android.content.Context;
import android.os.AsyncTask;
import android.widget.Toast;

import com.drmolescope.R;

import org.json.JSONException;
import org.json.JSONObject;

class SendPasswordResetEmailTask extends AsyncTask<Void, Void, Boolean> {
    private Context context;
    private String user_email;

    public SendPasswordResetEmailTask(Context context, String email) {
        this.context = context;
        this.user_email = email;
    }

    @Override
    protected Boolean doInBackground(Void... params) {
        boolean isSuccess = false;
        String path = WelleLorApplication.BASE_URL + context.getString(R.string.url_send_password_reset_email);
        JSONObject jsonObject = new JSONObject();

        try {
            jsonObject.put(context.getString(R.string.user_email), this.user_email);
            String emailString = jsonObject.toString();

            String reply = HttpRequest.post(context, path, emailString, null);
            // No reply, a reply without the expected members, or any other result all leave
            // isSuccess false.
            if (reply != null) {
                JSONObject replyJson = new JSONObject(reply);
                JSONObject responseObject = replyJson.getJSONObject(context.getString(R.string.response));
                isSuccess = responseObject.getString(context.getString(R.string.result)).equals(context.getString(R.string.success));
            }
        } catch (JSONException e) {
            ParseUtils.log(context, e, getClass(), "Caught JSONException while sending the password reset email. exception is: " + e.getMessage(), -1, "", ParseUtils.ActionType.connect, SyncEntity.Type.OTHER);
        }
        return isSuccess;
    }

    @Override
    protected void onPostExecute(final Boolean success) {
        super.onPostExecute(success);

        // On failure the user sees nothing; only the log records it.
        if (success) {
            Toast.makeText(context, context.getString(R.string.password_reset_email_sent_successfully), Toast.LENGTH_SHORT).show();
            ParseUtils.log(context, "Success sending password reset to user with email: " + this.user_email);
        } else {
            ParseUtils.log(context, "Failure sending password reset to user with email: " + this.user_email);
        }
    }
}
