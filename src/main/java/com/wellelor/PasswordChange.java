package com.wellelor;

import android.app.Activity;
import android.graphics.Color;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import com.drmolescope.R;

import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

/*
 * Class: PasswordChange
 * Description: This class provides necessary functionality for changing the user password.
 */
public class PasswordChange {
    private Activity context;
    private EditText oldPassword;
    private EditText newPassword;
    private EditText confirmPassword;

    public PasswordChange(Activity context, EditText oldPassword, EditText newPassword, EditText confirmPassword) {
        this.context = context;
        this.oldPassword = oldPassword;
        this.newPassword = newPassword;
        this.confirmPassword = confirmPassword;
    }

    /*
     * Function name: checkInvalidPassword
     * Description: This function checks the fields and sees if the new password meets password criterias.
     * Parameters: None.
     * Return type: boolean     true if the submit has to be cancelled.
     */
    public boolean checkInvalidPassword() {
        // Only the old-password field may be null here; the new and confirm fields are read below
        // without a null check.
        EditText [] fields = {oldPassword, newPassword, confirmPassword};
        boolean cancelSubmit = false;
        View focusView = null;
        View.OnFocusChangeListener focusChangeListener = null;

        for (int i=0; i<fields.length; i++) {
            if (fields[i] != null) {
                if (TextUtils.isEmpty(fields[i].getText().toString())) {
                    String fieldEmptyError = this.context.getString(R.string.error_field_required);
                    fields[i].setError(String.format(fieldEmptyError, fields[i].getHint()));
                    // Focus goes to the first empty field in the order old, new, confirm.
                    if (focusView == null)
                        focusView = fields[i];
                    cancelSubmit = true;
                }
            }
        }

        // Check new password requirements
        String passToCheck = newPassword.getText().toString();

        // Every failed rule is appended with a trailing newline, so all failures show together in
        // one error on the new-password field.
        String result = "";

        // Does password meet the length criteria ?
        if (passToCheck.length() < this.context.getResources().getInteger(R.integer.min_length_password))
            result += String.format(this.context.getString(R.string.error_password_length) + "\n",
                    this.context.getResources().getInteger(R.integer.min_length_password));

        // Does password contain uppercase ?
        if (passToCheck.toLowerCase(Locale.US).equals(passToCheck))
            result += this.context.getString(R.string.error_password_uppercase) + "\n";

        // Does password contain lowercase ?
        if (passToCheck.toUpperCase(Locale.US).equals(passToCheck))
            result += this.context.getString(R.string.error_password_lowercase) + "\n";

        // Does password contain any digits ?
        Pattern p = Pattern.compile("([0-9])");
        // find() passes if at least one ASCII digit appears anywhere in the password.
        Matcher m = p.matcher(passToCheck);
        if (!m.find())
            result += this.context.getString(R.string.error_password_number) + "\n";

        if (!result.isEmpty()){
            newPassword.setError(result);
            // Focus order is empty fields first, then new password, then confirm.
            if (focusView == null) focusView = newPassword;
            cancelSubmit = true;
        } else {
            // If we're here, then password contain lowercase, uppercase and a digit.

            String confirm = confirmPassword.getText().toString();
            // The match is only checked once the strength rules pass, so new and confirm never
            // carry rule and mismatch errors from this block at the same time.
            if (!passToCheck.equals(confirm)) {
                confirmPassword.setError(this.context.getString(R.string.error_password_mismatch));
                // The same listener goes on both fields. The first time either field gains focus,
                // it clears both errors and removes itself from both.
                focusChangeListener = new View.OnFocusChangeListener() {
                    @Override
                    public void onFocusChange(View v, boolean hasFocus) {
                        // Clear errors and listeners once either field gains focus
                        if (v.hasFocus()) {
                            newPassword.setError(null);
                            confirmPassword.setError(null);
                            newPassword.setOnFocusChangeListener(null);
                            confirmPassword.setOnFocusChangeListener(null);
                        }
                    }
                };
                if (focusView == null) focusView = confirmPassword;
                cancelSubmit = true;
            }
        }

        // Move cursor to the fields with errors
        if (focusView != null)
            focusView.requestFocus();

        // Listeners are only kept when the passwords do not match
        newPassword.setOnFocusChangeListener(focusChangeListener);
        // This is set even when the listener is null, which removes a listener left by an earlier
        // failed attempt.
        confirmPassword.setOnFocusChangeListener(focusChangeListener);

        // true means the caller must not submit.
        return cancelSubmit;
    }

