// Stand-in for creditcardentry's CardValidCallback: told when the entered card becomes valid.
package com.devmarvel.creditcardentry.library;

public interface CardValidCallback {
    void cardValid(CreditCard card);
}
