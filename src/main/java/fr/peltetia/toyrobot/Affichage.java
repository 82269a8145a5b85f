package fr.peltetia.toyrobot;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;

/**
 * Réglages du mode d'affichage : rotation automatique ou sens fixe de l'écran,
 * partagés entre les écrans de l'application.
 */
final class Affichage {

    /**
     * Every screen reads this same private preferences file, so a setting saved on one screen
     * applies to all of them.
     */
    static final String PREFS = "toy-robot";
    // Sens fixes de l'écran, quand la rotation automatique est désactivée.
    static final int[] SENS = {
            ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE,              // paysage
            ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT,       // portrait à l'envers
            ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE,      // paysage à l'envers
            ActivityInfo.SCREEN_ORIENTATION_PORTRAIT};              // portrait

    private Affichage() {
    }

    private static SharedPreferences prefs(Context c) {
        return c.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    static boolean auto(Context c) {
        return prefs(c).getBoolean("rotation_auto", true);
    }

    static void setAuto(Context c, boolean auto) {
        prefs(c).edit().putBoolean("rotation_auto", auto).apply();
    }

    static int sens(Context c) {
        // Sans "sens_ecran", l'ancien réglage "rotation" donne le sens 2.
        int defaut = prefs(c).getBoolean("rotation", false) ? 2 : 0;
        int sens = prefs(c).getInt("sens_ecran", defaut);
        int n = SENS.length;
        // Floor modulo keeps any stored value in 0..3, negatives included. For example, -1 gives
        // ((-1 % 4) + 4) % 4 = 3, and 5 gives 1.
        return ((sens % n) + n) % n;
    }

    static void setSens(Context c, int sens) {
        prefs(c).edit().putInt("sens_ecran", sens).apply();
    }

    /** Applique le réglage d'orientation à une activité. */
    static void appliquer(Activity a) {
        // Automatic mode does not erase the stored fixed direction. That direction is used again
        // once automatic rotation is turned off.
        a.setRequestedOrientation(auto(a)
                ? ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR
                : SENS[sens(a)]);
    }
}
