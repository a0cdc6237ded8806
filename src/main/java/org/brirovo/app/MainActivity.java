package org.brirovo.app;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.PowerManager;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.DownloadListener;
import android.webkit.PermissionRequest;
import android.webkit.URLUtil;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.firebase.messaging.FirebaseMessaging;

/**
 * Activité principale : un WebView en plein écran qui affiche le site.
 *
 * Sont traités ici :
 *   - les fichiers choisis depuis le site ;
 *   - le micro ;
 *   - les téléchargements (gestionnaire natif) ;
 *   - le bouton Retour, qui revient en arrière dans le site plutôt que fermer l'app.
 */
public class MainActivity extends AppCompatActivity {
    private static final String ACCUEIL = "https://academie.example/app.html";
    private static final String DOMAINE = "academie.example";
    private static final int DEMANDE_MICRO = 1001;
    private static final int DEMANDE_FICHIERS = 1002;

    private WebView vue;
    private ProgressBar progression;
    private LinearLayout ecranHorsLigne;
    private SwipeRefreshLayout rafraichir;
    private View ossature;
    private ValueCallback<Uri[]> retourFichiers;
    private PermissionRequest demandeMicroEnCours;
    private boolean chargementEnErreur = false;
    private boolean messagerie = false;
    private boolean premierAffichage = true;

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    protected void onCreate(Bundle sauvegarde) {
        super.onCreate(sauvegarde);
        // L'application quitte le thème de démarrage pour son thème normal.
        setTheme(R.style.ThemeAidz);
        // setTheme is called before this line so the layout is inflated with the normal theme and
        // not the launch theme.
        setContentView(R.layout.activity_main);

        vue = findViewById(R.id.vue);
        progression = findViewById(R.id.progression);
        ecranHorsLigne = findViewById(R.id.horsLigne);
        rafraichir = findViewById(R.id.rafraichir);
        ossature = findViewById(R.id.ossature);

        configurerVue();
        configurerRafraichissement();
        // Récupère le jeton de notifications à chaque démarrage.
        preparerNotifications();
        proposerExemptionBatterie();

        findViewById(R.id.boutonReessayer).setOnClickListener(v -> recharger());

        // Android 13 et plus : sans cette autorisation, les notifications n'apparaissent pas.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
                && ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS)
                        != PackageManager.PERMISSION_GRANTED) {
            // Request code 1003 has no branch in onRequestPermissionsResult. If the user refuses,
            // the refusal is caught later when ServiceNotifications posts a notification.
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.POST_NOTIFICATIONS}, 1003);
        }

        String depart = adresseDeDepart(getIntent());
        boolean accueil = ACCUEIL.equals(depart);

        // The saved WebView state is restored only when the launch would open the home page. A
        // saved state plus a link in the intent loads that link, and the history in the saved
        // state is dropped.
        if (sauvegarde != null && accueil) {
            // Reprise : l'état de la vue est restauré, on ne recharge pas.
            premierAffichage = false;
            vue.restoreState(sauvegarde);
        } else {
            ossature.setVisibility(View.VISIBLE);
            ouvrir(depart);
        }
    }

    /** Le lien de l'intention s'il appartient au site ; sinon l'accueil. */
    private String adresseDeDepart(Intent intent) {
        // Only an exact host match is accepted. A link to a subdomain, to another site or with no
        // host opens the home page.
        if (intent != null && intent.getData() != null) {
            Uri lien = intent.getData();
            if (DOMAINE.equals(lien.getHost())) {
                return lien.toString();
            }
        }
        return ACCUEIL;
    }

    /** Le système a remis un lien alors que l'application tournait déjà ; onCreate ne
     *  s'exécuterait pas, il faut donc intercepter l'intention ici. */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        String lien = adresseDeDepart(intent);
        // A link that resolves to the home page, including a foreign link, leaves the current page
        // in place.
        if (!ACCUEIL.equals(lien)) {
            ouvrir(lien);
        }
    }

    /** Réglages du WebView. */
    @SuppressLint("SetJavaScriptEnabled")
    private void configurerVue() {
        WebSettings p = vue.getSettings();

        // Le site est une application JavaScript : rien ne fonctionne sans cela.
        p.setJavaScriptEnabled(true);

        // Stockage local et base de données du site.
        p.setDomStorageEnabled(true);
        p.setDatabaseEnabled(true);

        // Adapte la page à la largeur réelle de l'écran au lieu de la rendre minuscule.
        p.setLoadWithOverviewMode(true);
        p.setUseWideViewPort(true);

        // Autorise les médias à démarrer sans geste préalable.
        p.setMediaPlaybackRequiresUserGesture(false);

        p.setSupportMultipleWindows(false);
        // Réseau normal, cache autorisé.
        p.setCacheMode(WebSettings.LOAD_DEFAULT);
        p.setJavaScriptCanOpenWindowsAutomatically(false);
        // Aucun contenu en clair (HTTP) dans une page HTTPS.
        p.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);

        // Cookies du site acceptés, cookies tiers refusés.
        CookieManager gestionnaire = CookieManager.getInstance();
        gestionnaire.setAcceptCookie(true);
        gestionnaire.setAcceptThirdPartyCookies(vue, false);

        vue.setWebViewClient(new ClientSite());
        vue.setWebChromeClient(new ClientInterface());
        vue.setDownloadListener(new TelechargementSupports());
        // Le pont vers le site (jeton de notifications, version).
        vue.addJavascriptInterface(new PontApplication(this), "AidzApp");
    }

    /**
     * Propose une seule fois l'exemption d'optimisation de la batterie, sans insister ensuite.
     */
    private void proposerExemptionBatterie() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return;
        }
        PowerManager puissance = (PowerManager) getSystemService(Context.POWER_SERVICE);
        if (puissance == null || puissance.isIgnoringBatteryOptimizations(getPackageName())) {
            return;
        }
        SharedPreferences prefs = getSharedPreferences("aidz", MODE_PRIVATE);
        if (prefs.getBoolean("batterie_demandee", false)) {
            return;
        }
        // The flag is written before the dialog appears. Dismissing, rotating or tapping "later"
        // therefore all count as already asked.
        prefs.edit().putBoolean("batterie_demandee", true).apply();

        new AlertDialog.Builder(this)
                .setTitle(R.string.batterie_titre)
                .setMessage(R.string.batterie_texte)
                .setPositiveButton(R.string.batterie_autoriser, (d, w) -> {
                    try {
                        startActivity(new Intent(
                                Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS,
                                Uri.parse("package:" + getPackageName())));
                    } catch (Exception e) {
                        // Repli sur l'écran des détails de l'application.
                        try {
                            startActivity(new Intent(
                                    Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                                    Uri.parse("package:" + getPackageName())));
                        } catch (Exception e2) {
                            Toast.makeText(this, R.string.batterie_manuel, Toast.LENGTH_LONG).show();
                        }
                    }
                })
                .setNegativeButton(R.string.batterie_plus_tard, null)
                .show();
    }

    /** Récupère le jeton Firebase ; s'il a changé, il est enregistré et marqué à transmettre au site. */
    private void preparerNotifications() {
        FirebaseMessaging.getInstance().getToken().addOnCompleteListener(task -> {
            if (task.isSuccessful() && task.getResult() != null) {
                SharedPreferences prefs = getSharedPreferences("aidz", MODE_PRIVATE);
                String connu = prefs.getString("jeton_push", "");
                String nouveau = task.getResult();
                // On the first run the stored token is "", so any token counts as new. An
                // unchanged token keeps the site's earlier confirmation.
                if (!nouveau.equals(connu)) {
                    prefs.edit().putString("jeton_push", nouveau)
                            .putBoolean("jeton_transmis", false).apply();
                }
            }
        });
    }

    /** Geste « glisser pour actualiser » : actif seulement si la page est tout en haut
     *  et hors de la messagerie. */
    private void configurerRafraichissement() {
        rafraichir.setColorSchemeResources(R.color.cyan);
        rafraichir.setOnRefreshListener(this::recharger);
        // While scrolling, the gesture comes back only at the very top. onPageStarted and
        // onPageFinished re-enable it without checking the scroll position.
        vue.getViewTreeObserver().addOnScrollChangedListener(
                () -> rafraichir.setEnabled(!messagerie && vue.getScrollY() == 0));
    }

    private void masquerOssature() {
        // After a restore, premierAffichage is already false, so the skeleton is never touched
        // again.
        if (!premierAffichage) {
            return;
        }
        premierAffichage = false;
        ossature.setVisibility(View.GONE);
    }

    /**
     * Vrai pour les pages de messagerie, où le glisser-pour-actualiser est désactivé.
     */
    private boolean estMessagerie(String adresse) {
        // The match is a plain substring anywhere in the URL, including the path or the query.
        return adresse != null && adresse.contains("messenger");
    }

    private void ouvrir(String adresse) {
        if (!reseauDisponible()) {
            afficherHorsLigne();
            return;
        }
        ecranHorsLigne.setVisibility(View.GONE);
        vue.setVisibility(View.VISIBLE);
        vue.loadUrl(adresse);
    }

    private void recharger() {
        // The flag is cleared first so an error from the previous load does not bring the offline
        // screen back after this reload.
        chargementEnErreur = false;
        if (!reseauDisponible()) {
            rafraichir.setRefreshing(false);
            afficherHorsLigne();
            return;
        }
        ecranHorsLigne.setVisibility(View.GONE);
        vue.setVisibility(View.VISIBLE);
        // Si rien n'avait pu s'afficher (démarrage sans réseau), on repart de l'accueil.
        if (vue.getUrl() == null) {
            vue.loadUrl(ACCUEIL);
        } else {
            vue.reload();
        }
    }

    private void afficherHorsLigne() {
        masquerOssature();
        vue.setVisibility(View.GONE);
        ecranHorsLigne.setVisibility(View.VISIBLE);
        progression.setVisibility(View.GONE);
    }

    private boolean reseauDisponible() {
        ConnectivityManager gestionnaire =
                (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no connectivity service available, the app behaves as if it were offline.
        if (gestionnaire == null) {
            return false;
        }
        NetworkInfo info = gestionnaire.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    /** Réponse à la demande d'accès au micro. */
    @Override
    public void onRequestPermissionsResult(int code, String[] perms, int[] resultats) {
        super.onRequestPermissionsResult(code, perms, resultats);
        // A null pending request means the WebView cancelled it in the meantime, so the result is
        // dropped.
        if (code == DEMANDE_MICRO && demandeMicroEnCours != null) {
            // An interrupted dialog can return an empty array, and that is treated as a refusal.
            boolean accorde = resultats.length > 0 && resultats[0] == PackageManager.PERMISSION_GRANTED;
            if (accorde) {
                demandeMicroEnCours.grant(new String[]{PermissionRequest.RESOURCE_AUDIO_CAPTURE});
            } else {
                demandeMicroEnCours.deny();
                Toast.makeText(this, R.string.micro_refuse, Toast.LENGTH_LONG).show();
            }
            demandeMicroEnCours = null;
        }
    }

    /** Réponse au sélecteur de fichiers ; les fichiers choisis partent vers le site. */
    @Override
    protected void onActivityResult(int code, int resultat, Intent intention) {
        super.onActivityResult(code, resultat, intention);
        // Results for other request codes, or arriving with no callback waiting, are ignored.
        if (code != DEMANDE_FICHIERS || retourFichiers == null) {
            return;
        }
        Uri[] fichiers = null;
        if (resultat == RESULT_OK && intention != null) {
            if (intention.getClipData() != null) {
                // Plusieurs fichiers choisis à la fois.
                int n = intention.getClipData().getItemCount();
                fichiers = new Uri[n];
                for (int i = 0; i < n; i++) {
                    fichiers[i] = intention.getClipData().getItemAt(i).getUri();
                }
            } else if (intention.getData() != null) {
                fichiers = new Uri[]{intention.getData()};
            }
        }
        // A null array tells the WebView the choice was cancelled. The callback is answered
        // exactly once and then cleared.
        retourFichiers.onReceiveValue(fichiers);
        retourFichiers = null;
    }

    /** Le bouton Retour revient d'abord en arrière dans le site avant de fermer l'application. */
    @Override
    public boolean onKeyDown(int touche, KeyEvent evenement) {
        if (touche == KeyEvent.KEYCODE_BACK && vue.canGoBack()) {
            vue.goBack();
            return true;
        }
        return super.onKeyDown(touche, evenement);
    }

    @Override
    protected void onPause() {
        super.onPause();
        vue.onPause();
        // Enregistre les cookies sur le stockage.
        CookieManager.getInstance().flush();
    }

    @Override
    protected void onResume() {
        super.onResume();
        vue.onResume();
    }

    @Override
    protected void onSaveInstanceState(Bundle sortie) {
        super.onSaveInstanceState(sortie);
        // This pairs with restoreState in onCreate.
        vue.saveState(sortie);
    }

    @Override
    protected void onDestroy() {
        if (vue != null) {
            vue.destroy();
        }
        super.onDestroy();
    }

    /**
     * Garde la navigation dans le site. Tout ce qui pointe hors du domaine s'ouvre dans
     * l'application habituelle du téléphone.
     */
    private class ClientSite extends WebViewClient {
        @Override
        public boolean shouldOverrideUrlLoading(WebView v, WebResourceRequest requete) {
            return gererLien(requete.getUrl());
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView v, String adresse) {
            // Older WebView versions call this String overload. Both overloads go through
            // gererLien.
            return gererLien(Uri.parse(adresse));
        }

        private boolean gererLien(Uri uri) {
            String hote = uri.getHost();
            if (hote != null && (hote.equals(DOMAINE) || hote.endsWith("." + DOMAINE))) {
                return false; // reste dans l'application
            }
            try {
                startActivity(new Intent(Intent.ACTION_VIEW, uri));
            } catch (Exception e) {
                Toast.makeText(MainActivity.this, "Aucune application ne peut ouvrir ce lien",
                        Toast.LENGTH_SHORT).show();
            }
            // true means the WebView never loads the link itself, even if no app could open it.
            return true;
        }

        @Override
        public void onPageStarted(WebView v, String adresse, Bitmap icone) {
            chargementEnErreur = false;
            messagerie = estMessagerie(adresse);
            // Le tirer-pour-rafraîchir est coupé sur la messagerie.
            rafraichir.setEnabled(!messagerie);
            progression.setVisibility(View.VISIBLE);
            // This is repeated in onPageFinished, where the new document is sure to exist.
            marquerModeApplication(v);
        }

        @Override
        public void onPageCommitVisible(WebView v, String adresse) {
            super.onPageCommitVisible(v, adresse);
            // Premier rendu visible : l'ossature peut disparaître.
            masquerOssature();
        }

        @Override
        public void onPageFinished(WebView v, String adresse) {
            masquerOssature();
            progression.setVisibility(View.GONE);
            rafraichir.setRefreshing(false);
            rafraichir.setEnabled(!messagerie);
            marquerModeApplication(v);
            // Enregistre les cookies sur le stockage.
            CookieManager.getInstance().flush();

            // La page principale a échoué : écran hors ligne.
            if (chargementEnErreur) {
                afficherHorsLigne();
            }
        }

        /**
         * Pose la classe CSS mode-application sur l'élément racine, pour signaler au site
         * qu'il s'exécute dans l'application.
         */
        private void marquerModeApplication(WebView v) {
            v.evaluateJavascript(
                    "document.documentElement.classList.add('mode-application');", null);
        }

        @Override
        public void onReceivedError(WebView v, WebResourceRequest requete, WebResourceError erreur) {
            // Seul l'échec de la page principale compte, pas celui d'une ressource isolée.
            if (requete.isForMainFrame()) {
                chargementEnErreur = true;
            }
        }
    }

    /**
     * Suit la progression du chargement et relaie les demandes d'accès au micro du site.
     */
    private class ClientInterface extends WebChromeClient {
        @Override
        public void onProgressChanged(WebView v, int pourcentage) {
            progression.setProgress(pourcentage);
            // The bar is hidden once progress reaches 100.
            progression.setVisibility(pourcentage < 100 ? View.VISIBLE : View.GONE);
        }

        @Override
        public void onPermissionRequest(PermissionRequest requete) {
            // Le rappel peut arriver hors du fil d'interface : on se replace dessus.
            runOnUiThread(() -> {
                boolean demande = false;
                for (String ressource : requete.getResources()) {
                    if (PermissionRequest.RESOURCE_AUDIO_CAPTURE.equals(ressource)) {
                        demande = true;
                        break;
                    }
                }
                // A request without audio, for example camera only, is denied as a whole. A
                // request for audio and camera gets audio only.
                if (!demande) {
                    requete.deny();
                    return;
                }
                if (ContextCompat.checkSelfPermission(MainActivity.this,
                        Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED) {
                    requete.grant(new String[]{PermissionRequest.RESOURCE_AUDIO_CAPTURE});
                } else {
                    // Android affiche sa boîte de dialogue ; la réponse arrive dans onRequestPermissionsResult.
                    demandeMicroEnCours = requete;
                    ActivityCompat.requestPermissions(MainActivity.this,
                            new String[]{Manifest.permission.RECORD_AUDIO}, DEMANDE_MICRO);
                }
            });
        }

        @Override
        public void onPermissionRequestCanceled(PermissionRequest requete) {
            // Clearing the request keeps a late permission result from answering a request that
            // was already cancelled.
            demandeMicroEnCours = null;
        }

        /** Le site demande un fichier : on ouvre le sélecteur système. */
        @Override
        public boolean onShowFileChooser(WebView v, ValueCallback<Uri[]> rappel,
                                         FileChooserParams parametres) {
            // A previous callback still waiting is answered with null before it is replaced. The
            // WebView expects exactly one answer per callback.
            if (retourFichiers != null) {
                retourFichiers.onReceiveValue(null);
            }
            retourFichiers = rappel;
            try {
                Intent intention = parametres.createIntent();
                intention.addCategory(Intent.CATEGORY_OPENABLE);
                startActivityForResult(intention, DEMANDE_FICHIERS);
                return true;
            } catch (Exception e) {
                // Returning false tells the WebView the chooser did not open, so rappel is not
                // kept and a later onActivityResult ignores it.
                retourFichiers = null;
                Toast.makeText(MainActivity.this, "Impossible d'ouvrir le sélecteur de fichiers",
                        Toast.LENGTH_SHORT).show();
                return false;
            }
        }
    }

    /** Les téléchargements passent par le gestionnaire natif, vers le dossier Téléchargements. */
    private class TelechargementSupports implements DownloadListener {
        @Override
        public void onDownloadStart(String adresse, String agent, String entetes,
                                    String typeMime, long taille) {
            try {
                DownloadManager.Request requete = new DownloadManager.Request(Uri.parse(adresse));
                // The file name is derived from the URL, the Content-Disposition header and the
                // MIME type, in that order of preference.
                String nom = URLUtil.guessFileName(adresse, entetes, typeMime);
                requete.setTitle(nom);
                requete.setDescription(getString(R.string.app_name));
                requete.setNotificationVisibility(
                        DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
                requete.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, nom);
                // DownloadManager does not share the WebView's cookies. The session cookie and the
                // same User-Agent are copied so the server sees the same client.
                String cookie = CookieManager.getInstance().getCookie(adresse);
                if (cookie != null) {
                    requete.addRequestHeader("Cookie", cookie);
                }
                requete.addRequestHeader("User-Agent", agent);

                DownloadManager systeme = (DownloadManager) getSystemService(Context.DOWNLOAD_SERVICE);
                // With no download service, the download is silently skipped and no toast appears.
                if (systeme != null) {
                    systeme.enqueue(requete);
                    Toast.makeText(MainActivity.this, R.string.telechargement_lance,
                            Toast.LENGTH_SHORT).show();
                }
            } catch (Exception e) {
                Toast.makeText(MainActivity.this, "Téléchargement impossible",
                        Toast.LENGTH_SHORT).show();
            }
        }
    }
}
