/*
 * Stand-in for Firebase's messaging service, which can't be had here: the Service to which the
 * host hands each received push. Not Google's code.
 */
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Nothing here calls onMessageReceived, unlike Firebase's service.
 */
public class FirebaseMessagingService extends Service {

    public void onMessageReceived(RemoteMessage remoteMessage) {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
