package org.brirovo.app;

import android.content.Context;
import android.webkit.JavascriptInterface;

/**
 * Ce que le site JavaScript peut demander à la partie native de l'application.
 * Exposée dans le WebView sous le nom AidzApp.
 */
public class PontApplication {
    private final Context contexte;

    public PontApplication(Context c) {
        // The application context is used so the bridge, which lives as long as the WebView, does
        // not keep the activity alive.
        this.contexte = c.getApplicationContext();
    }

    /**
     * Jeton de notifications propre à cet appareil, que le site transmet à son serveur.
     */
    @JavascriptInterface
    public String jetonNotifications() {
        String jeton = contexte.getSharedPreferences("aidz", Context.MODE_PRIVATE)
                .getString("jeton_push", "");
        // Before any token has been stored, this returns "".
        return jeton != null ? jeton : "";
    }

    /** Le site confirme l'enregistrement du jeton. */
    @JavascriptInterface
    public void jetonEnregistre() {
        contexte.getSharedPreferences("aidz", Context.MODE_PRIVATE)
                .edit().putBoolean("jeton_transmis", true).apply();
    }

    /** Faut-il (ré)émettre le jeton auprès du site ?
     *  Vrai tant que le site n'a pas confirmé l'enregistrement du jeton actuel. */
    @JavascriptInterface
    public boolean jetonATransmettre() {
        // With nothing stored this is true, even though jetonNotifications still returns "".
        return !contexte.getSharedPreferences("aidz", Context.MODE_PRIVATE)
                .getBoolean("jeton_transmis", false);
    }

    @JavascriptInterface
    public String version() {
        return BuildConfig.VERSION_NAME;
    }
}
