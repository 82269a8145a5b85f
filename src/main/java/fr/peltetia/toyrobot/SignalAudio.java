package fr.peltetia.toyrobot;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Construction des trames envoyées au jouet : niveaux logiques, signal PCM 8 bits
 * stéréo et motif infrarouge.
 *
 * <p>Chaque bit est codé par son niveau suivi du niveau complémentaire. Après la trame,
 * le reste de la période est rempli de silence (0x80).</p>
 */
public final class SignalAudio {

    /** Deux formats de temps tiennent dans la même trame. */
    public enum Format {
        /** 10 échantillons par unité, 1 bit de fin, période de 50 ms. */
        ANIMAL(10, 1, 50),
        /** 11 échantillons par unité, 10 bits de fin, période de 100 ms. */
        IROBOT(11, 10, 100);

        public final int echantillonsParUnite;
        public final int bitsDeFin;
        /** Durée d'une période d'émission, en millisecondes. */
        public final int periodeMs;

        Format(int echantillonsParUnite, int bitsDeFin, int periodeMs) {
            this.echantillonsParUnite = echantillonsParUnite;
            this.bitsDeFin = bitsDeFin;
            this.periodeMs = periodeMs;
        }

        public int unitesParTrame() {
            // The fixed 100 units are 14 for the preamble, 4 for the marker, 2 for its bit and 80
            // for exactly 5 data bytes. ANIMAL gives 102 units, IROBOT 120.
            return 100 + bitsDeFin * 2;
        }

        public int octetsParPeriode() {
            // Two bytes per stereo frame. ANIMAL: 44100*50/1000*2 = 4410 bytes. IROBOT: 8820. Both
            // periodeMs values give exact integers.
            return SignalAudio.FREQUENCE * periodeMs / 1000 * 2;
        }
    }

    public static final int FREQUENCE = 44_100;
    /** Période par défaut, en ms. */
    public static final int PERIODE_MS = Format.ANIMAL.periodeMs;
    /** Période la plus longue, en ms. */
    public static final int PERIODE_MAX_MS = Format.IROBOT.periodeMs;
    /** Au format par défaut. */
    public static final int OCTETS_PAR_PERIODE = Format.ANIMAL.octetsParPeriode();
    /** Au format par défaut. */
    public static final int ECHANTILLONS_PAR_UNITE = Format.ANIMAL.echantillonsParUnite;
    /** Au format par défaut. */
    public static final int UNITES_PAR_TRAME = Format.ANIMAL.unitesParTrame();

    private static final byte BAS = (byte) 0x00;     // niveau bas
    private static final byte HAUT = (byte) 0xFF;    // niveau haut
    private static final byte SILENCE = (byte) 0x80; // niveau médian, silence inter-trame

    private SignalAudio() {
    }

    /** Niveaux des unités d'une trame complète, au format par défaut. */
    public static boolean[] niveaux(byte[] octets, boolean inverser) {
        return niveaux(octets, inverser, Format.ANIMAL);
    }

    /** Version paramétrée par le format. */
    public static boolean[] niveaux(byte[] octets, boolean inverser, Format f) {
        // octets must hold exactly 5 bytes. More throws ArrayIndexOutOfBoundsException. Fewer
        // leave the last units false before any inversion.
        boolean[] u = new boolean[f.unitesParTrame()];
        int pos = 0;

        // Amorce : sept bits à 1.
        for (int i = 0; i < 7; i++) {
            pos = bit(u, pos, true);
        }
        // Marqueur de fin d'amorce : trois niveaux hauts, un bas, puis un bit à 1.
        u[pos] = true;
        u[pos + 1] = true;
        u[pos + 2] = true;
        u[pos + 3] = false;
        pos += 4;
        pos = bit(u, pos, true);

        // Octets de données, bit de poids faible d'abord.
        for (byte b : octets) {
            for (int bit = 0; bit < 8; bit++) {
                // The byte is sign-extended, but masking a single bit still gives a positive value
                // for bit 7, so negative bytes encode correctly.
                pos = bit(u, pos, (b & (1 << bit)) > 0);
            }
        }

        // Bits de fin.
        for (int i = 0; i < f.bitsDeFin; i++) {
            pos = bit(u, pos, false);
        }

        // Inversion applies to every unit, including the preamble, marker and end bits.
        if (inverser) {
            for (int i = 0; i < u.length; i++) {
                u[i] = !u[i];
            }
        }
        return u;
    }

