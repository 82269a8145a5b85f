package fr.peltetia.toyrobot;

/**
 * Motif infrarouge pour l'émetteur USB : 23 bits tirés de la trame, codés en durées.
 */
final class SignalIrDongle {

    private SignalIrDongle() {
    }

    static final int BITS = 23;
    static final int UNITE_US = 540;

    /** Trois valeurs recomposées à partir des quartets des quatre premiers octets. */
    static int[] valeurs(byte[] t) {
        // Nibbles are swapped between paired bytes. t needs at least 4 bytes.
        int g = (t[0] & 0x0f) | (t[1] & 0xf0);
        int r = (t[2] & 0xf0) | (t[3] & 0x0f);
        int i = (t[3] & 0xf0) | (t[2] & 0x0f);
        return new int[] { g, r, i };
    }

    /** Les 23 bits, du poids fort au faible. */
    static boolean[] bits(byte[] t) {
        int[] v = valeurs(t);
        // Only the low 7 bits of the first value are kept, giving 7 + 8 + 8 = 23 bits.
        long u = ((long) (v[0] & 0x7f) << 16) | ((v[1] & 0xff) << 8) | (v[2] & 0xff);
        boolean[] b = new boolean[BITS];
        for (int i = 0; i < BITS; i++) {
            b[i] = ((u >> (BITS - 1 - i)) & 1) != 0;
        }
        return b;
    }

    /**
     * Le train à moduler, en microsecondes : une amorce de 4 unités puis de 2 unités,
     * puis une durée par bit, de 2 unités pour un 1 et d'une unité pour un 0.
     */
    static int[] motif(byte[] t) {
        boolean[] b = bits(t);
        // 2 + 23 = 25 entries. The odd count makes the pattern end on an on duration.
        int[] m = new int[2 + BITS];
        m[0] = 4 * UNITE_US;
        m[1] = 2 * UNITE_US;
        for (int i = 0; i < BITS; i++) {
            // A 1 lasts 1080 µs and a 0 lasts 540 µs.
            m[2 + i] = (b[i] ? 2 : 1) * UNITE_US;
        }
        return m;
    }
}
