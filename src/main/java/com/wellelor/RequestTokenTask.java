/*
 * Fetches a single sign-in token and its expiration date from the server on a background thread,
 * saves both to the app's private shared preferences, then picks a follow-up step on the UI
 * thread. doInBackground builds the URL from the base URL plus a string resource and parses the
 * JSON reply. onPostExecute either starts a PDF stream request, opens the user information screen
 * to change a temporary password, or tells the password policy fragment that the token was
 * updated. Call setHasTempPw before execute so onPostExecute sees the flag.
 */
package com.wellelor;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;

import com.drmolescope.R;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Asynchronously requests an expiring token from the server to allow single sign in.
 */
class RequestTokenTask extends AsyncTask<Void, Void, Boolean> {
    private Context context;
    /**
     * Defaults to false, and is read only when the context is not a PreviousDiagnosesActivity.
     */
    private boolean hasTempPw;
    /**
     * These three stay 0 unless the four-argument constructor is used, and they are forwarded only
     * on the PDF path.
     */
    private int diagnosis_ssid;
    private int pdfViewID;
    private int pdfProgressViewId;

    RequestTokenTask(Context context) {
        this.context = context;
    }

    RequestTokenTask(Context context, int diagnosis_ssid, int pdfViewID, int pdfProgressViewId) {
        this.context = context;
        this.diagnosis_ssid = diagnosis_ssid;
        this.pdfViewID = pdfViewID;
        this.pdfProgressViewId = pdfProgressViewId;
    }

    void setHasTempPw(boolean hasTempPw) {
        this.hasTempPw = hasTempPw;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
    }


    @Override
    protected Boolean doInBackground(Void... params) {
        String page = context.getString(R.string.url_request_token);
        String url = WelleLorApplication.BASE_URL + page;

        JSONObject result = HttpRequest.get(context, url);
        ParseUtils.log(context, "Requesting single sign in token from server");

        // Stays false when there is no reply or the message is not the success string, so the
        // follow-up branches are skipped.
        boolean success = false;
        if (result != null) {
            try {
                JSONObject response = result.getJSONObject(context.getString(R.string.response));
                String msg = response.getString(context.getString(R.string.message));
                success = msg.equals(context.getString(R.string.success));
                if (success) {
                    JSONObject object = result.getJSONObject(context.getString(R.string.object));
                    String tokenTag = context.getString(R.string.token);
                    String token = object.getString(tokenTag);
                    String expirationTag = context.getString(R.string.expiration_date);
                    String expiration_date = object.getString(expirationTag);

                    SharedPreferences sharedPreferences = context.getSharedPreferences
                            (context.getString(R.string.shared_preferences), Context.MODE_PRIVATE);
                    SharedPreferences.Editor editor = sharedPreferences.edit();
                    editor.putString(context.getString(R.string.key_single_sign_in_token), token);
                    editor.putString(context.getString(R.string.key_single_sign_in_token_expiration_date), expiration_date);

                    // apply writes to disk asynchronously, but the new values can be read from
                    // this preferences object straight away.
                    editor.apply();
                }

            } catch (JSONException e) {
                ParseUtils.log(context, e, getClass(), "Caught JSONException while getting the single " +
                        "sign in token from the server.", -1, "", ParseUtils.ActionType.read, SyncEntity.Type.OTHER);
            }
        } else {
            ParseUtils.log(context, "Failure getting sign on token.", ParseUtils.ActionType.none, SyncEntity.Type.OTHER,
                    -1, "", "failure", ParseUtils.Level.warning, "");
        }

        return success;
    }

    @Override
    protected void onPostExecute(Boolean success) {
        super.onPostExecute(success);

        // Branch order matters: a PreviousDiagnosesActivity context always goes to the PDF
        // request, even if hasTempPw is true.
        if (success && (context instanceof PreviousDiagnosesActivity)) {
            // now, send request to retrieve PDF stream
            new RetrievePDFStream(context, diagnosis_ssid, pdfViewID, pdfProgressViewId).execute();
        } else if (success && hasTempPw) {
            Intent intent = new Intent(context, UserInformationActivity.class);
            // Tells the opened activity through this extra that the temporary password must be
            // changed.
            intent.putExtra("change_temp_password", true);
            context.startActivity(intent);
        } else if (success) {
            // Without a temporary password, only a UserInformationActivity reacts, and only if its
            // fragment tagged with the password string exists.
            if (context instanceof UserInformationActivity) {
                PasswordPolicyFragment fragment = (PasswordPolicyFragment) ((UserInformationActivity) context)
                        .getSupportFragmentManager().findFragmentByTag(context.getString(R.string.password));
                if (fragment != null) {
                    fragment.tokenUpdated();
                }
            }
        }
    }
}
