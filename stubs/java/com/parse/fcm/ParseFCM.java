// Stand-in for Parse's FCM support (ParseFCM): registers the push token with the current installation.
package com.parse.fcm;

import com.parse.ParseInstallation;

public class ParseFCM {

    public static void register(String token) {
        if (token == null) return;
        ParseInstallation installation = ParseInstallation.getCurrentInstallation();
        installation.put("deviceToken", token);
        installation.put("pushType", "gcm");
        installation.saveInBackground();
    }
}
