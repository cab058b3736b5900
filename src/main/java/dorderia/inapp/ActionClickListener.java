/*
 * Handles a tap on an in-app message action. Unless the action is "close", it opens the action URL
 * in any activity that can view it, marks the action taken on the message and tracks it through
 * Prefs. After that, or after any failure, it dismisses the hosting dialog.
 */
package dorderia.inapp;

import android.content.Intent;
import android.net.Uri;
import android.util.Log;
import android.view.View;

import com.dorderia.manager.Prefs;

import com.dorderia.inapp.models.InAppMessage;

public class ActionClickListener implements View.OnClickListener {

    /**
     * Not final because onClick rewrites it once with an http prefix, so a second click sees the
     * already-prefixed value.
     */
    public String actionUrl;
    public final InAppDialogFragment dialog;
    public final InAppMessage message;

    public ActionClickListener(String actionUrl, InAppMessage message, InAppDialogFragment dialog) {
        this.actionUrl = actionUrl;
        this.dialog = dialog;
        this.message = message;
    }

    @Override
    public void onClick(View v) {
        // Both getActivity and the final dismissal need the dialog, so with a null dialog or URL
        // the click is dropped and nothing is dismissed.
        if(actionUrl == null || dialog == null) {
            Log.e("MKTO", "Failed to perform Action because of null Value");
            return;
        }
        try {
            // The comparison ignores case, so "Close" or "CLOSE" only dismisses the dialog, with
            // no tracking.
            if(!actionUrl.equalsIgnoreCase("close")) {
                // Links without a scheme are opened as http
                if (!actionUrl.contains("://")) {
                    actionUrl = "http://" + actionUrl;
                }

                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(actionUrl));
                intent.setData(Uri.parse(actionUrl));
                // Starting only when resolveActivity finds a handler avoids
                // ActivityNotFoundException. The action is still marked and tracked when nothing
                // can open the URL.
                if (intent.resolveActivity(dialog.getActivity().getPackageManager()) != null) {
                    dialog.getActivity().startActivity(intent);
                }
                message.markActionTaken();
                Prefs.getInstance(null).trackAction(message.campaignId);
            }
        }
        catch (Exception e) {
            Log.e("MKTO", "Failed to perform action received from In-App Message.");
        } finally {
            // Runs after the close case, after a successful open, or after any exception. The
            // state-loss variant allows dismissal even once the activity has saved its state.
            dialog.dismissAllowingStateLoss();
        }
    }
}
