// Stand-in for creditcardentry's CreditCardForm: a card number field (digits only, shown in groups of four).
// getCreditCard gives the digits entered; the valid-card callback fires when they form a valid card number
// (12 to 19 digits passing the Luhn check).
package com.devmarvel.creditcardentry.library;

import android.content.Context;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.widget.EditText;
import android.widget.LinearLayout;

/**
 * Only a card number field is built here, so the form offers no expiry date, security code or zip
 * code, unlike the library's CreditCardForm, which asks for those as well; the CreditCard it gives
 * back therefore carries just the digits.
 */
public class CreditCardForm extends LinearLayout {

    private final EditText numberField;
    private CardValidCallback cardValidCallback;

    public CreditCardForm(Context context) {
        this(context, null);
    }

    public CreditCardForm(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CreditCardForm(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        numberField = new EditText(context);
        numberField.setInputType(InputType.TYPE_CLASS_NUMBER);
        numberField.setHint("1234 5678 9012 3456");
        numberField.setFilters(new InputFilter[]{new InputFilter.LengthFilter(19 + 4)});
        numberField.addTextChangedListener(new TextWatcher() {
            private boolean formatting;

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                if (formatting) return;
                formatting = true;
                String digits = s.toString().replaceAll("\\D", "");
                StringBuilder grouped = new StringBuilder();
                for (int i = 0; i < digits.length(); i++) {
                    if (i > 0 && i % 4 == 0) grouped.append(' ');
                    grouped.append(digits.charAt(i));
                }
                if (!grouped.toString().equals(s.toString())) {
                    s.replace(0, s.length(), grouped);
                }
                formatting = false;
                if (cardValidCallback != null && isCreditCardValid()) {
                    cardValidCallback.cardValid(getCreditCard());
                }
            }
        });
        addView(numberField, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
    }

    public CreditCard getCreditCard() {
        return new CreditCard(numberField.getText().toString().replaceAll("\\D", ""));
    }

    public boolean isCreditCardValid() {
        String number = getCreditCard().getCardNumber();
        if (number.length() < 12 || number.length() > 19) return false;
        int sum = 0;
        boolean doubled = false;
        for (int i = number.length() - 1; i >= 0; i--) {
            int d = number.charAt(i) - '0';
            if (doubled) {
                d *= 2;
                if (d > 9) d -= 9;
            }
            sum += d;
            doubled = !doubled;
        }
        return sum % 10 == 0;
    }

    public void setOnCardValidCallback(CardValidCallback callback) {
        cardValidCallback = callback;
    }
}
