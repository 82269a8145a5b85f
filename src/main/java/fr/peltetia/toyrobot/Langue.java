package fr.peltetia.toyrobot;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;

import java.util.Locale;

/**
 * Langue de l'interface : le choix manuel l'emporte et se mémorise ; à défaut, la langue du
 * téléphone si elle est gérée, sinon la première langue gérée.
 */
final class Langue {

    private Langue() { }

    private static final String PREFS = "langue";
    private static final String CLE = "code";

    /** Codes gérés et leur nom à l'écran d'accueil. */
    static final String[] CODES = { "fr", "zh", "es", "de", "en" };
    static final String[] NOMS = { "Français", "中文", "Español", "Deutsch", "English" };

    private static SharedPreferences prefs(Context c) {
        return c.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    /** Code mémorisé, ou {@code null} si aucun choix (premier lancement). */
    static String memorisee(Context c) {
        return prefs(c).getString(CLE, null);
    }

    /** Langue du téléphone si l'interface la gère, sinon la première langue gérée. */
    static String duTelephone() {
        String lang = Resources.getSystem().getConfiguration().locale.getLanguage();
        for (String code : CODES) {
            if (code.equals(lang)) return code;
        }
        return CODES[0];
    }

    /** Code de langue à appliquer : le code mémorisé, sinon celui du téléphone. */
    static String actuelle(Context c) {
        String memorisee = memorisee(c);
        if (memorisee != null) return memorisee;
        return duTelephone();
    }

    static void memoriser(Context c, String code) {
        prefs(c).edit().putString(CLE, code).apply();
    }

    /** La locale correspondant au code. */
    private static Locale locale(String code) {
        if ("zh".equals(code)) return Locale.SIMPLIFIED_CHINESE;
        return new Locale(code);
    }

    /**
     * Applique la langue mémorisée à l'application et renvoie un contexte configuré pour
     * elle ; sans choix mémorisé, renvoie le contexte donné.
     */
    static Context contexte(Context c) {
        String code = memorisee(c);
        if (code == null) return c;
        Locale loc = locale(code);
        Locale.setDefault(loc);
        Configuration conf = new Configuration(c.getResources().getConfiguration());
        conf.setLocale(loc);
        // reconfigure aussi sur place les ressources de l'application
        appliquerApplication(c.getApplicationContext() != null ? c.getApplicationContext() : c, loc);
        return c.createConfigurationContext(conf);
    }

    private static void appliquerApplication(Context appli, Locale loc) {
        Resources res = appli.getResources();
        Configuration conf = new Configuration(res.getConfiguration());
        conf.setLocale(loc);
        res.updateConfiguration(conf, res.getDisplayMetrics());
    }
}
