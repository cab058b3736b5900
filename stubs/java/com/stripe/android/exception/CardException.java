// Stand-in for the Stripe Android SDK's CardException: the card was refused (declined, wrong number, expired...).
package com.stripe.android.exception;

public class CardException extends StripeException {

    private final String code;
    private final String declineCode;

    public CardException(String message, String code, String declineCode) {
        super(message, null);
        this.code = code;
        this.declineCode = declineCode;
    }
}
