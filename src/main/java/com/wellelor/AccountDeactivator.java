/*
 * Lets a signed-in user close their account after typing a confirmation word, then asks the server
 * to deactivate it and logs the user out. showCloseAccountDialog builds the dialog, and its show
 * listener wires the confirm button, which stays disabled until the typed text matches
 * R.string.close_account ignoring case. Confirming dismisses the dialog, and startDeactivation
 * shows progress, blocks input and runs requestDeactivation on a new thread. A success result
 * schedules a delayed logout on the main looper; any other outcome goes back to the UI thread to
 * unblock input and show an error dialog.
 */
package com.wellelor;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;

import com.drmolescope.R;

import org.json.JSONObject;

public class AccountDeactivator {


    /**
     * Does nothing without an activity. Once started, progress and blocked input stay on until the
     * request either logs out or reaches onDeactivationFailed.
     */
    private static void startDeactivation(Activity activity) {
        if (activity == null) {
            return;
        }

        View progressView = activity.findViewById(R.id.progressBar);
        HttpRequest.showProgress(progressView, true, activity.getString(R.string.processing));
        if (activity instanceof BaseActivity) {
            ((BaseActivity) activity).setInputBlocked(true);
        }

        String deactivateUrl = WelleLorApplication.baseUrl + activity.getString(R.string.url_deactivate);
        // The token passed along is empty and is used only in the log entries written on failure.
        String authToken = "";
        try {
            // The network call has to leave the UI thread. This catch covers only a failure to
            // start the thread; requestDeactivation logs errors inside the request itself.
            new Thread(() -> requestDeactivation(activity, deactivateUrl, authToken, progressView)).start();
        } catch (Exception e) {
            AppLogger.logException(activity, e, AccountDeactivator.class,
                    "Exception in deactivate account",
                    "",
                    AppLogger.ActionType.delete, "", deactivateUrl);
        }
    }

    public static void showCloseAccountDialog(Activity activity) {
        // Only a BaseActivity can style the dialog title, so other activities get no dialog at
        // all.
        if (!(activity instanceof BaseActivity)) {
            return;
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(activity, R.style.AlertDialogStyle);

        String title = activity.getString(R.string.close_account_title);
        ((BaseActivity) activity).applyDialogTitle(builder, title);

        View inflatedView = LayoutInflater.from(activity).inflate(R.layout.fragment_dermtech_account_close, null);
        EditText editCloseAccount = inflatedView.findViewById(R.id.text_close_account);

        // The null listener here is replaced in setupCloseButton, so tapping confirm does not
        // close the dialog automatically and a wrong entry leaves it open.
        builder.setPositiveButton(R.string.confirm, null);

        builder.setNegativeButton(android.R.string.cancel, (dialog, which) -> dismissDialog(dialog, which));
        // Back or an outside tap cannot close the dialog; only Cancel or a valid confirm can.
        builder.setCancelable(false);

        builder.setView(inflatedView);
        AlertDialog alertDialog = builder.create();
        // The positive button exists only once the dialog is shown, so its setup waits for the
        // show listener.
        alertDialog.setOnShowListener(showing -> setupCloseButton(alertDialog, activity, editCloseAccount, showing));

        alertDialog.show();
    }

    private static void dismissDialog(DialogInterface dialog, int which) {
        dialog.dismiss();
    }

    private static void confirmCloseAccount(EditText editCloseAccount, Activity activity, AlertDialog alertDialog, View view) {
        final String thisConfirm = activity.getString(R.string.close_account);
        // Checks the text again rather than relying on the button's enabled state. A mismatch
        // leaves the dialog open and does nothing.
        if (editCloseAccount != null &&
                editCloseAccount.getText().toString().equalsIgnoreCase(thisConfirm)) {
            InputMethodManager inputManager = (InputMethodManager)
                    activity.getSystemService(Context.INPUT_METHOD_SERVICE);
            // Hides the keyboard before dismissing, so it does not stay over the activity while
            // progress runs.
            inputManager.hideSoftInputFromWindow(editCloseAccount.getWindowToken(), 0);

            alertDialog.dismiss();
            startDeactivation(activity);
        }
    }

    private static void setupCloseButton(AlertDialog alertDialog, Activity activity, EditText editCloseAccount, DialogInterface showing) {
        final Button closeButton = alertDialog.getButton(DialogInterface.BUTTON_POSITIVE);

        closeButton.setTextColor(ContextCompat.getColor(activity, R.color.clickable_text_color));

        closeButton.setEnabled(false);
        closeButton.setOnClickListener(view -> confirmCloseAccount(editCloseAccount, activity, alertDialog, view));

        // AllCaps upper-cases what is typed. Both comparisons still ignore case, so the resource
        // text can be in any case.
        editCloseAccount.setFilters(new InputFilter[] {new InputFilter.AllCaps()});

        editCloseAccount.addTextChangedListener(new TextWatcher() {

            @Override
            public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable editable) {
                String thisConfirm = activity.getString(R.string.close_account);
                boolean isConfirmEntered = editCloseAccount.getText().toString().equalsIgnoreCase(thisConfirm);
                closeButton.setEnabled(isConfirmEntered);
            }
        });
    }

