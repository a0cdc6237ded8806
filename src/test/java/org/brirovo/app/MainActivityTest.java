/*
 * Robolectric tests that drive MainActivity by calling its WebView clients, intents, key events
 * and permission results by hand, then check the views shown, the addresses loaded and the
 * activities started. Each test starts the activity through demarrer, which builds it, drains the
 * main looper and stores the activity, its WebView and that WebView's shadow in fields read by
 * later steps. Calling demarrer again within a test replaces all of them. Hand-built
 * WebResourceRequest and PermissionRequest objects are passed straight to the clients in place of
 * a real page load. Some tests depend on state that survives a second start in the same test, such
 * as a granted permission, a dialog already offered or a token marked as sent.
 */
package org.brirovo.app;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.DownloadManager;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.provider.Settings;
import android.util.Pair;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.PermissionRequest;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.appcompat.app.AlertDialog;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.firebase.messaging.FirebaseMessaging;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * Address the activity is expected to load on a plain launch, after a retry, and when an
     * incoming link points at another host.
     */
    private static final String ACCUEIL = "https://academie.example/app.html";

    private final Application application = RuntimeEnvironment.getApplication();
    /**
     * The four fields below stay null until demarrer runs, and each later call to demarrer
     * overwrites them.
     */
    private ActivityController<MainActivity> controleur;
    private MainActivity activite;
    private WebView vue;
    private ShadowWebView ombre;

    /**
     * setup() runs the whole create, start and resume sequence, so the WebView is already
     * configured when the fields are captured.
     */
    private void demarrer(Intent intention) {
        controleur = Robolectric.buildActivity(MainActivity.class, intention).setup();
        // Draining the main looper makes sure work posted during startup has run before any test
        // asserts.
        shadowOf(getMainLooper()).idle();
        activite = controleur.get();
        vue = activite.findViewById(R.id.vue);
        ombre = shadowOf(vue);
    }

    private void demarrer() {
        // The package's launcher intent carries no data address, so the activity should fall back
        // to ACCUEIL.
        demarrer(application.getPackageManager().getLaunchIntentForPackage("org.brirovo.app"));
    }

    private int visibilite(int id) {
        return activite.findViewById(id).getVisibility();
    }

    /**
     * Builds a VIEW intent like the one an opened web link delivers.
     */
    private static Intent lien(String adresse) {
        return new Intent(Intent.ACTION_VIEW, Uri.parse(adresse));
    }

    /**
     * Only the address and the main-frame flag vary between tests; the method is fixed to GET and
     * the headers are null.
     */
    private static WebResourceRequest requete(String adresse, boolean pagePrincipale) {
        return new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(adresse); }
            public boolean isForMainFrame() { return pagePrincipale; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return true; }
            public String getMethod() { return "GET"; }
            public java.util.Map<String, String> getRequestHeaders() { return null; }
        };
    }

    /** Demande d'accès du site, qui retient la réponse. */
    private static class DemandeSite extends PermissionRequest {
        private final String ressource;
        /**
         * These stay null and false until the activity answers, so a test can tell a grant, a
         * denial and no answer apart.
         */
        String[] accordees;
        boolean refusee;

        DemandeSite(String ressource) { this.ressource = ressource; }
        /**
         * The origin is the site's own host, so only the requested resource decides how the
         * activity answers.
         */
        public Uri getOrigin() { return Uri.parse("https://academie.example"); }
        public String[] getResources() { return new String[]{ressource}; }
        public void grant(String[] ressources) { accordees = ressources; }
        public void deny() { refusee = true; }
    }

    @Test
    public void demarrage() {
        demarrer();
        // The placeholder skeleton must be visible until the page first becomes visible.
        assertEquals(View.VISIBLE, visibilite(R.id.ossature));
        assertEquals(ACCUEIL, ombre.getLastLoadedUrl());

        WebViewClient client = ombre.getWebViewClient();
        // Callbacks are fired in WebView's order: started, progress, commit visible, finished.
        client.onPageStarted(vue, ACCUEIL, null);
        ombre.getWebChromeClient().onProgressChanged(vue, 40);
        assertEquals(View.VISIBLE, visibilite(R.id.progression));
        // Only the last evaluated script is checked, and it must name the mode-application class.
        assertTrue(ombre.getLastEvaluatedJavascript().contains("'mode-application'"));
        client.onPageCommitVisible(vue, ACCUEIL);
        assertEquals(View.GONE, visibilite(R.id.ossature));
        client.onPageFinished(vue, ACCUEIL);
        assertEquals(View.GONE, visibilite(R.id.progression));
    }

    @Test
    public void horsLigneAuDemarragePuisReessayer() {
        // The real network info is saved so it can be restored before the retry; setting null
        // leaves no active network at launch.
        ConnectivityManager reseaux = (ConnectivityManager) application.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo reseau = reseaux.getActiveNetworkInfo();
        shadowOf(reseaux).setActiveNetworkInfo(null);
        demarrer();
        assertEquals(View.VISIBLE, visibilite(R.id.horsLigne));
        assertEquals(View.GONE, visibilite(R.id.vue));
        assertEquals(View.GONE, visibilite(R.id.progression));
        // While offline, no address is loaded at all.
        assertNull(ombre.getLastLoadedUrl());

        // The connection is restored before the click so the retry finds a network and loads
        // ACCUEIL.
        shadowOf(reseaux).setActiveNetworkInfo(reseau);
        activite.findViewById(R.id.boutonReessayer).performClick();
        assertEquals(View.GONE, visibilite(R.id.horsLigne));
        assertEquals(View.VISIBLE, visibilite(R.id.vue));
        assertEquals(ACCUEIL, ombre.getLastLoadedUrl());
    }

    @Test
    public void seulEchecDeLaPagePrincipaleMontreHorsLigne() {
        demarrer();
        WebViewClient client = ombre.getWebViewClient();
        client.onPageStarted(vue, ACCUEIL, null);
        // A failure on a sub-resource (isForMainFrame false) must not switch to the offline
        // screen.
        client.onReceivedError(vue, requete("https://academie.example/logo.png", false), null);
        client.onPageFinished(vue, ACCUEIL);
        assertEquals(View.GONE, visibilite(R.id.horsLigne));

        client.onPageStarted(vue, ACCUEIL, null);
        // The same failure on the main frame, followed by onPageFinished, hides the WebView and
        // shows the offline screen.
        client.onReceivedError(vue, requete(ACCUEIL, true), null);
        client.onPageFinished(vue, ACCUEIL);
        assertEquals(View.VISIBLE, visibilite(R.id.horsLigne));
        assertEquals(View.GONE, visibilite(R.id.vue));
    }

    @Test
    public void glisserPourActualiserSaufSurLaMessagerie() {
        demarrer();
        SwipeRefreshLayout rafraichir = activite.findViewById(R.id.rafraichir);
        // SwipeRefreshLayout has no getter for its listener, so it is read from the private
        // mListener field, and calling it acts as a pull.
        SwipeRefreshLayout.OnRefreshListener ecouteur = ReflectionHelpers.getField(rafraichir, "mListener");
        ecouteur.onRefresh();
        assertEquals(1, ombre.getReloadInvocations());

        WebViewClient client = ombre.getWebViewClient();
        // A messenger address disables pull-to-refresh from page start, and it stays disabled
        // after the page finishes.
        client.onPageStarted(vue, "https://academie.example/messenger/12", null);
        assertFalse(rafraichir.isEnabled());
        client.onPageFinished(vue, "https://academie.example/messenger/12");
        assertFalse(rafraichir.isEnabled());
        // Starting any other page enables it again.
        client.onPageStarted(vue, "https://academie.example/cours", null);
        assertTrue(rafraichir.isEnabled());
    }

    @Test
    public void liensDuSiteRestentLesAutresSortent() {
        demarrer();
        WebViewClient client = ombre.getWebViewClient();
        // Both the site's host and its subdomain return false, so the WebView loads them itself.
        assertFalse(client.shouldOverrideUrlLoading(vue, requete("https://academie.example/cours", true)));
        assertFalse(client.shouldOverrideUrlLoading(vue, requete("https://video.academie.example/1", true)));

        // A foreign host returns true and is handed to the system as a VIEW intent.
        assertTrue(client.shouldOverrideUrlLoading(vue, requete("https://ailleurs.example/page", true)));
        Intent sortie = shadowOf(activite).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, sortie.getAction());
        assertEquals("https://ailleurs.example/page", sortie.getDataString());

        // With activity checking on, Robolectric finds no handler for the intent, so the second
        // call takes the branch that shows a toast.
        shadowOf(application).checkActivities(true);
        assertTrue(client.shouldOverrideUrlLoading(vue, requete("https://ailleurs.example/page", true)));
        assertEquals("Aucune application ne peut ouvrir ce lien", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void liensRemisALApplication() {
        // A link to the site's own host is loaded in place of ACCUEIL.
        demarrer(lien("https://academie.example/cours/12"));
        assertEquals("https://academie.example/cours/12", ombre.getLastLoadedUrl());

        // A link that arrives while the activity runs is loaded at once.
        controleur.newIntent(lien("https://academie.example/messages/4"));
        assertEquals("https://academie.example/messages/4", ombre.getLastLoadedUrl());

        // A link to another host is ignored, and the fresh activity loads ACCUEIL.
        demarrer(lien("https://ailleurs.example/cours/12"));
        assertEquals(ACCUEIL, ombre.getLastLoadedUrl());
    }

    @Test
    public void fichiersChoisisRenvoyesAuSite() {
        demarrer();
        List<Uri[]> recus = new ArrayList<>();
        WebChromeClient.FileChooserParams parametres = new WebChromeClient.FileChooserParams() {
            public Intent createIntent() { return new Intent(Intent.ACTION_GET_CONTENT).setType("*/*"); }
            // Multiple selection is declared, so a result can arrive either as one data address or
            // as ClipData.
            public int getMode() { return MODE_OPEN_MULTIPLE; }
            public String[] getAcceptTypes() { return new String[]{"*/*"}; }
            public boolean isCaptureEnabled() { return false; }
            public CharSequence getTitle() { return null; }
            public String getFilenameHint() { return null; }
        };
        Uri a = Uri.parse("content://docs/a");
        Uri b = Uri.parse("content://docs/b");
        ShadowActivity ombreActivite = shadowOf(activite);

        // Returning true means the activity keeps the callback; the chooser it starts must ask
        // only for openable documents.
        assertTrue(ombre.getWebChromeClient().onShowFileChooser(vue, recus::add, parametres));
        Intent selecteur = ombreActivite.peekNextStartedActivityForResult().intent;
        assertTrue(selecteur.hasCategory(Intent.CATEGORY_OPENABLE));
        // A single pick sent as getData reaches the site as a one-element array.
        ombreActivite.receiveResult(selecteur, Activity.RESULT_OK, new Intent().setData(a));

        // Each later result is delivered with the first chooser intent again.
        ombre.getWebChromeClient().onShowFileChooser(vue, recus::add, parametres);
        Intent plusieurs = new Intent();
        // Two ClipData items, a then b, must reach the site in that order.
        ClipData choix = ClipData.newRawUri("", a);
        choix.addItem(new ClipData.Item(b));
        plusieurs.setClipData(choix);
        ombreActivite.receiveResult(selecteur, Activity.RESULT_OK, plusieurs);

        ombre.getWebChromeClient().onShowFileChooser(vue, recus::add, parametres);
        // A cancel hands null to the callback, so the site is still answered.
        ombreActivite.receiveResult(selecteur, Activity.RESULT_CANCELED, null);

        // One callback per chooser: three choosers give three entries, and no result is dropped or
        // doubled.
        assertEquals(3, recus.size());
        assertArrayEquals(new Uri[]{a}, recus.get(0));
        assertArrayEquals(new Uri[]{a, b}, recus.get(1));
        assertNull(recus.get(2));
    }

    /** Android répond à la dernière demande d'autorisation, comme sa boîte de dialogue. */
    private void repondre(String permission, int resultat) {
        // Robolectric records a permission request as a started activity, so the next one is taken
        // and answered with one-element name and result arrays in the platform's result format.
        shadowOf(activite).receiveResult(shadowOf(activite).getNextStartedActivity(), Activity.RESULT_OK,
                new Intent().putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, new String[]{permission})
                        .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, new int[]{resultat}));
    }

    @Test
    public void microAccordeOuDemandeOuRefuse() {
        demarrer();
        // The notification request made at startup is answered first, so the next request answered
        // below is the microphone one.
        repondre(Manifest.permission.POST_NOTIFICATIONS, PackageManager.PERMISSION_GRANTED);
        WebChromeClient chrome = ombre.getWebChromeClient();
        DemandeSite camera = new DemandeSite(PermissionRequest.RESOURCE_VIDEO_CAPTURE);
        // Camera access is denied at once, with no system prompt.
        chrome.onPermissionRequest(camera);
        assertTrue(camera.refusee);

        DemandeSite refusee = new DemandeSite(PermissionRequest.RESOURCE_AUDIO_CAPTURE);
        chrome.onPermissionRequest(refusee);
        // The microphone request is sent to the system with request code 1001.
        assertEquals(1001, shadowOf(activite).getLastRequestedPermission().requestCode);
        // If the user refuses, the site is denied and a toast explains why.
        repondre(Manifest.permission.RECORD_AUDIO, PackageManager.PERMISSION_DENIED);
        assertTrue(refusee.refusee);
        assertEquals(activite.getString(R.string.micro_refuse), ShadowToast.getTextOfLatestToast());

        DemandeSite accordee = new DemandeSite(PermissionRequest.RESOURCE_AUDIO_CAPTURE);
        chrome.onPermissionRequest(accordee);
        // If the user accepts, the site is granted only audio capture.
        repondre(Manifest.permission.RECORD_AUDIO, PackageManager.PERMISSION_GRANTED);
        assertArrayEquals(new String[]{PermissionRequest.RESOURCE_AUDIO_CAPTURE}, accordee.accordees);

        // Once the permission is held, the site is granted directly and no prompt is needed.
        shadowOf(application).grantPermissions(Manifest.permission.RECORD_AUDIO);
        DemandeSite directe = new DemandeSite(PermissionRequest.RESOURCE_AUDIO_CAPTURE);
        chrome.onPermissionRequest(directe);
        assertArrayEquals(new String[]{PermissionRequest.RESOURCE_AUDIO_CAPTURE}, directe.accordees);
    }

    @Test
    public void telechargementConfieAuGestionnaire() {
        demarrer();
        String adresse = "https://academie.example/docs/cours.pdf";
        // A session cookie is stored for the address, so the download request must carry it.
        CookieManager.getInstance().setCookie(adresse, "session=abc");
        // The arguments are address, user agent, content disposition (null here), MIME type and
        // length; the file name has to come from the address.
        ombre.getDownloadListener().onDownloadStart(adresse, "Agent", null, "application/pdf", 10);

        DownloadManager systeme = (DownloadManager) application.getSystemService(Context.DOWNLOAD_SERVICE);
        assertEquals(1, shadowOf(systeme).getRequestCount());
        DownloadManager.Request requete = shadowOf(systeme).getRequest(0);
        assertEquals(Uri.parse(adresse), shadowOf(requete).getUri());
        // The title and the file name in the public Download folder both come from the last path
        // segment, cours.pdf.
        assertEquals("cours.pdf", shadowOf(requete).getTitle());
        assertTrue(shadowOf(requete).getDestination().toString().endsWith("/Download/cours.pdf"));
        assertTrue(shadowOf(requete).getRequestHeaders().contains(Pair.create("Cookie", "session=abc")));
        assertEquals(activite.getString(R.string.telechargement_lance), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void retourDansLeSitePuisQuitte() {
        demarrer();
        // With history, the back key is consumed and goes back one page.
        ombre.setCanGoBack(true);
        assertTrue(activite.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        assertEquals(1, ombre.getGoBackInvocations());

        ombre.setCanGoBack(false);
        // Without history, a full press and release of back causes no further goBack and finishes
        // the activity.
        activite.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        activite.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        assertEquals(1, ombre.getGoBackInvocations());
        assertTrue(activite.isFinishing());
    }

    @Test
    public void exemptionBatterieProposeeUneSeuleFois() {
        demarrer();
        // The first start shows a dialog offering to lift battery optimisation.
        AlertDialog dialogue = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialogue.isShowing());
        // Earlier started activities, such as the startup permission request, are cleared so the
        // next one is the settings screen.
        shadowOf(activite).clearNextStartedActivities();
        dialogue.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The looper is drained so the click handler's work has run before the started intent is
        // read.
        shadowOf(getMainLooper()).idle();
        Intent demande = shadowOf(activite).getNextStartedActivity();
        assertEquals(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, demande.getAction());
        // The request is aimed at this app through a package: address.
        assertEquals("package:org.brirovo.app", demande.getDataString());

        // The dialog list persists across both starts, so a count of one shows the second start
        // did not offer it again.
        demarrer();
        assertEquals(1, ShadowDialog.getShownDialogs().size());
    }

    @Test
    public void autorisationDesNotificationsDemandeeSiAbsente() {
        demarrer();
        // Without the notification permission, startup asks for it and for nothing else.
        assertArrayEquals(new String[]{Manifest.permission.POST_NOTIFICATIONS},
                shadowOf(activite).getLastRequestedPermission().requestedPermissions);

        // Once it is granted, a new activity asks for no permission.
        shadowOf(application).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        demarrer();
        assertNull(shadowOf(activite).getLastRequestedPermission());
    }

    @Test
    public void jetonPushTransmisAuSiteParLePont() {
        demarrer();
        // getInstance returns one shared object and getToken returns an already completed task, so
        // getResult gives the token the activity also read.
        String jeton = FirebaseMessaging.getInstance().getToken().getResult();
        // The bridge is registered on the WebView under the name AidzApp.
        PontApplication pont = (PontApplication) ombre.getJavascriptInterface("AidzApp");
        assertEquals(jeton, pont.jetonNotifications());
        // A newly read token is marked as still to be sent to the site.
        assertTrue(pont.jetonATransmettre());

        // After the site confirms, even a fresh start leaves nothing to send; the check goes
        // through the first bridge object.
        pont.jetonEnregistre();
        demarrer();
        assertFalse(pont.jetonATransmettre());

        // A new token from the service replaces the stored one and must be sent again.
        Robolectric.setupService(ServiceNotifications.class).onNewToken("jeton-neuf");
        assertEquals("jeton-neuf", pont.jetonNotifications());
        assertTrue(pont.jetonATransmettre());
        // version() reports the build's version name.
        assertEquals(BuildConfig.VERSION_NAME, pont.version());
    }
}
