package fr.peltetia.toyrobot;

import android.content.Context;
import android.hardware.ConsumerIrManager;
import android.util.Log;

/**
 * Émission par la LED infrarouge du téléphone, via {@link ConsumerIrManager}.
 */
final class SortieIrIntegree implements Sortie {

    /** Fréquence de la porteuse, en Hz. */
    static volatile int porteuse = 38_000;

    /** Émission continue, pour vérifier que la LED infrarouge fonctionne. */
    static volatile boolean flash = false;

    private final Context contexte;
    private ConsumerIrManager ir;
    /** Échéance de la prochaine période, en nanosecondes. */
    private long prochaine;

    SortieIrIntegree(Context c) {
        this.contexte = c.getApplicationContext();
    }

    @Override
    public void ouvrir() {
        ir = Peripheriques.ir(contexte);
        if (ir == null || !ir.hasIrEmitter()) {
            throw new IllegalStateException(contexte.getString(R.string.erreur_pas_ir));
        }
        // The first deadline is one period after ouvrir.
        prochaine = System.nanoTime();
        // Fréquences de porteuse acceptées par le matériel, pour le diagnostic.
        StringBuilder sb = new StringBuilder();
        ConsumerIrManager.CarrierFrequencyRange[] plages = ir.getCarrierFrequencies();
        if (plages != null) {
            for (ConsumerIrManager.CarrierFrequencyRange r : plages) {
                sb.append(r.getMinFrequency()).append('-').append(r.getMaxFrequency()).append(' ');
            }
        }
        Log.d("IRPORT", "porteuses acceptées : " + sb);
    }

    @Override
    public void emettre(byte[] trame, boolean inverser, SignalAudio.Format f) throws InterruptedException {
        // Read every call, so switching format changes the cadence at once.
        long periode = f.periodeMs * 1_000_000L;
        if (flash) {
            // Mode flash : une seule impulsion de 45 ms à chaque période.
            ir.transmit(porteuse, new int[] { 45_000 });
        } else if (trame != null) {
            // Motif du dongle pour IROBOT, sinon motif tiré des niveaux de la trame.
            int[] motif = f == SignalAudio.Format.IROBOT
                    ? SignalIrDongle.motif(trame) : SignalAudio.motifIr(trame, inverser, f);
            ir.transmit(porteuse, motif);
        }
        // Cadence régulière sur l'horloge monotone.
        prochaine += periode;
        long reste = prochaine - System.nanoTime();
        if (reste > 0) {
            // The remainder below one millisecond is under 1,000,000, so the int cast cannot
            // overflow.
            Thread.sleep(reste / 1_000_000L, (int) (reste % 1_000_000L));
        } else if (reste < -4 * periode) {
            prochaine = System.nanoTime(); // trop de retard : on repart de maintenant sans rattraper
        }
    }

    @Override
    public void fermer() {
        // After fermer, ouvrir must run again before emettre.
        ir = null;
    }

    @Override
    public String description() {
        return contexte.getString(R.string.sortie_ir);
    }
}
