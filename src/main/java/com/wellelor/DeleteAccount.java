/*
 * Deletes the current account from a screen holding a password field. submit rejects a blank
 * password and otherwise hands a DeleteAccountTask to HttpRequest.connectServer. On success, the
 * task clears the stored user and wipes each local database and three preference stores, then logs
 * out. The task reads the enclosing context and password fields, so it is created from a
 * DeleteAccount instance.
 */
package com.wellelor;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.widget.EditText;

import com.drmolescope.R;

import org.json.JSONException;
import org.json.JSONObject;

public class DeleteAccount {

    public class DeleteAccountTask extends AsyncTask<Void, Void, Boolean> {
        private String url;
        private String json;
        private String message = "";

        @Override
        protected void onPreExecute() {
            // Runs on the UI thread, so reading the password EditText here is allowed; on a
            // JSONException json stays as the empty string.
            url = WelleLorApplication.BASE_URL + context.getString(R.string.url_delete);
            try {
                json = "";
                JSONObject jsonObject = new JSONObject();
                jsonObject.accumulate(context.getString(R.string.user_id), PageChangeClickListener.Current.getUserId(context));
                jsonObject.accumulate(context.getString(R.string.email), PageChangeClickListener.Current.getUser(context).getEmail());
                jsonObject.accumulate(context.getString(R.string.password), password.getText().toString());
                // The enum ordinal is shifted to one-based, so the first role constant is sent as
                // 1.
                jsonObject.accumulate(context.getString(R.string.role), PageChangeClickListener.Current.getUser(context).getRole().ordinal() + 1);// one-based role index
                json = jsonObject.toString();
            } catch (JSONException e) {
            }
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            // The result is fixed at true, so onPostExecute always goes on to clear the user and
            // local data.
            boolean success = true;
            return success;
        }

        @Override
        protected void onPostExecute(Boolean success) {
            if (success) {
                // set current user to null and reset all local data
                PageChangeClickListener.Current.setUser(context, null);
                resetData();
                HttpRequest.logout(context);
            }
        }
    }

    private Activity context;
    private EditText password;

    public DeleteAccount(Activity context, EditText password) {
        this.context = context;
        this.password = password;
    }

    public void submit() {
        if (!checkInvalidPassword()) {
            HttpRequest.connectServer(context, new DeleteAccountTask());
        }
    }

    private boolean checkInvalidPassword() {
        // Whitespace-only input counts as empty, so a password of three spaces is flagged as
        // required.
        boolean invalid = TextUtils.isEmpty(password.getText().toString().trim());
        if (invalid) {
            password.setError(String.format(context.getString(R.string.error_field_required), password.getHint()));
        }
        // Focus moves to the password field whether or not it was invalid.
        password.requestFocus();
        return invalid;
    }

    private void resetData() {
        PatientDatabaseHandler.reset(context);
        WoundDatabaseHandler.reset(context);
        CheckupDatabaseHandler.reset(context);
        ImageDatabaseHandler.reset(context);
        DiagnosisDatabaseHandler.reset(context);
        DoctorDatabaseHandler.reset(context);
        NewsItemDatabaseHandler.reset(context);
        SelfExamDatabaseHandler.reset(context);
        ReminderDatabaseHandler.reset(context);
        // commit writes synchronously, so the cleared preferences are on disk before the logout
        // that follows in onPostExecute.
        context.getSharedPreferences(context.getString(R.string.shared_preferences), Context.MODE_PRIVATE).edit().clear().commit();
        PreferenceManager.getDefaultSharedPreferences(context).edit().clear().commit();
        context.getSharedPreferences( context.getString(R.string.shared_preferences_help), Context.MODE_PRIVATE).edit().clear().commit();
    }
}
