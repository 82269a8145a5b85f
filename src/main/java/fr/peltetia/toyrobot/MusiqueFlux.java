package fr.peltetia.toyrobot;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

/**
 * Musique en flux continu écrite dans la voie droite du tampon audio (octets impairs),
 * la voie gauche restant inchangée. Le canon est lu depuis la ressource brute canon
 * (WAV PCM 8 bits).
 */
final class MusiqueFlux {

    private static volatile byte[] droite;
    private static volatile boolean active;
    private static int position;

    private MusiqueFlux() {}

    /** Charge le canon une seule fois. */
    static void charger(Context ctx) throws IOException {
        // This returns when any track is already set, including one from definir.
        if (droite != null) return;
        byte[] wav;
        try (InputStream in = ctx.getResources().openRawResource(R.raw.canon)) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] tampon = new byte[16384];
            int n;
            while ((n = in.read(tampon)) > 0) out.write(tampon, 0, n);
            wav = out.toByteArray();
        }
        droite = voieDroite(wav);
    }

    /** Extrait les échantillons 8 bits en gardant la dernière voie de chaque trame (la droite en stéréo). */
    static byte[] voieDroite(byte[] wav) throws IOException {
        // This skips the 12-byte RIFF header; each chunk is a 4-byte id followed by a
        // little-endian 32-bit size.
        int ofs = 12;
        int bits = 0;
        int canaux = 0;
        while (ofs + 8 <= wav.length) {
            int taille = entier32(wav, ofs + 4);
            String id = new String(wav, ofs, 4, StandardCharsets.US_ASCII);
            if (id.equals("fmt ")) {
                // Channel count and bit depth sit 2 and 14 bytes into the fmt data. A data chunk
                // met before fmt fails the check, since bits is still 0.
                canaux = (wav[ofs + 10] & 0xFF) | ((wav[ofs + 11] & 0xFF) << 8);
                bits = (wav[ofs + 22] & 0xFF) | ((wav[ofs + 23] & 0xFF) << 8);
            } else if (id.equals("data")) {
                if (bits != 8 || canaux < 1) throw new IOException("canon.wav : PCM 8 bits attendu");
                // Each frame keeps its last byte, so stereo data yields bytes 1, 3, 5 and so on. A
                // declared size larger than the buffer is cut to the bytes present.
                int n = Math.min(taille, wav.length - ofs - 8) / canaux;
                byte[] sortie = new byte[n];
                for (int i = 0; i < n; i++) sortie[i] = wav[ofs + 8 + i * canaux + canaux - 1];
                return sortie;
            }
            // An odd-sized chunk carries one pad byte.
            ofs += 8 + taille + (taille & 1);
        }
        throw new IOException("canon.wav : données introuvables");
    }

    private static int entier32(byte[] data, int ofs) {
        return (data[ofs] & 0xFF) | ((data[ofs + 1] & 0xFF) << 8)
            | ((data[ofs + 2] & 0xFF) << 16) | ((data[ofs + 3] & 0xFF) << 24);
    }

    /** Remplace la piste et repart du début. */
    static synchronized void definir(byte[] source) {
        droite = source;
        position = 0;
    }

    /** Active la diffusion si une piste est chargée, ou l’éteint. */
    static void activer(boolean voulu) {
        // Stays off when no track is loaded.
        active = voulu && droite != null;
    }

    /** Écrit la piste dans la voie droite du tampon rendu (en place). */
    static synchronized void melanger(byte[] buffer) {
        // Synchronized with definir, so a new track and its cursor reset are taken together; the
        // track wraps to its start.
        byte[] source = droite;
        if (!active || source == null || source.length == 0) return;
        int curseur = position;
        for (int i = 1; i < buffer.length; i += 2) {
            buffer[i] = source[curseur];
            if (++curseur >= source.length) curseur = 0;
        }
        position = curseur;
    }
}
