package fr.peltetia.toyrobot;

/**
 * Conversion du mouvement du pouce sur la manette en commande de déplacement.
 *
 * <p>Le pouce donne une position sur un disque. On en retient un axe arrière-avant
 * allant de -1 à 1 et un angle de braquage allant de -1 à 1 (positif = droite).</p>
 */
public final class Pilotage {

    /** En deçà, le pouce est considéré au repos. */
    static final float ZONE_MORTE = 0.10f;

    /** En deçà, le braquage est négligé : trop petit pour être volontaire. */
    static final float AXE_DROIT = 0.08f;

    private Pilotage() {
    }

    /**
     * Analyse la position du pouce.
     *
     * @param x composante latérale brute, de -1 à 1 ; positive vers la droite ;
     * @param y composante verticale brute, de -1 à 1 ; positive vers l'avant ;
     * @return tableau de deux valeurs, ramenées à -1..1 : l'avant-arrière (positif = avance)
     *         et le braquage (positif = droite). Nul si le pouce est au repos.
     */
    public static float[] polaire(float x, float y) {
        // In a corner the distance exceeds 1, for example (1, 1) gives 1.414. The clamp below
        // brings amplitude back to 1.
        float distance = (float) Math.hypot(x, y);
        if (distance < ZONE_MORTE) {
            return new float[] { 0f, 0f };
        }
        // On recale l'échelle : tout de suite après la zone morte vaut 0, en butée vaut 1.
        float amplitude = Math.min(1f, (distance - ZONE_MORTE) / (1f - ZONE_MORTE));

        // Le haut du cadran vaut zéro, la droite vaut +90. Vers l'arrière l'angle dépasse
        // 90 en valeur absolue ; on le rabat vers l'arrière pour obtenir le braquage.
        double degres = Math.toDegrees(Math.atan2(x, y));
        float avant;
        float braquage;
        // Straight right (x=1, y=0) gives 90°, so exactly sideways counts as forward with braquage
        // 1. Example: distance 0.55 gives amplitude (0.55-0.10)/0.9 = 0.5.
        if (Math.abs(degres) <= 90) {
            avant = amplitude;
            // Braquage proportionnel à l'écart latéral par rapport à l'axe.
            braquage = (float) (degres / 90.0);
        } else {
            avant = -amplitude;
            // Folding keeps the sign of the side. 135° (back-right) gives (180-135)/90 = 0.5,
            // -135° gives -0.5, and straight back gives 0.
            braquage = (float) (((degres > 0 ? 180 : -180) - degres) / 90.0);
        }

        // 0.08 of 90° is about 7°, so the stick may drift that far off-axis without steering.
        if (Math.abs(braquage) < AXE_DROIT) {
            // Braquage trop faible pour être volontaire : on l'ignore.
            braquage = 0f;
        }
        return new float[] { avant, braquage };
    }
}
