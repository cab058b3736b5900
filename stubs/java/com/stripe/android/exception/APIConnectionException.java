// Stand-in for the Stripe Android SDK's APIConnectionException: Stripe could not be reached.
package com.stripe.android.exception;

public class APIConnectionException extends StripeException {

    public APIConnectionException(String message, Throwable e) {
        super(message, e);
    }
}
