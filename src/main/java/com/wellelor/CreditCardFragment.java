/*
 * Collects card details in a dialog, trades them with Stripe for a token and posts that token to
 * the payment endpoint; the same task class also fetches the card already on file. submitCard
 * builds a Card, and Stripe's callback either starts SaveCardTask with the token or goes to
 * onTokenError, which restores the form and focuses the first invalid field. SaveCardTask sets url
 * and body in onPreExecute, does the request in doInBackground, then updates the form and tells
 * the host activity in onPostExecute. While a save runs the dialog is not cancelable, and it
 * becomes cancelable again when the task or the token error finishes.
 */
package com.wellelor;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.DialogFragment;

import com.devmarvel.creditcardentry.library.CreditCardForm;
import com.drmolescope.R;
import com.stripe.android.Stripe;
import com.stripe.android.TokenCallback;
import com.stripe.android.exception.APIConnectionException;
import com.stripe.android.exception.CardException;
import com.stripe.android.model.Card;
import com.stripe.android.model.Token;

import org.json.JSONException;
import org.json.JSONObject;

public class CreditCardFragment extends DialogFragment {
    EditText monthField, yearField, cvcField;
    TextView saveButton, labelView, footerView, hintView;
    CreditCardForm cardForm;
    View progressView;

    static public void loadCreditCard(Activity activity) {
        // The one-argument task has no token and no form, so it takes the GET path and reports
        // only to the host activity; it is given AsyncTask.THREAD_POOL_EXECUTOR rather than going
        // through executeTask as submitCard does.
        HttpRequest.executeTaskOn(activity, new SaveCardTask(activity), AsyncTask.THREAD_POOL_EXECUTOR); //load credit card from server
    }

    /**
     * Order matters: the APIConnectionException type is matched before any message text,
     * "declined" is tested before "expired", and a CardException shows its own text only when no
     * known phrase matched. A null message is treated as empty, so only the type checks can match
     * it.
     */
    private String getErrorMessage(Exception e) {
        String exceptionMessage = e.getMessage() != null ? e.getMessage() : "";
        if (e instanceof APIConnectionException) {
            return getString(R.string.error_stripe_credit_card_unexpected);
        } else if (exceptionMessage.equals("Missing required param: card[number].")) {
            return getString(R.string.error_stripe_credit_card_number);
        } else if (exceptionMessage.contains("declined")) {
            return getString(R.string.error_stripe_credit_card_declined);
        } else if (exceptionMessage.contains("expired")) {
            return getString(R.string.error_stripe_credit_card_expired);
        } else if (e instanceof CardException) {
            return e.getLocalizedMessage();
        } else {
            return getString(R.string.error_stripe_credit_card_processing);
        }
    }

    private void onTokenError(Exception error, Card card) {
        // The spinner and submit button are restored before the early return below, so the form is
        // usable again even when the host is not a BaseActivity or an argument is null.
        HttpRequest.setProgressVisible(progressView, false);
        setSubmitEnabled(true);
        FragmentActivity activity = getActivity();
        if (!(activity instanceof BaseActivity) || error == null || card == null)
            return;
        AppLogger.logResult(activity, "Stripe creating token error: " + error.getLocalizedMessage(), AppLogger.ActionType.create,
                SyncedRecord.EntityType.OTHER, -1, "",  "failure", AppLogger.Severity.error);
        ((BaseActivity) activity).buildErrorDialog(getErrorMessage(error));

        if (activity instanceof SubmissionWizardActivity)
            ((SubmissionWizardActivity) activity).onCardSaved(false);

        // Checks run in form order (number, month, full expiry, CVC) and only the first failing
        // field gets focus; when every check passes, for example when the error came from the
        // network, focus is left where it was.
        View errorView = null;
        if (!card.validateNumber()) {
            errorView = cardForm;
        } else if (!card.validateExpMonth()) {
            errorView = monthField;
        } else if (!card.validateExpiryDate()) {
            errorView = yearField;
        } else if (!card.validateCVC()) {
            errorView = cvcField;
        }

        if (errorView != null)
            errorView.requestFocus();

        // Also puts back the button label, which setLoading blanks while loading.
        setLoading(false);
    }

