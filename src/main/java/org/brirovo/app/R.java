package org.brirovo.app;

public final class R {
    private R() {
    }

    public static final class color {
        public static int blanc = 2131034145;
        public static int bordure = 2131034146;
        public static int cyan = 2131034168;
        public static int nuit = 2131034193;
        public static int nuit_clair = 2131034194;
        public static int texte = 2131034215;
        public static int texte_doux = 2131034216;

        private color() {
        }
    }

    public static final class drawable {
        public static int bloc_ossature = 2131165263;
        public static int fond_demarrage = 2131165291;
        public static int ic_notification_icon = 2131165300;

        private drawable() {
        }
    }

    public static final class id {
        public static int boutonReessayer = 2131230788;
        public static int horsLigne = 2131230815;
        public static int ossature = 2131230839;
        public static int progression = 2131230843;
        public static int rafraichir = 2131230845;
        public static int vue = 2131230910;

        private id() {
        }
    }

    public static final class layout {
        public static int activity_main = 2131427356;

        private layout() {
        }
    }

    public static final class mipmap {
        public static int ic_launcher = 2131492864;
        public static int ic_maskable = 2131492865;

        private mipmap() {
        }
    }

    public static final class string {
        public static int app_name = 2131623964;
        public static int batterie_autoriser = 2131623965;
        public static int batterie_manuel = 2131623966;
        public static int batterie_plus_tard = 2131623967;
        public static int batterie_texte = 2131623968;
        public static int batterie_titre = 2131623969;
        public static int espace_etudiant = 2131623995;
        public static int espace_formateur = 2131623996;
        public static int gcm_defaultSenderId = 2131623998;
        public static int google_api_key = 2131623999;
        public static int google_app_id = 2131624000;
        public static int google_crash_reporting_api_key = 2131624001;
        public static int google_storage_bucket = 2131624002;
        public static int hors_ligne_texte = 2131624003;
        public static int hors_ligne_titre = 2131624004;
        public static int micro_refuse = 2131624005;
        public static int project_id = 2131624006;
        public static int reessayer = 2131624007;
        public static int telechargement_lance = 2131624010;

        private string() {
        }
    }

    public static final class style {
        public static int ThemeAidz = 2131689738;
        public static int ThemeAidz_Demarrage = 2131689739;

        private style() {
        }
    }

    public static final class xml {
        public static int shortcuts = 2131820544;

        private xml() {
        }
    }
}
