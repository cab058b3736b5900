// Stand-in for Firebase Cloud Messaging's FirebaseMessaging. Without Google services no registration token can be
// had, so getToken fails with IOException("SERVICE_NOT_AVAILABLE"), as the real one does on a device without them.
package com.google.firebase.messaging;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.io.IOException;

public class FirebaseMessaging {

    private static final FirebaseMessaging instance = new FirebaseMessaging();

    public static FirebaseMessaging getInstance() {
        return instance;
    }

    public Task<String> getToken() {
        return Tasks.forException(new IOException("SERVICE_NOT_AVAILABLE"));
    }
}
