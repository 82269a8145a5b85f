package fr.peltetia.toyrobot;

import android.content.Context;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

/**
 * Capture de signaux infrarouges par l’appareil Tiqiaa ; les octets reçus et
 * les durées qui s’en déduisent sont écrits dans le journal.
 */
final class CaptureTiqiaa {

    static final String ETIQUETTE = "IRCAPT";

    /**
     * volatile plus the synchronized lancer make the alive check and the start of a new thread a
     * single step.
     */
    private static volatile Thread fil;

    private CaptureTiqiaa() {
    }

    /** Lance une série dans un fil d’exécution si aucune capture ne tourne déjà. */
    static synchronized void lancer(Context c, int nombre, int attenteMs) {
        if (fil != null && fil.isAlive()) {
            Log.d(ETIQUETTE, "capture d\u00e9j\u00e0 en cours");
            return;
        }
        // The application context keeps the thread from holding on to the calling activity.
        Context application = c.getApplicationContext();
        fil = new Thread(() -> serie(application, nombre, attenteMs), "capture-tiqiaa");
        fil.start();
    }

    private static void serie(Context c, int nombre, int attenteMs) {
        Tiqiaa ecoute = new Tiqiaa(c);
        try {
            ecoute.ouvrir();
            Log.d(ETIQUETTE, "ouvert : " + ecoute.nom()
                    + ", " + nombre + " captures, attente " + attenteMs + " ms");
            for (int i = 1; i <= nombre; i++) {
                ecoute.commande('L', null);
                ecoute.commande('S', null);
                ecoute.commande('R', null);
                ecoute.envoyer('O', null);

                // Attendre qu’une télécommande émette.
                byte[] recu = ecoute.lireMessage(attenteMs);
                // Sent after every wait, including when nothing was received.
                ecoute.commande('C', null);

                if (recu == null) {
                    Log.d(ETIQUETTE, "#" + i + " : rien re\u00e7u");
                    continue;
                }
                byte[] code = charge(recu);
                Log.d(ETIQUETTE, "#" + i + " brut (" + code.length + ") : " + hexa(code));
                Log.d(ETIQUETTE, "#" + i + " \u00b5s : " + impulsions(code));
            }
        } catch (Exception e) {
            Log.d(ETIQUETTE, "erreur : " + e);
        } finally {
            ecoute.fermer();
            Log.d(ETIQUETTE, "fin");
        }
    }

    /** Retire l’éventuel cadre « ST » ... « EN » du flux reçu. */
    static byte[] charge(byte[] recu) {
        int debut = 0;
        int fin = recu.length;
        // The frame needs at least 6 bytes. It drops 4 leading bytes and the final "EN", so 10
        // bytes received give 4 bytes of payload.
        if (recu.length >= 6
                && recu[0] == 'S' && recu[1] == 'T'
                && recu[fin - 2] == 'E' && recu[fin - 1] == 'N') {
            debut = 4;
            fin -= 2;
        }
        // max keeps the length from going negative.
        byte[] charge = new byte[Math.max(0, fin - debut)];
        System.arraycopy(recu, debut, charge, 0, charge.length);
        return charge;
    }

    /**
     * Convertit la suite d'octets en durées signées, en microsecondes. Chaque octet
     * porte un niveau dans son bit de poids fort et, dans ses 7 bits restants, une
     * durée en unités de 16 µs. Les octets consécutifs de même niveau s’additionnent ;
     * le niveau haut donne une durée positive, le bas une durée négative.
     */
    static List<Integer> impulsions(byte[] code) {
        List<Integer> durees = new ArrayList<>();
        Boolean precedent = null;
        int cumul = 0;
        for (byte b : code) {
            boolean haut = (b & 0x80) != 0;
            // For example, 0x85 is high for 5 × 16 = 80 µs, giving +80; 0x05 gives -80.
            int us = (b & 0x7f) * Tiqiaa.PAS_US;
            if (precedent != null && haut != precedent) {
                cumul = precedent ? cumul : -cumul;
                durees.add(cumul);
                cumul = 0;
            }
            precedent = haut;
            cumul += us;
        }
        // The last run is kept only if its total is above zero.
        if (precedent != null && cumul > 0) {
            durees.add(precedent ? cumul : -cumul);
        }
        return durees;
    }

    private static String hexa(byte[] code) {
        StringBuilder sb = new StringBuilder();
        for (byte b : code) {
            sb.append(String.format("%02X ", b & 0xff));
        }
        return sb.toString().trim();
    }
}
