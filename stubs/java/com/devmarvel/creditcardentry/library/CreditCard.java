// Stand-in for creditcardentry's CreditCard: the card details the form holds (here the card number).
package com.devmarvel.creditcardentry.library;

public class CreditCard {

    private final String cardNumber;

    public CreditCard(String cardNumber) {
        this.cardNumber = cardNumber;
    }

    public String getCardNumber() {
        return cardNumber;
    }
}
