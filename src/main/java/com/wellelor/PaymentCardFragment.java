/*
 * Collects a card number, expiry and CVV in a dialog, turns them into a Stripe token, and posts
 * that token to the app's payment endpoint through PaymentCardTask. The same task, built without a
 * token, instead fetches the stored card and reports its last four digits. validateCard drives the
 * save path: it blocks cancel, asks Stripe for a token, and on success hands the token to the
 * task, whose onPostExecute restores cancel and either dismisses the dialog or re-enables save. On
 * a token error the callback restores the button, shows a mapped message and focuses the first
 * field that fails Stripe's checks.
 */
package com.wellelor;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.Preference;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.DialogFragment;

import com.drmolescope.R;

import com.devmarvel.creditcardentry.library.CardValidCallback;
import com.devmarvel.creditcardentry.library.CreditCard;
import com.devmarvel.creditcardentry.library.CreditCardForm;
import com.stripe.android.Stripe;
import com.stripe.android.TokenCallback;
import com.stripe.android.exception.APIConnectionException;
import com.stripe.android.exception.CardException;
import com.stripe.android.model.Token;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * This dialog allows a patient to add a payment card for making payments in the app.
 */
 
public class PaymentCardFragment extends DialogFragment {

    /**
     * Views are looked up in onCreateView and stay null until then; PaymentCardTask reads
     * progressBar and creditCardForm from the fragment it is given.
     */
    View progressBar;
    Button saveButton;
    CreditCardForm creditCardForm;
    EditText expiryMonthForm;
    EditText expiryYearForm;
    TextView expiryText;
    EditText cvvForm;
    TextView cvvText;
    TextView numberText;
    EditText nameForm;

    /**
     * Builds the PaymentCardInfoFragment subclass, retained across configuration changes, and
     * stores showError under the key from R.string.show_message; the onCreateView below reads that
     * argument and expects it to be set.
     */
    public static PaymentCardInfoFragment newInstance(Activity activity, boolean showError)
    {
        PaymentCardInfoFragment paymentCardFragment = new PaymentCardInfoFragment();

        paymentCardFragment.setRetainInstance(true);

        Bundle args = new Bundle();
        args.putBoolean(activity.getString(R.string.show_message), showError);
        paymentCardFragment.setArguments(args);

        return paymentCardFragment;
    }

    /**
     * Starts a fetch-mode task with no token; it GETs the saved card and updates whichever
     * activity hosts it, using a progress bar found in the activity's layout.
     */
    public static void getPaymentCard(Activity activity)
    {
        PaymentCardTask paymentCardTask=new PaymentCardTask(activity);
        HttpRequest.connectServer(activity, paymentCardTask);
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // STYLE_NO_TITLE drops the dialog's title bar; theme 0 keeps the default theme.
        setStyle(DialogFragment.STYLE_NO_TITLE, 0);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.activity_settings_credit_card, container, false);
        // Forces the dialog root to full width and content height.
        ViewGroup.LayoutParams lp = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        view.setLayoutParams(lp);

        // Only when showError is true is the explanatory message shown and the title replaced by
        // the no-card error text.
        if(getArguments().getBoolean(getString(R.string.show_message)))
        {
            view.findViewById(R.id.message).setVisibility(View.VISIBLE);
            ((TextView)view.findViewById(R.id.title)).setText(R.string.error_no_payment_card);
        }

        progressBar = view.findViewById(R.id.progressBar);

