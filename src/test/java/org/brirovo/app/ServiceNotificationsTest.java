/*
 * Robolectric tests that feed data-only push messages to ServiceNotifications and read back what
 * it posts through the shadow NotificationManager. recevoir builds the data map, delivers it and
 * finds the posted notification by the hash of its tag, so the tests require the service to use
 * that hash as the notification id. toucher recovers the intent behind a notification's tap
 * action; one test starts MainActivity with it to check the page loaded.
 */
package org.brirovo.app;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.google.firebase.messaging.RemoteMessage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNotificationManager;

import java.util.HashMap;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class ServiceNotificationsTest {
    /**
     * JUnit creates a new instance for each test, so every test gets a freshly set-up service.
     */
    private final ServiceNotifications service = Robolectric.setupService(ServiceNotifications.class);
    private final ShadowNotificationManager notifications = shadowOf((NotificationManager)
            RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE));

    /**
     * A null title or url leaves its key out of the map entirely; the body is fixed, and the tag
     * must not be null because its hash is used as the id.
     */
    private Notification recevoir(String titre, String url, String tag) {
        Map<String, String> donnees = new HashMap<>();
        if (titre != null) {
            donnees.put("title", titre);
        }
        donnees.put("body", "Votre cours commence");
        if (url != null) {
            donnees.put("url", url);
        }
        donnees.put("tag", tag);
        service.onMessageReceived(new RemoteMessage(donnees));
        // Notifications are looked up by id tag.hashCode(), so two messages with the same tag
        // address the same notification.
        return notifications.getNotification(tag.hashCode());
    }

    private static Intent toucher(Notification notification) {
        // The shadow PendingIntent gives back the intent saved when the tap action was built.
        return shadowOf(notification.contentIntent).getSavedIntent();
    }

    @Test
    public void messageAfficheEtOuvreSaPage() {
        Notification notification = recevoir("Nouveau message", "/messages/7", "messages");
        // Posting needs a channel, and the service uses aidz_alertes.
        assertEquals("aidz_alertes", notification.getChannelId());
        assertEquals("Nouveau message", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Votre cours commence", notification.extras.getString(Notification.EXTRA_TEXT));

        // The tap intent, given to a new activity, makes it load the relative path resolved
        // against the site.
        MainActivity activite = Robolectric.buildActivity(MainActivity.class, toucher(notification)).setup().get();
        assertEquals("https://academie.example/messages/7",
                shadowOf((android.webkit.WebView) activite.findViewById(R.id.vue)).getLastLoadedUrl());
    }

    @Test
    public void adresseTitreEtEtiquette() {
        // A path without a leading slash resolves the same way, and an absolute address on another
        // host is kept as it is.
        assertEquals("https://academie.example/cours/3", toucher(recevoir("A", "cours/3", "a")).getDataString());
        assertEquals("https://ailleurs.example/x", toucher(recevoir("B", "https://ailleurs.example/x", "b")).getDataString());
        Notification sansRien = recevoir(null, null, "c");
        // With no url the tap opens the home page, and with no title Aidz is shown.
        assertEquals("https://academie.example/app.html", toucher(sansRien).getDataString());
        assertEquals("Aidz", sansRien.extras.getString(Notification.EXTRA_TITLE));
        assertEquals(3, notifications.size());

        // A second message with tag a replaces the first: the count stays at 3 and the title
        // changes to Autre.
        recevoir("Autre", "/cours/4", "a");
        assertEquals(3, notifications.size());
        assertEquals("Autre", notifications.getNotification("a".hashCode()).extras.getString(Notification.EXTRA_TITLE));
    }
}
