/*
 * Card dialog variant that picks its layout by host activity, pre-fills the cardholder name, and
 * keeps save enabled only while four per-field flags all hold. Listeners installed by
 * setTextWatchers update those flags and call tryEnablingButton; saving then follows the parent's
 * validateCard and PaymentCardTask path. Its saveButtonSetEnabled skips the parent's recoloring.
 */
package com.wellelor;

import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.annotation.Nullable;

import com.drmolescope.R;

import com.devmarvel.creditcardentry.library.CardValidCallback;
import com.devmarvel.creditcardentry.library.CreditCard;
import com.devmarvel.creditcardentry.library.CreditCardForm;

/**
 * Payment card form that enables its save button only once all card fields look valid.
 */

public class PaymentCardInfoFragment extends PaymentCardFragment
{
    /**
     * The four flags start false and only the listeners set them; tryEnablingButton needs all four
     * to be true.
     */
    private boolean isValidCreditCardNumber;
    private boolean isValidCVV;
    private boolean isValidExpMonth;
    private boolean isValidExpYear;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        // PatientInformationActivity gets the details layout and every other host gets the info
        // layout.
        int viewId = (getActivity() instanceof PatientInformationActivity) ? R.layout.fragment_payment_card_details : R.layout.fragment_payment_card_info;
        View view = inflater.inflate(viewId, container, false);

        ViewGroup.LayoutParams lp = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        view.setLayoutParams(lp);

        progressBar = view.findViewById(R.id.progressBar);

        creditCardForm = (CreditCardForm) view.findViewById(R.id.credit_card_form);
        expiryMonthForm = (EditText) view.findViewById(R.id.expiryMonth);
        expiryYearForm = (EditText) view.findViewById(R.id.expiryYear);
        cvvForm = (EditText) view.findViewById(R.id.cvv);
        nameForm = (EditText) view.findViewById(R.id.cc_name_text);

        // Name prefill and the save button are wired only for wizard and settings hosts; for
        // others saveButton is never assigned here, and the null checks elsewhere skip it.
        if(getActivity() instanceof SubmissionWizardActivity || getActivity() instanceof SettingsActivity)
        {
            nameForm.setText(PageChangeClickListener.Current.getUser(getActivity()).getName());
        }

        numberText = (TextView)view.findViewById(R.id.card_no_text);
        expiryText = (TextView)view.findViewById(R.id.expiry_text);
        cvvText = (TextView)view.findViewById(R.id.cvv_text);
        if(getActivity() instanceof SubmissionWizardActivity || getActivity() instanceof SettingsActivity ) {
            saveButton = (Button) view.findViewById(R.id.saveButton);
            saveButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    // Unlike the parent, the click shows the spinner, which blanks the label and,
                    // through the overridden saveButtonSetEnabled, also blocks cancel.
                    saveButton.setEnabled(false);
                    showSpinner(true);
                    validateCard();
                }
            });
        }
        setTextWatchers();
        return view;
    }

    @Override
    void saveButtonSetEnabled(boolean enabled)
    {
        if(saveButton != null)
            saveButton.setEnabled(enabled);

        setCancelable(enabled);
    }

    @Override
    public void onPause() {

        super.onPause();

        View[] views = { creditCardForm, expiryMonthForm, expiryYearForm, cvvForm };

        final InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        for( View view : views)
        {
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    /**
     * Save is enabled only when all four flags are true, for example a valid number, month "7", a
     * year of the required length and CVV "123"; any false flag disables it.
     */
    void tryEnablingButton() {
        if(saveButton != null) {
            if (isValidCreditCardNumber && isValidCVV && isValidExpMonth && isValidExpYear) {
                Log.i("TEST", "is Valid");
                saveButton.setEnabled(true);
            } else {
                Log.i("TEST", "is not Valid");
                saveButton.setEnabled(false);
            }
        }
    }

    void setTextWatchers() {
        // Number validity is refreshed both when the form reports a valid card and on every focus
        // change, so an edit that makes the number invalid is caught when focus moves.
        creditCardForm.setOnCardValidCallback(new CardValidCallback() {
            @Override
            public void cardValid(CreditCard card) {
                isValidCreditCardNumber = creditCardForm.isCreditCardValid();
                tryEnablingButton();
            }
        });

        creditCardForm.setOnFocusChangeListener((v, hasFocus) -> {
                if(numberText != null) {
                    numberText.setError(null);
                }
                isValidCreditCardNumber = creditCardForm.isCreditCardValid();
                tryEnablingButton();
        });

        // Focus changes on the expiry and CVV fields only clear stale error marks on their labels;
        // they leave the flags alone.
        expiryMonthForm.setOnFocusChangeListener((v, hasFocus) -> {
            if(expiryText != null) {
                expiryText.setError(null);
            }
        });

        expiryYearForm.setOnFocusChangeListener((v, hasFocus) -> {
            if(expiryText != null) {
                expiryText.setError(null);
            }
        });

        cvvForm.setOnFocusChangeListener((v, hasFocus) -> {
            if(cvvText != null) {
                cvvText.setError(null);
            }
        });

        expiryMonthForm.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                // Any non-empty month passes; the month's range is not checked here.
                isValidExpMonth = (editable.length() > 0);
                tryEnablingButton();
            }
        });

        expiryYearForm.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                // The year length must match exactly: 2 characters when isDermtech() is true,
                // otherwise 4. So "27" passes only in the first case and "2027" only in the
                // second.
                isValidExpYear = (editable.length() == (WelleLorApplication.isDermtech()?2:4));
                tryEnablingButton();
            }
        });

        cvvForm.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                // Three or more characters pass, so both 3- and 4-digit CVVs allow saving.
                isValidCVV = (editable.length() >= 3 );
                tryEnablingButton();
            }
        });
    }
}
