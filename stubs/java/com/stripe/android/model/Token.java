// Stand-in for the Stripe Android SDK's Token: the id Stripe gives for a card, which the app's server charges.
package com.stripe.android.model;

public class Token {

    private final String id;

    public Token(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }
}