    /** Trame seule, sans le blanc inter-trame. */
    public static byte[] construireTrame(byte[] octets) {
        return construireTrame(octets, false);
    }

    /** Trame seule, inversée ou non, au format par défaut. */
    public static byte[] construireTrame(byte[] octets, boolean inverser) {
        return construireTrame(octets, inverser, Format.ANIMAL);
    }

    /** Trame seule, dans le format demandé. */
    public static byte[] construireTrame(byte[] octets, boolean inverser, Format f) {
        boolean[] u = niveaux(octets, inverser, f);
        // ANIMAL gives 102*10*2 = 2040 bytes and IROBOT 120*11*2 = 2640. Each fits inside its
        // period of 4410 or 8820 bytes.
        byte[] pcm = new byte[u.length * f.echantillonsParUnite * 2];
        int pos = 0;
        for (boolean niveau : u) {
            for (int i = 0; i < f.echantillonsParUnite; i++) {
                // Signal sur la voie gauche, silence sur la droite.
                pcm[pos++] = niveau ? HAUT : BAS;
                pcm[pos++] = SILENCE;
            }
        }
        return pcm;
    }

    /** Période complète au format par défaut : la trame puis du silence. */
    public static byte[] construirePeriode(byte[] octets, boolean inverser) {
        return construirePeriode(octets, inverser, Format.ANIMAL);
    }

    /** Période complète, dans le format demandé ; silence seul si {@code octets} est nul. */
    public static byte[] construirePeriode(byte[] octets, boolean inverser, Format f) {
        byte[] pcm = new byte[f.octetsParPeriode()];
        // Silence fills the whole period first, and the frame overwrites only its beginning.
        Arrays.fill(pcm, SILENCE);
        if (octets != null) {
            byte[] trame = construireTrame(octets, inverser, f);
            System.arraycopy(trame, 0, pcm, 0, trame.length);
        }
        return pcm;
    }

    /** Motif infrarouge en microsecondes, au format par défaut. */
    public static int[] motifIr(byte[] octets, boolean inverser) {
        return motifIr(octets, inverser, Format.ANIMAL);
    }

    /**
     * Motif infrarouge en microsecondes : durées alternées haut/bas, à partir du premier
     * niveau haut.
     */
    public static int[] motifIr(byte[] octets, boolean inverser, Format f) {
        boolean[] u = niveaux(octets, inverser, f);
        List<Integer> durees = new ArrayList<>();
        int i = 0;
        // The infrared pattern must start with an on duration, so leading low units are dropped.
        // All-low levels yield the single duration [0].
        while (i < u.length && !u[i]) {
            i++; // niveaux bas initiaux ignorés
        }
        boolean niveau = true;
        int duree = 0;
        for (; i < u.length; i++) {
            if (u[i] == niveau) {
                duree++;
            } else {
                durees.add(duree);
                niveau = u[i];
                duree = 1;
            }
        }
        // A final low run is not emitted, so the pattern always ends on an on duration.
        if (niveau) {
            durees.add(duree);
        }
        int[] motif = new int[durees.size()];
        for (int k = 0; k < motif.length; k++) {
            // Each run is rounded on its own. One unit is 10*1e6/44100 ≈ 227 µs at ANIMAL and
            // about 249 µs at IROBOT.
            motif[k] = (int) Math.round(durees.get(k) * f.echantillonsParUnite * 1e6 / FREQUENCE);
        }
        return motif;
    }

    /**
     * Writes two units. The caller must leave room for both.
     */
    private static int bit(boolean[] u, int pos, boolean niveau) {
        u[pos] = niveau;
        u[pos + 1] = !niveau;
        return pos + 2;
    }
}
