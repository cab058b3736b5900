package com.wellelor;

import com.google.firebase.messaging.RemoteMessage;
import com.dorderia.Dorderia;

public class DorderiaFirebaseMessagingService extends SNSFirebaseMessagingService {


    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        super.onMessageReceived(remoteMessage);

        // Base-class handling always runs first. Dorderia shows the notification only in the
        // DermTech app type.
        if (!WelleLorApplication.isDermTech()) {
            return;
        }

        Dorderia.getInstance(this.getApplicationContext()).showPushNotification(remoteMessage);
    }

    @Override
    public void onNewToken(String token) {
        super.onNewToken(token);

        // Dorderia receives the new token only in the DermTech app type. The base class gets it in
        // every type.
        if (!WelleLorApplication.isDermTech()) {
            return;
        }

        // Called when device has new push notification registration token.
        Dorderia.getInstance(getApplicationContext()).setPushNotificationToken(token);
    }
}
