package fr.peltetia.toyrobot;

import android.content.Context;

import java.io.ByteArrayOutputStream;

/**
 * Émetteur infrarouge Tiqiaa, sur USB. Le firmware attend une liste de
 * durées à émettre, que nous calculons nous-mêmes (cf. {@link Tiqiaa}).
 */
final class SortieTiqiaa implements Sortie {
    private final Context contexte;
    private final Tiqiaa tiqiaa;

    // Durée d'un cycle d'émission, en microsecondes
    static final int PAS_US = Tiqiaa.PAS_US;
    private long prochaine;

    SortieTiqiaa(Context contexte) {
        this.contexte = contexte.getApplicationContext();
        tiqiaa = new Tiqiaa(this.contexte);
    }

    @Override
    public void ouvrir() throws Exception {
        tiqiaa.ouvrir();
        if (!tiqiaa.commande('S', null)) {
            throw new IllegalStateException(contexte.getString(R.string.tiqiaa_refus_emission));
        }
        prochaine = System.nanoTime();
    }

    @Override
    public void emettre(byte[] trame, boolean inverser, SignalAudio.Format format) throws Exception {
        // A null frame sends nothing but still waits out its period, so the rhythm holds between
        // frames.
        long periodeNs = format.periodeMs * 1_000_000L;

        if (trame != null) {
            byte[] charge;
            if (format == SignalAudio.Format.IROBOT) {
                // iRobot : le motif est déjà une suite de durées.
                charge = depuisDurees(SignalIrDongle.motif(trame));
            } else {
                charge = impulsions(SignalAudio.niveaux(trame, inverser, format), format);
            }
            // Only one retry is made, after sending L then S; the retry's own result is not
            // checked, so the frame can be dropped without an exception.
            if (!tiqiaa.commande('D', charge)) {
                // En cas d'échec, on relance l'émission puis on essaie
                // encore une fois.
                tiqiaa.commande('L', null);
                tiqiaa.commande('S', null);
                tiqiaa.commande('D', charge);
            }
        }

        // Le rythme : une trame par période ; en cas de grand retard, on
        // repart de maintenant.
        prochaine += periodeNs;
        // The deadline advances from the previous deadline, not from now, so sleep overshoot does
        // not accumulate: with a 100 ms period and a 2 ms late wake-up, the next sleep is about 98
        // ms.
        long reste = prochaine - System.nanoTime();
        if (reste > 0) {
            // Since reste is positive here, the nanosecond part stays within 0..999999, as sleep
            // requires.
            Thread.sleep(reste / 1_000_000L, (int) (reste % 1_000_000L));
        } else if (reste < -4 * periodeNs) {
            prochaine = System.nanoTime();
        }
    }

    /**
     * Convertit des niveaux en entrées de durée : le bit 7 marque une
     * impulsion, les 7 autres bits comptent des cycles {@link #PAS_US}.
     */
    static byte[] impulsions(boolean[] niveaux, SignalAudio.Format format) {
        ByteArrayOutputStream donnees = new ByteArrayOutputStream();
        // The payload opens with one zero byte; when all levels are silence, that byte is all that
        // is returned.
        donnees.write(0);

        double pasParCycle = format.echantillonsParUnite * 1_000_000d / SignalAudio.FREQUENCE;
        // Le silence final n'est pas émis.
        int fin = niveaux.length;
        while (fin > 0 && !niveaux[fin - 1]) fin--;

        int debut = 0;
        long cumulCycles = 0;
        while (debut < fin) {
            boolean marque = niveaux[debut];
            while (debut < fin && niveaux[debut] == marque) debut++;
            // Cycles come from the absolute position, so each rounding error stays under half a
            // cycle instead of adding up run after run.
            long cycles = Math.round(debut * pasParCycle / PAS_US);
            // At least one cycle, so a run shorter than half a cycle still gets its own entry and
            // pulses and silences keep alternating.
            long duree = Math.max(1, cycles - cumulCycles);
            cumulCycles = cycles;
            // Une entrée vaut au plus 127 cycles (7 bits) ; les très
            // longues pauses se découpent donc en plusieurs entrées.
            while (duree > 0) {
                int morceau = (int) Math.min(127, duree);
                donnees.write((marque ? 0x80 : 0x00) | morceau);
                duree -= morceau;
            }
        }
        return donnees.toByteArray();
    }

    /**
     * Des durées en microsecondes, alternant impulsion et silence. Les cumuls
     * se font sur l'axe des temps, puis seule la différence est retenue :
     * l'arrondi ne dérive donc jamais avec la longueur du motif.
     */
    static byte[] depuisDurees(int[] durees) {
        ByteArrayOutputStream donnees = new ByteArrayOutputStream();
        donnees.write(0);

        long cumulUs = 0;
        long cumulCycles = 0;
        for (int i = 0; i < durees.length; i++) {
            // Even indexes are pulses, odd ones silences.
            boolean marque = (i % 2) == 0;
            cumulUs += durees[i];
            // With 9000 then 4500 µs: 9000 / 16 = 562.5 rounds to 563 cycles, written as four 127
            // entries plus 55; 13500 / 16 = 843.75 rounds to 844, so the silence gets 281.
            long cycles = Math.round(cumulUs / (double) PAS_US);
            long duree = Math.max(1, cycles - cumulCycles);
            cumulCycles = cycles;
            while (duree > 0) {
                int morceau = (int) Math.min(127, duree);
                donnees.write((marque ? 0x80 : 0x00) | morceau);
                duree -= morceau;
            }
        }
        return donnees.toByteArray();
    }

    @Override
    public void fermer() {
        tiqiaa.fermer();
    }

    @Override
    public String description() {
        return contexte.getString(R.string.sortie_tiqiaa, tiqiaa.nom());
    }
}
