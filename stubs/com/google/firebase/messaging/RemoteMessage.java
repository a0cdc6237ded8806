// Stand-in pour Firebase Cloud Messaging, qu'aucun dépôt joint ici ne sert :
// juste ce que l'application appelle.
package com.google.firebase.messaging;

import java.util.Collections;
import java.util.Map;

/** Un message push : le bloc data envoyé par le serveur. */
public class RemoteMessage {
    private final Map<String, String> donnees;

    /**
     * Firebase's constructor takes a Bundle, not a map.
     */
    public RemoteMessage(Map<String, String> donnees) {
        this.donnees = Collections.unmodifiableMap(donnees);
    }

    public Map<String, String> getData() {
        return donnees;
    }
}
