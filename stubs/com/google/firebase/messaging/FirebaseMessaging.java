// Stand-in pour Firebase Cloud Messaging, qu'aucun dépôt joint ici ne sert :
// juste ce que l'application appelle.
package com.google.firebase.messaging;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.UUID;

/** Le point d'entrée de Firebase Cloud Messaging : le jeton de cet appareil. */
public class FirebaseMessaging {
    private static FirebaseMessaging instance;

    private final String jeton = UUID.randomUUID().toString();

    public static synchronized FirebaseMessaging getInstance() {
        if (instance == null) {
            instance = new FirebaseMessaging();
        }
        return instance;
    }

    /** Le jeton de cet appareil, tiré au hasard une fois pour toute la vie du processus. */
    public Task<String> getToken() {
        // Done at once; Firebase's may finish later.
        return Tasks.forResult(jeton);
    }
}
