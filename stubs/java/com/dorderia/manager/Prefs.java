// Stand-in for the Dorderia marketing SDK's Prefs: whether an in-app message is showing, and the campaign actions
// taken, kept in memory (the real SDK sends them to the marketing servers).
package com.dorderia.manager;

import android.content.Context;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class Prefs {

    private static Prefs instance;

    public volatile boolean inAppShowing;
    private final List<String> trackedActions = Collections.synchronizedList(new ArrayList<>());

    public static synchronized Prefs getInstance(Context context) {
        if (instance == null) {
            instance = new Prefs();
        }
        return instance;
    }

    public void trackAction(String campaignId) {
        trackedActions.add(campaignId);
    }
}
