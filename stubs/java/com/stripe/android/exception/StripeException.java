// Stand-in for the Stripe Android SDK's StripeException, the base of its errors.
package com.stripe.android.exception;

public abstract class StripeException extends Exception {

    protected StripeException(String message, Throwable e) {
        super(message, e);
    }
}