    /*
     * Function name: submit
     * Description: This function will run the AsyncTask if the entered passwords pass the checks.
     * Parameters: temp_pw     The password given to the user for first time login.
     * Return type: void
     */
    public void submit(String temp_pw) {
        // The server is contacted only when every local check passes.
        boolean cancel = checkInvalidPassword();

        if (!cancel) {
            HttpRequest.connectServer(context, new ChangePasswordTask(temp_pw));
        }
    }

    /**
     * onPreExecute builds the request body on the UI thread from the fields. doInBackground posts
     * it, and onPostExecute restores the UI or logs out.
     */
    public class ChangePasswordTask extends AsyncTask<Void, Void, Boolean> {
        private String url;
        private String json;
        private ProgressBar progressBar;
        private Button changePasswordButton;
        private String temp_pw;
        private boolean messageShown;

        ChangePasswordTask(String temp_pw) {
            this.temp_pw = temp_pw;
        }

        @Override
        protected void onPreExecute() {
            progressBar = (ProgressBar) context.findViewById(R.id.progressBarPasswordButton);
            changePasswordButton = (Button) context.findViewById(R.id.changePasswordButton);
            // The button stays unclickable for the whole request and is re-enabled only on
            // failure, so one request runs at a time.
            changePasswordButton.setClickable(false);
            changePasswordButton.setTextColor(ContextCompat.getColor(context, R.color.teal));
            HttpRequest.showProgress(progressBar, true);

            url = WelleLorApplication.BASE_URL + context.getString(R.string.url_password);
            try {
                // If building the body throws, json stays empty and that empty body is posted.
                json = "";
                JSONObject obj = new JSONObject();
                obj.accumulate(context.getString(R.string.user_id), PageChangeClickListener.Current.getUserId(context));
                obj.accumulate(context.getString(R.string.email), PageChangeClickListener.Current.getUser(context).getEmail());
                obj.accumulate(context.getString(R.string.password), newPassword.getText().toString());
                // A non-null temp_pw replaces whatever is typed in the old-password field.
                if ( temp_pw == null) // no temporary password, use the entered old password
                    obj.accumulate(context.getString(R.string.old_password), oldPassword.getText().toString());
                else obj.accumulate(context.getString(R.string.old_password), temp_pw);
                // The role is sent as ordinal + 1, so the first Role constant is sent as 1.
                // Reordering Role changes the value sent.
                obj.accumulate(context.getString(R.string.role), PageChangeClickListener.Current.getUser(context).getRole().ordinal() + 1);

                json = obj.toString();
            } catch (JSONException e) {
            }
        }

        @Override
        protected Boolean doInBackground(Void... voids) {
            boolean result = false;
            try {
                String response = HttpRequest.post(context, url, json, null);
                // A null response leaves result false, and onPostExecute then shows the connection
                // toast.
                if (response != null) {
                    JSONObject json = new JSONObject(response);
                    json = json.getJSONObject(context.getString(R.string.response));
                    result = json.getString(context.getString(R.string.result)).equals(context.getString(R.string.success));
                    final String message = json.getString(context.getString(R.string.message));

                    if (!result){
                        // setError touches a view, so it must run on the UI thread. The server
                        // message is shown on the old-password field.
                        context.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (oldPassword == null) {
                                    messageShown = true;
                                    Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
                                    return;
                                }
                                oldPassword.setError(message);
                                oldPassword.requestFocus();
                            }
                        });
                    }

                    // Log response
                    ParseUtils.log(context, message, ParseUtils.ActionType.update, SyncEntity.Type.OTHER, -1, "", response, ParseUtils.Level.information);
                }
            } catch (JSONException e) {
            }

            // A JSONException from a malformed response also yields false.
            return result;
        }

        @Override
        protected void onPostExecute(Boolean success) {
            if (success) {
                HttpRequest.logout(context);
            } else {
                // The runnable posted from doInBackground is queued on the main thread before this
                // runs. A server error is therefore already on the field or shown as a toast, and the
                // toast shows only when no server message was received.
                if (oldPassword != null ? oldPassword.getError() == null : !messageShown)
                    Toast.makeText(context, R.string.error_connection, Toast.LENGTH_SHORT).show();
                changePasswordButton.setClickable(true);
                changePasswordButton.setTextColor(Color.WHITE);
                HttpRequest.showProgress(progressBar, false);
            }
        }
    }
}
