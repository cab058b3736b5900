// Stand-in for the Facebook SDK's AppEventsLogger: keeps the logged events in memory (the real one sends them to
// Facebook).
package com.facebook.appevents;

import android.content.Context;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Currency;
import java.util.List;

public class AppEventsLogger {

    private static final List<String> loggedEvents = Collections.synchronizedList(new ArrayList<>());

    private AppEventsLogger() {
    }

    public static AppEventsLogger newLogger(Context context) {
        return new AppEventsLogger();
    }

    public void logEvent(String eventName) {
        loggedEvents.add(eventName);
    }

    public void logPurchase(BigDecimal purchaseAmount, Currency currency) {
        loggedEvents.add("fb_mobile_purchase " + purchaseAmount + " " + currency.getCurrencyCode());
    }
}
