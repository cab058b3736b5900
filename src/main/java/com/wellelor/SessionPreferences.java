package com.wellelor;

import android.content.Context;
import android.content.SharedPreferences;

import com.drmolescope.R;

/**
 * The session kept in the shared preferences between launches.
 */
class SessionPreferences {

    /**
     * Leaving the session removes the stored session id, so the next launch asks for a login
     * instead of reusing it. A session that stays logged in is kept as HttpRequest stored it.
     */
    static void setLoggedIn(Context context, boolean loggedIn) {
        if (loggedIn) {
            return;
        }
        SharedPreferences sharedPrefs = context.getSharedPreferences(context.getString(R.string.shared_preferences), Context.MODE_PRIVATE);
        sharedPrefs.edit().remove(context.getString(R.string.key_sessionid)).apply();
        sharedPrefs.edit().remove(context.getString(R.string.key_sessionid_expiry)).apply();
    }
}