    /**
     * Runs either as a card lookup (first constructor, token null: GET, with failures flagged in
     * connectionFailed) or as a card save (second constructor: POST of the Stripe token, with the
     * form fragment to update); each step picks its path by whether token and fragment are null.
     */
    static public class SaveCardTask extends AsyncTask<Void,Void,Boolean> {
        private View progressBar;
        private Activity activity;
        private String url, requestBody, token;
        private CreditCardFragment fragment;
        private boolean connectionFailed;
        /**
         * The card label shown to the user: set from the typed number before a save, then replaced
         * by what saveCreditCard returns when the server sends a card object; on a lookup it stays
         * null unless the server returns one.
         */
        private String last4;

        public SaveCardTask(Activity activity) {
            this.activity = activity;
            // May be null if the activity layout has no progressBar; both hooks check for that
            // before using it.
            this.progressBar = activity.findViewById(R.id.progressBar);
        }

        public SaveCardTask(Activity activity, String token, CreditCardFragment fragment) {
            this.activity = activity;
            this.token = token;
            this.fragment = fragment;

            this.progressBar = fragment.progressView;
        }

        private void showConnectionError() {
            Toast.makeText(activity, R.string.error_connection, Toast.LENGTH_SHORT).show();
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            JSONObject json = null;
            // url and requestBody are filled in by onPreExecute, which AsyncTask runs on the UI
            // thread before this method.
            if (this.token != null) {
                String response = HttpRequest.postRequest(activity, url, requestBody, null);
                if (response == null) {
                    // The toast has to be posted to the UI thread; connectionFailed is set only on
                    // the lookup path below, not here.
                    activity.runOnUiThread(() -> showConnectionError());
                } else {
                    try {
                        // Unparseable JSON is swallowed, which leaves json null and the result
                        // false.
                        json = new JSONObject(response);
                    } catch (JSONException e) { }
                }
            } else {
                json = HttpRequest.getJson(activity, url);
                if (json == null)
                    connectionFailed = true;
            }

            boolean success = false;
            if (json != null) {
                try {
                    // Success means the nested response.result string equals the success resource;
                    // a missing key throws JSONException, caught below, so success stays false.
                    success = json.getJSONObject(activity.getString(R.string.response)).getString(activity.getString(R.string.result)).equals(
                            activity.getString(R.string.success));
                    if (success) {
                        JSONObject jsonObject = json.optJSONObject(activity.getString(R.string.object));
                        if (jsonObject != null) {
                            last4 = jsonObject.optString(activity.getString(R.string.last4));
                            String brand = jsonObject.optString(activity.getString(R.string.brand));
                            // saveCreditCard stores the card, and its return value becomes last4,
                            // which onPostExecute passes to the UI.
                            last4 = SettingsFragment.saveCreditCard(activity, last4, brand);
                        } else {
                            // A success without a card object clears the stored card; last4 keeps
                            // any value set in onPreExecute.
                            SettingsFragment.saveCreditCard(activity, null, null);
                        }
                    }
                } catch (JSONException e) {
                }
            }
            return success;
        }

        @Override
        protected void onPreExecute() {
            // A lookup from SubmissionActivity disables ordering instead of showing a spinner, and
            // onPostExecute enables it again.
            if (activity instanceof SubmissionActivity && fragment == null)
                ((SubmissionActivity) activity).setOrderEnabled(false);
            else if (progressBar != null)
                HttpRequest.setProgressVisible(progressBar, true);

            this.url = WelleLorApplication.baseUrl + activity.getString(R.string.url_payment);
            if (this.token != null) {
                String number = fragment.cardForm.getCreditCard().getCardNumber();
                try {
                    // Keeps the last four digits, e.g. a 16-digit number gives characters 12 to
                    // 15; a number shorter than four characters makes substring throw, and the
                    // whole number is kept instead.
                    last4 = number.substring(number.length() - 4, number.length());
                } catch (IndexOutOfBoundsException e) {
                    last4 = number;
                }

                try {
                    requestBody = "";
                    JSONObject json = new JSONObject();
                    // The body is a one-key JSON object holding the token id; if building it fails
                    // the task is cancelled, so AsyncTask calls onCancelled instead of
                    // onPostExecute, and the dialog is closed here.
                    json.accumulate(activity.getString(R.string.stripe_token), token);
                    requestBody = json.toString();
                } catch (JSONException e) {
                    cancel(true);
                    fragment.setCancelable(true);
                    fragment.dismiss();
                }
            }
        }

