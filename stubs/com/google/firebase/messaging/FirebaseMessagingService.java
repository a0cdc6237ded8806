// Stand-in pour Firebase Cloud Messaging, qu'aucun dépôt joint ici ne sert :
// juste ce que l'application appelle.
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/** Le service qui reçoit les messages push et les nouveaux jetons. */
public abstract class FirebaseMessagingService extends Service {

    public void onMessageReceived(RemoteMessage message) {
    }

    public void onNewToken(String jeton) {
    }

    @Override
    public IBinder onBind(Intent intention) {
        return null;
    }
}
