/*
 * Runs in the background to download the doctor's active TBP template, add the active pose number
 * into it, and save the result in TbpTemplateDatabaseHandler under doctor_ssid. The AsyncTask
 * hooks run in a fixed order. onPreExecute shows the progress view if one was given.
 * doInBackground does the HTTP GET, the JSON parsing and the database write. onPostExecute hides
 * the progress view, logs a warning on failure, and shows a toast only when the context is a
 * SettingsActivity.
 */
package com.wellelor;

import android.content.Context;
import android.os.AsyncTask;
import android.view.View;
import android.widget.Toast;

import com.drmolescope.R;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Fetches the doctor's active TBP template from the server and stores it locally under
 * doctor_ssid. Returns whether the server reported success and the template was stored.
 */
class GetTbpTemplatesTask extends AsyncTask<Void, Void, Boolean> {

    private Context context;
    private View progressView;
    private int doctor_ssid;

    GetTbpTemplatesTask(Context context, View progressView, int doctor_ssid) {
        this.context = context;
        this.progressView = progressView;
        this.doctor_ssid = doctor_ssid;
    }

    @Override
    protected void onPreExecute() {
        if (progressView != null) {
            HttpRequest.showProgress(progressView, true);
        }
    }

    @Override
    protected Boolean doInBackground(Void... params) {
        // Called on the worker thread, so it does only network and database work and touches no
        // views.
        ParseUtils.log(context, "Fetching tbp templates from server. context: " + context.getClass().getSimpleName());
        String url = WelleLorApplication.BASE_URL + context.getString(R.string.url_tbp_templates);
        JSONObject jsonObject = HttpRequest.get(context, url);
        boolean updateSuccessful = false;

        if (jsonObject != null) {
            try {
                String response = jsonObject.getString(context.getString(R.string.response));
                // This is a substring match, not equality, so any response text that contains the
                // success string counts as success.
                updateSuccessful = response.contains(context.getString(R.string.success));

                // This runs before the success check, so a missing object key throws even on
                // failure; the catch then turns that into false.
                JSONObject jResponse = jsonObject.getJSONObject(context.getString(R.string.object));
                if (updateSuccessful) {
                    // If the response has no pose value, it defaults to 0 rather than failing.
                    int tbp_active_pose = jResponse.optInt(context.getString(R.string.tbp_active_pose), 0);
                    JSONObject tbp_active_template_object = jResponse.getJSONObject(context.getString(R.string.tbp_active_template));
                    // The pose is written into the template object so that the stored JSON string
                    // holds both the template and its pose.
                    tbp_active_template_object.put(context.getString(R.string.tbp_active_pose), tbp_active_pose);

                    TbpTemplateDatabaseHandler db = new TbpTemplateDatabaseHandler(context);
                    db.addTbpTemplate(doctor_ssid, tbp_active_template_object.toString());
                    db.close();
                }

            } catch (JSONException e) {
                // This reset is needed because updateSuccessful may already be true when the
                // template object turns out to be missing after the success check.
                updateSuccessful = false;
                ParseUtils.log(context, e, getClass(), "JSON Exception while fetching the tbp template from the server.",
                        Integer.valueOf(-1), "", ParseUtils.ActionType.none, SyncEntity.Type.OTHER);
            }
        }
        return updateSuccessful;
    }


    @Override
    protected void onPostExecute(Boolean updateSuccessful) {
        HttpRequest.showProgress(progressView, false);
        if (!updateSuccessful) {
            ParseUtils.log(context, "Failure fetching body part settings. doctor_ssid: " + doctor_ssid, ParseUtils.ActionType.read, SyncEntity.Type.OTHER,
                    ParseUtils.Level.warning, "failure");
        }
        // The toast depends on the host type; other callers get only the log entry.
        if (updateSuccessful && context instanceof SettingsActivity) {
            Toast.makeText(context, context.getString(R.string.tbp_templates_updated_message), Toast.LENGTH_SHORT).show();
        } else if (!updateSuccessful && context instanceof SettingsActivity) {
            Toast.makeText(context, context.getString(R.string.tbp_templates_update_error_message), Toast.LENGTH_SHORT).show();
        }
    }
}