        creditCardForm = (CreditCardForm) view.findViewById(R.id.credit_card_form);
        expiryMonthForm = (EditText) view.findViewById(R.id.expiryMonth);
        expiryYearForm = (EditText) view.findViewById(R.id.expiryYear);
        cvvForm = (EditText) view.findViewById(R.id.cvv);
        saveButton = (Button)view.findViewById(R.id.saveButton);
        numberText = (TextView)view.findViewById(R.id.card_no_text);
        expiryText = (TextView)view.findViewById(R.id.expiry_text);
        cvvText = (TextView)view.findViewById(R.id.cvv_text);
        // A tap disables save (and cancel, through saveButtonSetEnabled) before validating, so a
        // second tap cannot start another token request while one is running.
        saveButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                saveButtonSetEnabled(false);
                validateCard();
            }
        });

        view.findViewById(R.id.cancelButton).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                dismiss();
            }
        });

        // Once the number form reports a valid card, focus moves to the expiry month and the
        // keyboard is forced open for it.
        creditCardForm.setOnCardValidCallback(new CardValidCallback() {

            public void cardValid(CreditCard card) {
                expiryMonthForm.requestFocus();
                InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.showSoftInput(expiryMonthForm, InputMethodManager.SHOW_FORCED);
            }
        });

        return view;
    }
    
    /**
     * Tints or greys the button and ties dialog cancelability to the same flag, so a disabled save
     * also means back or outside touches can't close the dialog. Nothing happens once
     * getActivity() is null, i.e. when detached.
     */
    void saveButtonSetEnabled(boolean enabled)
    {
        if(getActivity() != null)
        {
            if(enabled)
            {
                saveButton.setTextColor(ContextCompat.getColor(getActivity(), R.color.teal));
            }
            else
            {
                saveButton.setTextColor(ContextCompat.getColor(getActivity(), R.color.textColorDisabled));
            }

            saveButton.setEnabled(enabled);

            setCancelable(enabled);
        }
    }

    /**
     * While busy, the progress bar shows and the label is blanked so the spinner takes its place.
     * This is skipped until onCreateView has set both views.
     */
    void showSpinner(boolean show)
    {
        if(saveButton != null && progressBar != null)
        {
            progressBar.setVisibility(show ? View.VISIBLE : View.GONE);
            saveButton.setText(show ? "" : getString(R.string.save_and_continue));
            saveButtonSetEnabled(!show);
        }
    }

    /**
     * An empty month or year field becomes 0. last4 holds whatever number the card form returns,
     * not a four-character slice.
     */
    com.stripe.android.model.Card getCard() {
        String last4 = creditCardForm.getCreditCard().getCardNumber();
        int expMonth = expiryMonthForm.getText().length()>0?Integer.valueOf(expiryMonthForm.getText().toString()):0;
        int expYear = expiryYearForm.getText().length()>0?Integer.valueOf(expiryYearForm.getText().toString()):0;
        String cvv = cvvForm.getText().toString();

        return new com.stripe.android.model.Card(last4, expMonth, expYear, cvv);
    }

    void validateCard()
    {
        // Progress and the cancel block set here are undone either in onError or in
        // PaymentCardTask.onPostExecute.
        HttpRequest.showProgress(progressBar, true);

        // handle cancels, this should disable cancels until it completes
        this.setCancelable(false);

        // Captured as final so the Stripe callback can hide the keyboard later.
        final InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);

        // Reads the fields as getCard does: month "" and year "27" give Card(number, 0, 27, cvv).
        String last4 = creditCardForm.getCreditCard().getCardNumber();
        int expMonth = expiryMonthForm.getText().length()>0?Integer.valueOf(expiryMonthForm.getText().toString()):0;
        int expYear = expiryYearForm.getText().length()>0?Integer.valueOf(expiryYearForm.getText().toString()):0;
        String cvv = cvvForm.getText().toString();
        final com.stripe.android.model.Card card = new com.stripe.android.model.Card(last4, expMonth, expYear, cvv);

        // The key comes from a string resource; Stripe creates the token remotely and answers
        // through exactly one of the two callback methods below.
        String api_key = getString(R.string.stripe_api_key);
        Stripe stripe = new Stripe(getActivity(), api_key);

        stripe.createToken(
                card,
                new TokenCallback() {
                    public void onSuccess(Token token) {
                        // Even with a token, the card must also pass Stripe's local validateCard
                        // and validateCVC checks; a failure takes the same onError path as a
                        // Stripe error.
                        if(card.validateCard() && card.validateCVC())
                        {
                            // The keyboard is hidden for each field because any of them might hold
                            // focus.
                            imm.hideSoftInputFromWindow(creditCardForm.getWindowToken(), 0);
                            imm.hideSoftInputFromWindow(expiryMonthForm.getWindowToken(), 0);
                            imm.hideSoftInputFromWindow(expiryYearForm.getWindowToken(), 0);
                            imm.hideSoftInputFromWindow(cvvForm.getWindowToken(), 0);

                            // The task posts the token id and, on success, dismisses this dialog;
                            // on failure it re-enables save.
                            PaymentCardTask paymentCardTask=new PaymentCardTask(getActivity(), token.getId(), PaymentCardFragment.this);
                            HttpRequest.connectServer(getActivity(), paymentCardTask);
                        }
                        else
                        {
                            onError(new Exception("The card details that you entered are invalid"));
                        }
                    }
                    // Reached from Stripe failures and from the local check above: it clears the
                    // busy state, logs, toasts a mapped message and tells a wizard host that
                    // payment was not confirmed.
                    public void onError(Exception error) {
                        HttpRequest.showProgress(progressBar, false);

                        saveButtonSetEnabled(true);
                        String errorMessage = error.getLocalizedMessage();

                        ParseUtils.log(getActivity(), "Stripe creating token error: " + errorMessage,
                                       ParseUtils.ActionType.create, SyncEntity.Type.OTHER, -1, "",
                                       "failure", ParseUtils.Level.error);

                        Toast.makeText(getActivity(), getStripeErrorMessage(error), Toast.LENGTH_LONG).show();

                        // getContext() is the host activity; only a SubmissionWizardActivity host
                        // is told of the failure here.
                        if (PaymentCardFragment.this.getContext() instanceof SubmissionWizardActivity)
                        {
                            ((SubmissionWizardActivity) PaymentCardFragment.this.getContext()).confirmPayment(false);
                        }

                        // Focuses the first failing field in form order: number, month, full
                        // expiry date, then CVC. If all pass, as with a declined card, focus stays
                        // where it was.
                        View errorView = null;
                        if(!card.validateNumber())
                        {
                            errorView = creditCardForm;
                        }
                        else if(!card.validateExpMonth())
                        {
                            errorView = expiryMonthForm;
                        }
                        else if(!card.validateExpiryDate())
                        {
                            errorView = expiryYearForm;
                        }
                        else if(!card.validateCVC())
                        {
                            errorView = cvvForm;
                        }

                        if(errorView != null)
                            errorView.requestFocus();

                        // Also restores the save label blanked by the subclass's spinner.
                        showSpinner(false);
                    }
                });
    }

    /**
     * Order matters: connection errors first, then text matches on the message (the exact
     * missing-number text, then any message containing "declined", then "expired"), then a
     * CardException's own localized message, else a generic processing error. For example, a
     * CardException whose message contains "declined" gets the declined string, not its own text,
     * because the text checks run first.
     */
    private String getStripeErrorMessage(Exception error)
    {
        if(error instanceof APIConnectionException)
            return getString(R.string.error_stripe_credit_card_unexpected);

        if(error.getMessage().equals("Missing required param: card[number]."))
        {
            return getString(R.string.error_stripe_credit_card_number);
        }
        else if(error.getMessage().contains("declined"))
        {
            return getString(R.string.error_stripe_credit_card_declined);
        }
        else if(error.getMessage().contains("expired"))
        {
            return getString(R.string.error_stripe_credit_card_expired);
        }

        if(error instanceof CardException)
            return error.getLocalizedMessage();

        return getString(R.string.error_stripe_credit_card_processing);
    }


    /**
     * Two modes, chosen by whether stripeToken is null: fetch mode (activity only) GETs the saved
     * card, save mode (token plus fragment) POSTs the token. As an AsyncTask, each instance can be
     * executed only once.
     */
    public static class PaymentCardTask extends AsyncTask<Void, Void, Boolean> {

        private Activity context;
        private PaymentCardFragment paymentCardFragment;
        private String stripeToken;
        private String url;
        private String json;
        private View progressBar;
        /**
         * Set from the form in save mode and from the server reply in fetch mode; a successful
         * result also requires it to be non-null.
         */
        private String cardNumberLast4;
        /**
         * Set only in fetch mode when the GET returns null, so onPostExecute can tell a connection
         * failure from a missing card.
         */
        private boolean errorConnecting;

        /**
         * Fetch-mode constructor; the progress bar is looked up in the activity's own layout and
         * may be null.
         */
        public PaymentCardTask(Activity context) {
            this.context = context;
            progressBar = context.findViewById(R.id.progressBar);
        }

        /**
         * Save-mode constructor; it reads the fragment's progressBar, so the fragment's view must
         * already exist.
         */
        public PaymentCardTask(Activity context, String stripeToken, PaymentCardFragment paymentCardFragment) {
            this.context = context;
            this.stripeToken = stripeToken;
            this.paymentCardFragment = paymentCardFragment;
            this.progressBar = paymentCardFragment.progressBar;
        }

        protected void onPreExecute() {

            // A SubmissionActivity in fetch mode shows it is busy by disabling its own button
            // instead of a progress bar; onPostExecute mirrors this.
            if(context instanceof SubmissionActivity && paymentCardFragment == null)
            {
                ((SubmissionActivity)context).setButtonEnabled(false);
            }
            else if(progressBar != null)
            {
                HttpRequest.showProgress(progressBar, true);
            }

            url = WelleLorApplication.BASE_URL + context.getString(R.string.url_payment);

            // Runs on the UI thread, so the form is read here rather than in doInBackground.
            if(stripeToken != null)
            {
                String cardNumber = paymentCardFragment.creditCardForm.getCreditCard().getCardNumber();
                try
                {
                    // Keeps the last four characters: "4242424242424242" gives "4242". For a
                    // shorter number the start index is negative, substring throws, and the whole
                    // number is kept, so "42" stays "42".
                    cardNumberLast4 = cardNumber.substring(cardNumber.length() - 4, cardNumber.length());
                }
                catch(IndexOutOfBoundsException e)
                {
                    cardNumberLast4 = cardNumber;
                }

                try {
                    json = "";

                    JSONObject jsonObject = new JSONObject();
                    // The body is one field, keyed by R.string.stripe_token, holding the token id.
                    jsonObject.accumulate(context.getString(R.string.stripe_token), stripeToken);

                    json = jsonObject.toString();

                } catch (JSONException e) {
                    // A cancelled task never reaches onPostExecute, so the dialog is released and
                    // closed here.
                    cancel(true);

                    paymentCardFragment.setCancelable(true); //restore cancel setting
                    paymentCardFragment.dismiss();
                }
            }
        }

        protected Boolean doInBackground(Void... params) {

            try
            {
                boolean saved;
                if(stripeToken == null)
                {
                    // Fetch mode: a null reply counts as a connection error; otherwise success
                    // means response.result equals the success string.
                    JSONObject jsonObject = HttpRequest.get(context, url);
                    saved = false;

                    if(jsonObject == null)
                    {
                        errorConnecting = true;
                    }
                    else
                    {
                        JSONObject response = jsonObject.getJSONObject(context.getString(R.string.response));
                        String result = response.getString(context.getString(R.string.result));
                        saved = result.equals(context.getString(R.string.success));

                        if (saved) {
                            // The card object is read only on success, and only last4 is carried
                            // into the result.
                            JSONObject o = jsonObject.getJSONObject(context.getString(R.string.object));
                            int id = o.optInt(context.getString(R.string.ssid));
                            // Read as a string, so leading zeros are kept: 0042 stays "0042".
                            String last4 = o.optString(context.getString(R.string.last4));
                            cardNumberLast4 = last4;
                            String brand = o.optString(context.getString(R.string.brand));
                            String customerId = o.optString(context.getString(R.string.stripe_customer_id));
                        }
                    }
                }
                else
                {
                    // Save mode: a null response is reported with a toast posted to the UI thread,
                    // since this code runs on a background thread.
                    String response = HttpRequest.post(context, url, json, null);
                    saved = false;

                    if(response == null)
                    {
                        context.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(context, R.string.error_connection, Toast.LENGTH_SHORT).show();
                            }
                        });
                    }
                    else
                    {
                        JSONObject jsonObject = new JSONObject(response);
                        JSONObject responseObject = jsonObject.getJSONObject(context.getString(R.string.response));
                        String result = responseObject.getString(context.getString(R.string.result));

                        saved = result.equals(context.getString(R.string.success));
                    }
                }

                // Success needs a success result and a last-four value. In fetch mode a success
                // reply whose object lacks last4 still passes, because optString returns an empty
                // string, not null.
                return saved && cardNumberLast4 != null;
            }
            catch (JSONException e) {
                // A malformed reply or missing required field makes the task fail instead of
                // crashing.
                return false;  // return false if failed
            }
        }

        /**
         * Undoes the busy state from onPreExecute, then in save mode restores cancel and either
         * closes the dialog or lets the user try again.
         */
        protected void onPostExecute(Boolean success) {

            if(context instanceof SubmissionActivity && paymentCardFragment == null)
            {
                ((SubmissionActivity)context).setButtonEnabled(true);
            }
            else if(progressBar != null)
            {
                HttpRequest.showProgress(progressBar, false);
            }

            if(paymentCardFragment != null)
            {

                paymentCardFragment.setCancelable(true); //restore cancel setting

                if(success)
                {
                    paymentCardFragment.dismiss();
                }
                else
                {
                    paymentCardFragment.saveButtonSetEnabled(true);
                }
            }

            // On success, the value returned by SettingsFragment.showCardNumber is routed by host
            // type: the settings card preference title, SubmissionActivity confirmation with that
            // value, or wizard confirmation.
            if (success) {
                ParseUtils.log(context, "Successfully retrieved credit card information",
                               ParseUtils.ActionType.read, SyncEntity.Type.PATIENT,
                               PageChangeClickListener.Current.getUserId(context), "");

                cardNumberLast4 = SettingsFragment.showCardNumber(context, cardNumberLast4);

                if (context instanceof SettingsActivity && cardNumberLast4 != null)
                {
                    SettingsFragment preferenceFragment = (SettingsFragment) ((Activity) context).getFragmentManager().findFragmentById(R.id.content);
                    Preference cardPreference = (Preference) preferenceFragment.findPreference(context.getString(R.string.key_preference_credit_card));

                    cardPreference.setTitle(cardNumberLast4);
                }
                else if (context instanceof SubmissionActivity)
                {
                    SubmissionActivity submissionActivity = (SubmissionActivity) context;
                    submissionActivity.confirmPayment(cardNumberLast4);
                }
                else if (context instanceof SubmissionWizardActivity)
                {
                    SubmissionWizardActivity submissionWizardActivity = (SubmissionWizardActivity) context;
                    submissionWizardActivity.confirmPayment(success);
                }
            }
            else
            {
                // A failure toast appears only in fetch mode, for submission hosts, when the GET
                // returned null and the user isn't a guest. Otherwise a fetch-mode
                // SubmissionActivity is still told through confirmPayment, with cardNumberLast4
                // still null.
                if(paymentCardFragment == null && (context instanceof SubmissionActivity || context instanceof SubmissionWizardActivity) && errorConnecting
                        && !PageChangeClickListener.Current.isGuest(context))
                {
                    Toast.makeText(context, R.string.error_connection, Toast.LENGTH_SHORT).show();

                    ParseUtils.log(context, "Error connecting to internet while getting credit card information",
                                   ParseUtils.ActionType.read, SyncEntity.Type.PATIENT,
                                   PageChangeClickListener.Current.getUserId(context), "");
                }
                else if(paymentCardFragment == null && context instanceof SubmissionActivity) {
                    ParseUtils.log(context, "PaymentCard not present", ParseUtils.ActionType.read,
                                   SyncEntity.Type.PATIENT, PageChangeClickListener.Current.getUserId(context), "");

                    ((SubmissionActivity)context).confirmPayment(cardNumberLast4);
                }
            }
        }
    }
}