        @Override
        protected void onPostExecute(Boolean success) {
            // Mirrors onPreExecute; when a form is present inside SubmissionActivity neither
            // branch runs, and the form's own progress view is hidden by setLoading below.
            if (activity instanceof SubmissionActivity && fragment == null)
                ((SubmissionActivity) activity).setOrderEnabled(true);
            else if (!(activity instanceof SubmissionActivity) && progressBar != null)
                HttpRequest.setProgressVisible(progressBar, false);

            if (fragment != null) {
                fragment.setLoading(false);
                fragment.setCancelable(true);
                // A failed save leaves the dialog open with the button enabled again so the user
                // can retry.
                if (success)
                    fragment.dismiss();
                else
                    fragment.setSubmitEnabled(true);
            }

            // The settings summary is refreshed on success and failure alike, with last4 passed
            // even when it is null.
            if (activity instanceof SettingsActivity) {
                Fragment settingsFragment = ((SettingsActivity) activity).getSupportFragmentManager().findFragmentById(R.id.content);
                if (settingsFragment instanceof SettingsFragment) {
                    ((SettingsFragment) settingsFragment).updateCreditCardSummary(last4);
                }
                SpotNavigator.refresh();
                MarketingEvents.refresh(activity);
            }

            // Success with a label notifies the host; SubmissionWizardActivity receives the
            // boolean, which is true in this branch, instead of the label.
            if (success && last4 != null) {
                AppLogger.logSuccess(activity, "Successfully retrieved credit card information", AppLogger.ActionType.read,
                        SyncedRecord.EntityType.PATIENT, SessionState.getUserId(activity), "");
                if (activity instanceof SubmissionActivity)
                    ((SubmissionActivity)activity).onCardSaved(last4);
                else if (activity instanceof SubmissionWizardActivity)
                    ((SubmissionWizardActivity) activity).onCardSaved(success);
                else if (activity instanceof PatientDashboardActivity) {
                    // The form is found by its tag, so this also works for lookups, where the
                    // fragment field is null.
                    Fragment f = ((PatientDashboardActivity) activity).getSupportFragmentManager().findFragmentByTag(activity.getString(R.string.payment_method_credit_card));
                    if (f instanceof CreditCardFragment)
                       ((CreditCardFragment) f).showExistingCard(last4);
                    SpotNavigator.refresh();
                }
            } else if (fragment == null && (activity instanceof SubmissionActivity || activity instanceof SubmissionWizardActivity) && connectionFailed && !SessionState.isGuest(activity)) {
                // Reached only for lookups from the submission screens when the GET returned
                // nothing and the user is not a guest.
                Toast.makeText(activity, R.string.error_connection, Toast.LENGTH_SHORT).show();
                AppLogger.logSuccess(activity, "Error connecting to internet while getting credit card information", AppLogger.ActionType.read,
                        SyncedRecord.EntityType.PATIENT, SessionState.getUserId(activity), "");
                // Only SubmissionActivity is called back, with last4, which is null on a lookup;
                // the wizard gets no callback here.
                if (activity instanceof SubmissionActivity)
                    ((SubmissionActivity)activity).onCardSaved(last4);
            } else if (fragment == null && activity instanceof SubmissionActivity) {
                // Any other failed lookup from SubmissionActivity is logged as no card and
                // reported with last4, which is null in this branch.
                AppLogger.logSuccess(activity, "PaymentCard not present", AppLogger.ActionType.read,
                        SyncedRecord.EntityType.PATIENT, SessionState.getUserId(activity), "");
                ((SubmissionActivity)activity).onCardSaved(last4);
            }
        }
    }

    /**
     * Ties cancelability to the button, so while a submit is pending the back key and taps outside
     * cannot dismiss the dialog.
     */
    void setSubmitEnabled(boolean isSubmitEnabled) {
        if (getActivity() != null) { //if called on fragment which is not attached, just ignore it as UI elements will not be touched
            if (saveButton != null)
                saveButton.setEnabled(isSubmitEnabled);
            setCancelable(isSubmitEnabled);
        }
    }

