/*
 * Refreshes a template from the server. startFetch shows a progress indicator on the view and runs
 * fetchTemplates through ThemeHelper.runInBackground, since the JSON request blocks. On a success
 * response, the active template, with the active pose number merged in, is saved in
 * TemplateDatabase under templateId. When the context is an Activity, the outcome is posted to its
 * UI thread, which hides the progress indicator and, in SettingsActivity only, shows a success or
 * error toast.
 */
package com.wellelor;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.widget.Toast;

import com.drmolescope.R;

import org.json.JSONObject;

public class TbpTemplateFetcher
{
    private final Context context;
    private final View view;
    private final int templateId;

    public TbpTemplateFetcher(Context context, View view, int templateId)
    {
        this.context = context;
        this.view = view;
        this.templateId = templateId;
    }

    private void notifyResult(boolean success) {
        showResultToast(success);
    }

    /**
     * Both toast branches require SettingsActivity, so other activities get the progress hidden
     * but no toast.
     */
    private void showResultToast(boolean success)
    {
        HttpRequest.setProgressVisible(view, false);

        if (success && context instanceof SettingsActivity)
        {
            Toast.makeText(context, context.getString(R.string.tbp_templates_updated_message), Toast.LENGTH_SHORT).show();
        }
        else if (!success && context instanceof SettingsActivity)
        {
            Toast.makeText(context, context.getString(R.string.tbp_templates_update_error_message), Toast.LENGTH_SHORT).show();
        }
    }

    protected void fetchTemplates()
    {
        com.wellelor.AppLogger.logInfo(context, "Fetching tbp templates from server. context: " + context.getClass().getSimpleName());

        boolean success = false;

        String templatesUrl = WelleLorApplication.baseUrl + context.getString(R.string.url_tbp_templates);
        JSONObject jsonResult = HttpRequest.getJson(context, templatesUrl);

        if (jsonResult != null)
        {
            try {
                String responseString = jsonResult.getString(context.getString(R.string.response));
                // Success means the response field contains the success string. The object field
                // is read before that check, so a success response without it throws, is logged
                // and counts as a failure.
                success = responseString.contains(context.getString(R.string.success));

                JSONObject object = jsonResult.getJSONObject(context.getString(R.string.object));

                if (success) {
                    // The pose defaults to 0 when absent and is written into the template JSON, so
                    // the stored string carries it.
                    int activePoseTemplate = object.optInt(context.getString(R.string.tbp_active_pose), 0);

                    JSONObject result = object.getJSONObject(context.getString(R.string.tbp_active_template));

                    result.put(context.getString(R.string.tbp_active_pose), activePoseTemplate);

                    TemplateDatabase db = new TemplateDatabase(context);
                    db.saveTemplate(templateId, result.toString());
                    db.close();
                }
            }
            catch (Exception e)
            {
                success = false;
                String exceptionMessage = e.getMessage();
                com.wellelor.AppLogger.logWarning(context, e, getClass(), "Exception while fetching the tbp template from the server:" + exceptionMessage,
                        -1, "", AppLogger.ActionType.none, SyncedRecord.EntityType.OTHER);
            }
        }

        boolean finalSuccess = success;
        // finalSuccess exists because the lambda needs an effectively final copy; with a
        // non-Activity context no result is posted at all.
        if (context instanceof Activity) {
            ((Activity)context).runOnUiThread(() -> notifyResult(finalSuccess));
        }
    }

    protected void startFetch()
    {
        HttpRequest.setProgressVisible(view, true);

        ThemeHelper.runInBackground(context, () -> fetchTemplates());
    }
}
