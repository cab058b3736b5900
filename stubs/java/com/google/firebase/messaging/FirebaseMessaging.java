// Stand-in for Firebase Cloud Messaging's FirebaseMessaging. No Google service is reached here: getToken hands out
// this installation's registration token, made on the device the first time (an installation id and a random
// part, in the shape of a real token) and kept in the app's preferences, so the same token comes back until the
// app's data is cleared.
package com.google.firebase.messaging;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.security.SecureRandom;

public class FirebaseMessaging {

    private static final FirebaseMessaging instance = new FirebaseMessaging();

    public static FirebaseMessaging getInstance() {
        return instance;
    }

    public Task<String> getToken() {
        try {
            // the app's context, which the real library takes when the app starts (FirebaseInitProvider)
            Context app = (Context) Class.forName("android.app.ActivityThread").getMethod("currentApplication").invoke(null);
            SharedPreferences prefs = app.getSharedPreferences("com.google.firebase.messaging", Context.MODE_PRIVATE);
            synchronized (instance) {
                String token = prefs.getString("token", null);
                if (token == null) {
                    token = random(16).substring(0, 22) + ":APA91b" + random(105);
                    prefs.edit().putString("token", token).commit();
                }
                return Tasks.forResult(token);
            }
        } catch (ReflectiveOperationException e) {
            return Tasks.forException(e);
        }
    }

    private static String random(int bytes) {
        byte[] b = new byte[bytes];
        new SecureRandom().nextBytes(b);
        return Base64.encodeToString(b, Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING);
    }
}
