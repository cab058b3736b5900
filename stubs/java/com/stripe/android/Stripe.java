// Stand-in for the Stripe Android SDK's Stripe client. No card is sent anywhere: createToken answers on the main
// thread, refusing every card as declined (CardException "card_declined"), or with an incorrect-number error for a
// number that fails the local check. Only a test may make it accept cards, through setAcceptCardsForTesting; an
// accepted card gets a token id "tok_test_" + a random part + "_" + the card's last four digits (the server takes the
// card's last four from the token, as the real service reads them from Stripe).
package com.stripe.android;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.stripe.android.exception.CardException;
import com.stripe.android.model.Card;
import com.stripe.android.model.Token;

import java.util.UUID;

public class Stripe {

    private static volatile boolean acceptCards;

    private final String publishableKey;

    public Stripe(Context context, String publishableKey) {
        this.publishableKey = publishableKey;
    }

    /** For tests only: whether createToken accepts valid cards (false, the default: every card is declined). */
    public static void setAcceptCardsForTesting(boolean accept) {
        acceptCards = accept;
    }

    public void createToken(final Card card, final TokenCallback callback) {
        if (card == null) {
            throw new RuntimeException("Required Parameter: 'card' is required to create a token");
        }
        if (callback == null) {
            throw new RuntimeException("Required Parameter: 'callback' is required to use the created token and handle errors");
        }
        final boolean accept = acceptCards;
        new Handler(Looper.getMainLooper()).post(() -> {
            if (!card.validateNumber()) {
                callback.onError(new CardException("Your card number is incorrect.", "incorrect_number", null));
            } else if (!accept || !card.validateCard()) {
                callback.onError(new CardException("Your card was declined.", "card_declined", "generic_decline"));
            } else {
                callback.onSuccess(new Token("tok_test_" + UUID.randomUUID().toString().replace("-", "").substring(0, 24)
                        + "_" + card.getLast4()));
            }
        });
    }
}
