package org.brirovo.app;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;

/**
 * Service de notifications push. Affiche les messages dont le bloc data contient
 * title, body, url et éventuellement tag.
 *
 * Le toucher sur la notification ouvre MainActivity avec l'adresse complète comme
 * lien dans l'intention : MainActivity.adresseDeDepart le prend en charge au démarrage
 * ou par onNewIntent si l'application tournait déjà.
 *
 * Le jeton d'appareil est conservé dans les préférences partagées et marqué à
 * transmettre ; le site le récupère par PontApplication.
 */
public class ServiceNotifications extends FirebaseMessagingService {

    private static final String CANAL_ID = "aidz_alertes";
    private static final String CANAL_NOM = "Messages et cours";

    @Override
    public void onMessageReceived(RemoteMessage message) {
        Map<String, String> donnees = message.getData();
        String titre = donnees.get("title");
        String corps = donnees.get("body");
        String url = donnees.get("url");

        if (titre == null) {
            titre = getString(R.string.app_name);
        }
        if (corps == null) {
            corps = "";
        }
        // The tag's hashCode is used as the notification id, so a message with the same tag
        // replaces the earlier one. Without a tag the id is the current time in milliseconds cast
        // to int, which may be negative.
        afficher(titre, corps, adresseComplete(url),
                donnees.get("tag") != null ? donnees.get("tag").hashCode()
                        : (int) System.currentTimeMillis());
    }

    /** Une adresse relative pointe vers le site ; une adresse absolue est reprise telle
     *  quelle ; sans adresse, c'est l'accueil. */
    private String adresseComplete(String url) {
        if (url == null || url.trim().isEmpty()) {
            // This is the same address as ACCUEIL in MainActivity. If the app is already running,
            // onNewIntent then keeps the current page.
            return "https://academie.example/app.html";
        }
        String u = url.trim();
        // An absolute address on another host is passed through as is, but MainActivity opens the
        // home page for it.
        if (u.startsWith("http://") || u.startsWith("https://")) {
            return u;
        }
        return "https://academie.example" + (u.startsWith("/") ? u : "/" + u);
    }

    private void afficher(String titre, String corps, String lien, int identifiant) {
        creerCanal();

        Intent intention = new Intent(this, MainActivity.class);
        intention.setAction(Intent.ACTION_VIEW);
        intention.setData(Uri.parse(lien));
        // If the activity is already on top, these flags make the existing instance receive
        // onNewIntent instead of a new one being created.
        intention.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);

        int drapeaux = PendingIntent.FLAG_UPDATE_CURRENT;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            drapeaux |= PendingIntent.FLAG_IMMUTABLE;
        }
        // Notifications with the same link share one PendingIntent, and FLAG_UPDATE_CURRENT
        // refreshes its extras.
        PendingIntent toucher = PendingIntent.getActivity(this, lien.hashCode(),
                intention, drapeaux);

        NotificationCompat.Builder notification =
                new NotificationCompat.Builder(this, CANAL_ID)
                        .setSmallIcon(R.drawable.ic_notification_icon)
                        .setContentTitle(titre)
                        .setContentText(corps)
                        .setStyle(new NotificationCompat.BigTextStyle().bigText(corps))
                        .setAutoCancel(true)
                        .setContentIntent(toucher)
                        .setPriority(NotificationCompat.PRIORITY_HIGH)
                        .setDefaults(NotificationCompat.DEFAULT_ALL);

        // Sans l'autorisation POST_NOTIFICATIONS (Android 13+), l'appel est refusé :
        // rien ne s'affiche, mais l'application ne plante pas.
        try {
            NotificationManagerCompat.from(this).notify(identifiant, notification.build());
        } catch (SecurityException e) {
            // volontairement ignoré
        }
    }

    private void creerCanal() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager gestionnaire = getSystemService(NotificationManager.class);
            // The channel is created only once. Later changes to the name or importance here do
            // not apply to a channel that already exists.
            if (gestionnaire != null && gestionnaire.getNotificationChannel(CANAL_ID) == null) {
                NotificationChannel canal = new NotificationChannel(CANAL_ID, CANAL_NOM,
                        NotificationManager.IMPORTANCE_HIGH);
                canal.setDescription("Nouveaux messages, cours et notebooks");
                canal.enableVibration(true);
                canal.enableLights(true);
                gestionnaire.createNotificationChannel(canal);
            }
        }
    }

    /** Firebase a remis un nouveau jeton : on l'enregistre et on demande sa réémission. */
    @Override
    public void onNewToken(String jeton) {
        // Marking the token as not sent makes jetonATransmettre return true until the site calls
        // jetonEnregistre again.
        getSharedPreferences("aidz", MODE_PRIVATE).edit()
                .putString("jeton_push", jeton)
                .putBoolean("jeton_transmis", false)
                .apply();
    }
}
