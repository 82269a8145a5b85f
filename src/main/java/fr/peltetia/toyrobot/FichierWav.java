package fr.peltetia.toyrobot;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Commande du robot enregistrée vers un fichier WAV : la séquence de {@link MoteurIRobot}
 * est synthétisée hors temps réel, période par période, par {@link SignalAudio#construirePeriode}.
 */
public final class FichierWav {

    private FichierWav() { }

    /** Réglages de l'émission. */
    public static final class Reglages {
        public int modele = 1;
        /** Cran de vitesse maximale. */
        public int cranVitesse = 16;
        /** Repose le trim sur cette valeur ; -1 le laisse intact. */
        public int trim = -1;
        /** Polarité audio inversée. */
        public boolean polariteInversee;

        public int frequence() { return SignalAudio.FREQUENCE; }
        public int bits() { return 8; }
    }

    /**
     * Synthétise {@code secondes} s de la commande (reculAvance, gaucheDroite) puis une
     * seconde d'arrêt, et renvoie le signal audio.
     */
    public static byte[] commande(Reglages r, float reculAvance, float gaucheDroite, int secondes) {
        MoteurIRobot moteur = new MoteurIRobot();
        moteur.choisirModele(r.modele);
        moteur.setVitesseMax(r.cranVitesse);
        if (r.trim >= 0) moteur.setTrim(r.trim);

        SignalAudio.Format format = moteur.getFormat();
        int periodesParSeconde = 1000 / format.periodeMs;
        ByteArrayOutputStream pcm = new ByteArrayOutputStream();

        moteur.commander(reculAvance, gaucheDroite, (reculAvance != 0f) || (gaucheDroite != 0f));
        for (int i = 0, n = secondes * periodesParSeconde; i < n; i++)
            periode(pcm, moteur.tick(), r, format);

        moteur.commander(0f, 0f, false);
        moteur.arreter();
        for (int i = 0; i < periodesParSeconde; i++)
            periode(pcm, moteur.tick(), r, format);

        return pcm.toByteArray();
    }

    private static void periode(ByteArrayOutputStream pcm, byte[] trame, Reglages r,
            SignalAudio.Format format) {
        byte[] audio = SignalAudio.construirePeriode(trame, r.polariteInversee, format);
        pcm.write(audio, 0, audio.length);
    }

    /** Encapsule le PCM dans un conteneur WAVE (RIFF) à deux canaux. */
    public static void ecrire(OutputStream out, byte[] donnees, int frequence, int bits)
            throws IOException {
        int octetsParSec = frequence * 2 * bits / 8;

        ByteArrayOutputStream entete = new ByteArrayOutputStream(44);
        entete.write(new byte[] {'R', 'I', 'F', 'F'});
        entier32(entete, donnees.length + 36);
        entete.write(new byte[] {'W', 'A', 'V', 'E', 'f', 'm', 't', ' '});
        entier32(entete, 16);
        entier16(entete, 1);                                             // PCM
        entier16(entete, 2);                                             // 2 canaux
        entier32(entete, frequence);
        entier32(entete, octetsParSec);
        entier16(entete, bits * 2 / 8);                                  // octets par échantillon
        entier16(entete, bits);
        entete.write(new byte[] {'d', 'a', 't', 'a'});
        entier32(entete, donnees.length);
        out.write(entete.toByteArray());
        out.write(donnees);
        out.flush();
    }

    private static void entier32(ByteArrayOutputStream out, int v) {
        out.write(v & 0xFF); out.write((v >> 8) & 0xFF);
        out.write((v >> 16) & 0xFF); out.write((v >> 24) & 0xFF);
    }

    private static void entier16(ByteArrayOutputStream out, int v) {
        out.write(v & 0xFF); out.write((v >> 8) & 0xFF);
    }
}
