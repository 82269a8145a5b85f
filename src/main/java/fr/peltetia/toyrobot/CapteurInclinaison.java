package fr.peltetia.toyrobot;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.view.Display;
import android.view.Surface;

/**
 * Convertit l’inclinaison du téléphone en commande d’avance et de virage.
 * L’inclinaison est mesurée par rapport à une position neutre, prise au
 * premier échantillon après le démarrage ou un recalibrage.
 */
final class CapteurInclinaison implements SensorEventListener {

    /** Consommateur de la commande et de la gravité courantes. */
    interface Ecouteur {
        /**
         * Commandes en [-1, 1], vrai si l’une n’est pas nulle, puis la gravité
         * dans le repère de l’écran.
         */
        void inclinaison(float av, float virage, boolean actif, float x, float y);
    }

    /**
     * Example: g = 2.1 gives n = 0.5, and the command is (0.5 - 0.25) / 0.75 ≈ 0.33.
     */
    private static final float PLEINE_ECHELLE = 4.2f; // inclinaison à 100 %, en m/s²
    private static final float ZONE_MORTE = 0.25f; // en dessous : immobile
    private static final float LISSAGE = 0.2f; // filtre passe-bas des capteurs bruts

    private final SensorManager sm;
    private final Sensor capteur;
    private final boolean brut; // vecteur d’accélération, sans fusion logicielle
    private final Display ecran;
    private final Ecouteur ecouteur;

    // Lissage du vecteur d’accélération (capteur brut).
    private float gx, gy;
    private boolean lissageInit;

    // Position neutre de référence, prise au premier échantillon.
    private float nx, ny;
    private boolean neutreConnu;

    CapteurInclinaison(Context c, Display ecran, Ecouteur ecouteur) {
        sm = (SensorManager) c.getSystemService(Context.SENSOR_SERVICE);
        Sensor s = sm == null ? null : sm.getDefaultSensor(Sensor.TYPE_GRAVITY);
        // brut is also true when there is no SensorManager. In that case capteur is null and
        // nothing is ever registered.
        brut = (s == null);
        if (s == null && sm != null) {
            s = sm.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        }
        capteur = s;
        this.ecran = ecran;
        this.ecouteur = ecouteur;
    }

    /** Vrai sur les téléphones munis d’un capteur de gravité ou d’un accéléromètre. */
    boolean disponible() {
        return capteur != null;
    }

    /** Démarre l’écoute : la position neutre sera définie au premier échantillon. */
    void demarrer() {
        if (capteur == null) {
            return;
        }
        // Both are reset so that a new session reuses neither old smoothing nor an old neutral
        // position.
        lissageInit = false;
        neutreConnu = false;
        sm.registerListener(this, capteur, SensorManager.SENSOR_DELAY_GAME);
    }

    void arreter() {
        if (sm != null) {
            sm.unregisterListener(this);
        }
    }

    /** Redéfinit la position neutre : la commande repart de zéro. */
    void recalibrer() {
        neutreConnu = false;
    }

    @Override
    public void onSensorChanged(SensorEvent e) {
        float x = e.values[0];
        float y = e.values[1];
        if (brut) {
            if (!lissageInit) {
                gx = x;
                gy = y;
                lissageInit = true;
            } else {
                // Exponential low-pass filter: each sample moves the estimate 20% of the way
                // toward the new reading.
                gx += LISSAGE * (x - gx);
                gy += LISSAGE * (y - gy);
            }
            x = gx;
            y = gy;
        }

        // Ramène les axes du capteur dans le sens d’affichage de l’écran.
        int rotation = ecran.getRotation();
        // For 90 and 270 degrees the axes are swapped with a sign change. For 180 degrees both are
        // negated.
        switch (rotation) {
            case Surface.ROTATION_90:
                float tmp = -y;
                y = x;
                x = tmp;
                break;
            case Surface.ROTATION_180:
                x = -x;
                y = -y;
                break;
            case Surface.ROTATION_270:
                tmp = -x;
                x = y;
                y = tmp;
                break;
            case Surface.ROTATION_0:
            default:
                break;
        }

        // Premier échantillon : inclinaison prise comme neutre.
        if (!neutreConnu) {
            nx = x;
            ny = y;
            neutreConnu = true;
        }

        // Commande relative à la position neutre.
        float av = commande(-(y - ny));
        float virage = commande(-(x - nx));
        // x and y are passed after rotation but not relative to the neutral position.
        ecouteur.inclinaison(av, virage, av != 0 || virage != 0, x, y);
    }

    /** Commande en [-1, 1] : nulle sous la zone morte, progressive au-delà. */
    private static float commande(float g) {
        float n = g / PLEINE_ECHELLE;
        if (n > 1) {
            n = 1;
        }
        if (n < -1) {
            n = -1;
        }
        float valeur = Math.abs(n);
        if (valeur < ZONE_MORTE) {
            return 0;
        }
        // Rescaled so the output starts at 0 just past the dead zone and reaches ±1 at full scale.
        return Math.signum(n) * (valeur - ZONE_MORTE) / (1 - ZONE_MORTE);
    }

    @Override
    public void onAccuracyChanged(Sensor s, int precision) {
        // Sans objet.
    }
}