    private static void requestDeactivation(Activity activity, String deactivateUrl, String authToken, View progressView) {
        boolean success = false;
        String serverMessage = null;
        try {
            JSONObject postObject = new JSONObject();
            // The request body is a single flag, keyed by R.string.is_deactivated, set to true.
            postObject.accumulate(activity.getString(R.string.is_deactivated), true);
            String jsonResponse = HttpRequest.postRequest(activity, deactivateUrl, postObject.toString(), null);
            JSONObject jsonObj = new JSONObject(jsonResponse);
            JSONObject responseObj = jsonObj.getJSONObject(activity.getString(R.string.response));
            // success is set before the message is read. A response with a success result but no
            // message therefore still counts as success, with a null message. Any parse failure
            // before this line leaves success false.
            success = responseObj.getString(activity.getString(R.string.result)).equals(activity.getString(R.string.success));
            serverMessage = responseObj.getString(activity.getString(R.string.message));
        } catch (Exception e) {
            AppLogger.logException(activity, e, AccountDeactivator.class,
                    "Exception in deactivate account",
                    "",
                    AppLogger.ActionType.delete, authToken, deactivateUrl);
        }

        if (success) {
            onAccountDeactivated(activity, serverMessage);
        } else {
            // A failure with no server message, such as a network or parse error, falls back to
            // the connection error text.
            final String errorMsg = (serverMessage == null) ?
                    activity.getString(R.string.error_connection) : serverMessage;
            // Views and dialogs may only be touched on the UI thread.
            activity.runOnUiThread(() -> onDeactivationFailed(progressView, activity, errorMsg, authToken, deactivateUrl));
        }
    }


    /**
     * Runs on the request thread. The logout is posted to the main looper after the
     * R.integer.delay_login delay, so it happens on the UI thread.
     */
    protected static void onAccountDeactivated(Activity activity, String responseMessage) {
        MarketingEvents.reportCloseAccount();
        UxCamTracker.logEvent(activity, "close_account");

        Handler logoutHandler = new Handler(Looper.getMainLooper());
        logoutHandler.postDelayed(
                () -> logoutAfterDeactivation(activity, responseMessage),
                activity.getResources().getInteger(R.integer.delay_login));

    }

    private static void logoutAfterDeactivation(Activity activity, String responseMessage) {
        SessionState.setUser(activity, null);
        HttpRequest.logoutWithMessage(activity, responseMessage);
    }

    private static void onDeactivationFailed(View progressView, Activity activity, String errorMessage, String authToken, String deactivateUrl) {
        // Puts the activity back into a usable state: it hides progress, unblocks input and shows
        // the message. Errors here are logged, not thrown.
        try {
            HttpRequest.setProgressVisible(progressView, false);
            if (activity instanceof BaseActivity) {
                ((BaseActivity) activity).setInputBlocked(false);
                ((BaseActivity) activity).buildErrorDialog(errorMessage);
            }
        } catch (Exception e) {
            AppLogger.logException(activity, e, AccountDeactivator.class,
                    "Exception in deactivate account",
                    "",
                    AppLogger.ActionType.delete, authToken, deactivateUrl);
        }
    }
}
