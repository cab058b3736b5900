// Stand-in for the Stripe Android SDK's Card: the card details with Stripe's local checks (number: 12-19 digits
// passing the Luhn check; month 1-12; year and expiry not past, two-digit years taken as 20xx; CVC 3-4 digits).
package com.stripe.android.model;

import java.util.Calendar;

public class Card {

    private final String number;
    private final Integer expMonth;
    private final Integer expYear;
    private final String cvc;

    public Card(String number, Integer expMonth, Integer expYear, String cvc) {
        this.number = number == null ? null : number.replaceAll("[\\s-]", "");
        this.expMonth = expMonth;
        this.expYear = expYear;
        this.cvc = cvc == null ? null : cvc.trim();
    }

    public boolean validateCard() {
        if (cvc == null) {
            return validateNumber() && validateExpiryDate();
        }
        return validateNumber() && validateExpiryDate() && validateCVC();
    }

    public boolean validateNumber() {
        // Any 12 to 19 digits pass here; Stripe's Card also checks the length for the card's
        // brand, such as 15 for American Express.
        if (number == null || !number.matches("\\d{12,19}")) {
            return false;
        }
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

    public boolean validateExpiryDate() {
        if (!validateExpMonth() || !validateExpYear()) {
            return false;
        }
        Calendar now = Calendar.getInstance();
        return fullYear() > now.get(Calendar.YEAR) || expMonth >= now.get(Calendar.MONTH) + 1;
    }

    public boolean validateExpMonth() {
        return expMonth != null && expMonth >= 1 && expMonth <= 12;
    }

    public boolean validateExpYear() {
        return expYear != null && expYear > 0 && fullYear() >= Calendar.getInstance().get(Calendar.YEAR);
    }

    public String getLast4() {
        return number == null || number.length() < 4 ? number : number.substring(number.length() - 4);
    }

    public boolean validateCVC() {
        // 3 or 4 digits pass for any brand; Stripe's Card wants 4 for American Express and 3 for
        // other known brands.
        return cvc != null && cvc.matches("\\d{3,4}");
    }

    private int fullYear() {
        return expYear < 100 ? 2000 + expYear : expYear;
    }
}
