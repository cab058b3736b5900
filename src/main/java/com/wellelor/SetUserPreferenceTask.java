/*
 * Saves one user preference on the server off the main thread: doInBackground builds a JSON body
 * from the type, preference name and value, posts it to the user-preferences URL, and reads the
 * reply's response object to decide success. JSON keys, the URL path and the success word all come
 * from string resources. The outcome is logged either way and returned as the task result.
 */
package com.wellelor;

import android.content.Context;
import android.os.AsyncTask;

import com.drmolescope.R;

import org.json.JSONException;
import org.json.JSONObject;

class SetUserPreferenceTask extends AsyncTask<Void, Void, Boolean> {
    /**
     * Supplies the string resources for keys and the URL path, and is passed to the HTTP and
     * logging calls.
     */
    private Context context;
    private String type;
    private String preferenceName;
    private String value;
    SetUserPreferenceTask(Context context, String type, String preferenceName, String value){
        this.context = context;
        this.type = type;
        this.preferenceName = preferenceName;
        this.value = value;
    }
    @Override
    protected void onPreExecute(){
        super.onPreExecute();
    }
    @Override
    protected Boolean doInBackground(Void... params) {
        //make json post after getting correct url
        String url = WelleLorApplication.BASE_URL + context.getString(R.string.url_user_preferences);
        // If building the JSON fails, the body stays empty and the post is still sent with it.
        String body = "";
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put(context.getString(R.string.type), type);
            jsonObject.put(context.getString(R.string.slug), preferenceName);
            jsonObject.put(context.getString(R.string.data), value);
            body = jsonObject.toString();
        } catch (JSONException e){
            ParseUtils.log(context, e, getClass(), "Caught JSONException while saving user preference. Exception is: " + e.getMessage(), -1, "", ParseUtils.ActionType.create, SyncEntity.Type.OTHER);
        }
        String response = HttpRequest.post(context, url, body, null);

        // Stays false when the response cannot be parsed, lacks the response object or result
        // field, or holds anything other than the success string.
        boolean result = false;
        try {
            JSONObject jsonResponse = new JSONObject(response);
            JSONObject status = jsonResponse.getJSONObject(context.getString(R.string.response));
            // An exact equals, so the server's result text must match the success resource case
            // for case.
            result = status.getString(context.getString(R.string.result)).equals(context.getString(R.string.success));
            if (result) {
                //update succeeded
                ParseUtils.log(context, "Saved user preference on server. key: " + this.preferenceName + ", val: " + value, ParseUtils.ActionType.update, SyncEntity.Type.OTHER, -1, "", "success", ParseUtils.Level.information, "");
            } else {
                //update failed
                ParseUtils.log(context, "Error saving user preference on server.", ParseUtils.ActionType.update, SyncEntity.Type.OTHER, -1, "", "failure", ParseUtils.Level.warning, response);
            }
        } catch (JSONException e){
            ParseUtils.log(context, e, getClass(), "Caught JSONException while reading user preference save result. Exception is: " + e.getMessage(), -1, "", ParseUtils.ActionType.create, SyncEntity.Type.OTHER);
        }

        return result;
    }
    @Override
    protected void onPostExecute(Boolean result){
        super.onPostExecute(result);
    }
}