    public boolean isPaymentOptional(Activity activity){
        // Payment is optional only outside the DermTech and Wellelor builds, for non-doctors, and
        // either on the dashboard or in a wizard that has not yet obtained a card.
        return !WelleLorApplication.isDermTech() && !WelleLorApplication.isWellelor() && LoginActivity.getUserRole() != UserProfile.UserRole.DOCTOR
                && ((activity instanceof PatientDashboardActivity)
                ||((activity instanceof SubmissionWizardActivity) && !((SubmissionWizardActivity)activity).isCreditCardObtained()));
    }

    /**
     * Does nothing until onCreateView has set both views. The label is blanked while loading and
     * set back to the save text afterwards, but only when payment is not optional; otherwise the
     * label is left unchanged.
     */
    void setLoading(boolean loading) {
        if (saveButton != null && progressView != null) {
            progressView.setVisibility(loading ? View.VISIBLE : View.GONE);
            if (!isPaymentOptional(getActivity()) && getContext() != null)
                saveButton.setText(loading ? "" : getContext().getString(R.string.payment_save));
            setSubmitEnabled(!loading);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(1, 0);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_credit_card, container, false);
        progressView = view.findViewById(R.id.progressBar);
        cardForm = view.findViewById(R.id.credit_card_form);
        monthField = view.findViewById(R.id.expiryMonth);
        yearField = view.findViewById(R.id.expiryYear);
        cvcField = view.findViewById(R.id.cvv);
        labelView = view.findViewById(R.id.card_on_file_text);
        saveButton = view.findViewById(R.id.saveButton);
        saveButton.setOnClickListener(v -> submitCard());
        return view;
    }

    /**
     * Shows the card on file, as the masked number that SettingsFragment.saveCreditCard returned.
     */
    void showExistingCard(String last4) {
        if (labelView == null)
            return;
        labelView.setText(last4);
        labelView.setVisibility(View.VISIBLE);
    }

    /**
     * Back closes the form, except while a card is being saved (the form is then not cancelable).
     */
    void handleBackPressed() {
        if (isCancelable())
            dismiss();
    }

    void submitCard() {
        // The dialog stays non-cancelable until onTokenError or SaveCardTask.onPostExecute makes
        // it cancelable again.
        HttpRequest.setProgressVisible(progressView, true);
        setCancelable(false);

        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        String cardNumber = cardForm.getCreditCard().getCardNumber();
        // An empty month or year becomes 0, which the Card validators reject, so onTokenError
        // focuses that field when the number itself is valid.
        int month = monthField.getText().length() > 0 ? Integer.parseInt(monthField.getText().toString()) : 0;
        int year = yearField.getText().length() > 0 ? Integer.parseInt(yearField.getText().toString()) : 0;
        String cvc = cvcField.getText().toString();
        final Card card = new Card(cardNumber, month, year, cvc);

        boolean isStaging = getString(R.string.build_type_staging).equals("release"); //selects the Stripe key by build type
        new Stripe(getActivity(), getString(isStaging ? R.string.stripe_api_key_test : R.string.stripe_api_key_live)).createToken(card, new TokenCallback() { //give the credit card to Stripe, which returns a token that is sent to our server
            @Override
            public void onSuccess(Token token) {
                // The card is validated again locally even after Stripe returned a token; a
                // failure goes through onError, so the same dialog and focus handling apply.
                if (card.validateCard() && card.validateCVC()) { //credit card information is well formed
                    imm.hideSoftInputFromWindow(cardForm.getWindowToken(), 0);
                    imm.hideSoftInputFromWindow(monthField.getWindowToken(), 0);
                    imm.hideSoftInputFromWindow(yearField.getWindowToken(), 0);
                    imm.hideSoftInputFromWindow(cvcField.getWindowToken(), 0);

                    // The fragment itself goes to the task so that onPostExecute can stop loading
                    // and then either dismiss the form or enable it again.
                    HttpRequest.executeTask(getActivity(), new SaveCardTask(getActivity(), token.getId(), CreditCardFragment.this));
                } else //credit card information is somehow not well formed
                    onError(new Exception("The card details that you entered are invalid"));
            }

            @Override
            public void onError(Exception error){
                onTokenError(error, card);
            }
        });
    }
}
