package fr.peltetia.toyrobot;

import android.content.Context;
import android.media.AudioAttributes;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.SoundPool;
import android.os.Build;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

/**
 * Ambiance sonore du jouet : la musique et les annonces des déplacements.
 */
final class Ambiance {

    /** Les manœuvres qui s'annoncent à voix haute. */
    enum Annonce {AVANT, ARRIERE, GAUCHE, DROITE}

    /**
     * Indexed by Annonce ordinal, so the order must follow the enum declaration: AVANT, ARRIERE,
     * GAUCHE, DROITE.
     */
    private static final String[] NOMS_ANNONCES =
            {"front", "back", "left", "right"};

    /**
     * Same ordinal order as NOMS_ANNONCES. A resource and its name share an index.
     */
    private static final int[] SONS_ANNONCES = {
            R.raw.front, R.raw.back, R.raw.left, R.raw.right
    };

    private final SoundPool voix;

    /* Musique : dans le flux de la liaison audio si possible, sinon par un lecteur. */
    private final Context ecran;
    private final Context contexte;
    private final boolean dansLeFlux;
    private MediaPlayer musique;
    private MediaPlayer annonceEnCours;

    /* Sans liaison audio, musique et annonces passent par des copies à deux
     * voies, jouées sur la sortie choisie dans la liste des périphériques. */
    private final boolean deuxVoies;
    private AudioDeviceInfo sortie;

    private final int[] sons = new int[NOMS_ANNONCES.length];

    Ambiance(Context ecran, Liaison choisie) {
        this.contexte = ecran.getApplicationContext();
        this.ecran = ecran;

        // If the stream music fails to load, dansLeFlux falls back to false, but deuxVoies still
        // follows choisie.audio. An audio link then plays the original resource through an
        // ordinary MediaPlayer.
        boolean flux = choisie.audio;
        if (flux) {
            try {
                MusiqueFlux.charger(contexte);
            } catch (IOException e) {
                flux = false;
            }
        }
        this.dansLeFlux = flux;
        this.deuxVoies = !choisie.audio;

        // With a single stream, starting a new announcement stops the one still playing.
        this.voix = new SoundPool.Builder()
                .setMaxStreams(1)
                .setAudioAttributes(new AudioAttributes.Builder()
                        .setUsage(AudioAttributes.USAGE_MEDIA)
                        .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                        .build())
                .build();
        // Slots are filled by ordinal so that annoncer can index sons with a.ordinal().
        sons[Annonce.AVANT.ordinal()] = charger(R.raw.front, "front");
        sons[Annonce.ARRIERE.ordinal()] = charger(R.raw.back, "back");
        sons[Annonce.GAUCHE.ordinal()] = charger(R.raw.left, "left");
        sons[Annonce.DROITE.ordinal()] = charger(R.raw.right, "right");
    }

    // ---------------------------------------------------------------- annonces

    /**
     * Charge une annonce dans SoundPool : la copie à deux voies si elle est
     * demandée et possible, sinon la ressource d'origine.
     */
    private int charger(int ressource, String nom) {
        if (deuxVoies) {
            try {
                return voix.load(copieDeuxVoies(ressource, nom).getPath(), 1);
            } catch (IOException ignored) {
                // Copie impossible : repli sur la ressource d'origine.
            }
        }
        return voix.load(ecran, ressource, 1);
    }

    // ---------------------------------------------------------------- musique

    void musique(boolean active) {
        if (dansLeFlux) {
            MusiqueFlux.activer(active);
            return;
        }
        if (active) {
            // The player is created once and reused. If creation fails, the music stays off and
            // the next call tries again.
            if (musique == null) {
                musique = creerMusique();
                if (musique == null) {
                    return;
                }
                musique.setLooping(true);
            }
            if (!musique.isPlaying()) {
                musique.start();
            }
        } else if (musique != null && musique.isPlaying()) {
            musique.pause();
        }
    }

    private MediaPlayer creerMusique() {
        if (deuxVoies) {
            // If the two-channel copy or its preparation fails, the original resource is played
            // instead.
            MediaPlayer p = lecteurTelephone(R.raw.canon, "canon");
            if (p != null) {
                return p;
            }
        }
        return MediaPlayer.create(contexte, R.raw.canon);
    }

    /** Lecteur de la copie à deux voies, dirigé vers la sortie voulue. */
    private MediaPlayer lecteurTelephone(int ressource, String nom) {
        MediaPlayer p = null;
        try {
            AudioAttributes attributs = new AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_MEDIA)
                    .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                    .build();
            p = new MediaPlayer();
            p.setAudioAttributes(attributs);
            p.setDataSource(copieDeuxVoies(ressource, nom).getPath());
            // setPreferredDevice only exists from Android 9 (API 28). Earlier versions use the
            // default output.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                AudioDeviceInfo cible = sortieVoulue();
                if (cible != null) {
                    p.setPreferredDevice(cible);
                }
            }
            // A synchronous prepare, so this call blocks the calling thread until the file is
            // ready.
            p.prepare();
            return p;
        } catch (IOException e) {
            // The player that failed is released, so no native player is left behind.
            if (p != null) p.release();
            return null;
        }
    }

    /** Spécifie la sortie choisie ; la musique s'y rattache si elle existe déjà. */
    void sortie(AudioDeviceInfo sortie) {
        this.sortie = sortie;
        // Only a player that already exists is redirected. Players created later pick up
        // sortieVoulue() themselves.
        if (deuxVoies && musique != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            musique.setPreferredDevice(sortieVoulue());
        }
    }

    /** Sortie passée à Android : celle qui a été choisie, sinon le haut-parleur. */
    private AudioDeviceInfo sortieVoulue() {
        // A null value means no output has been chosen yet.
        if (sortie != null) {
            return sortie;
        }
        return Peripheriques.hautParleur(
                (AudioManager) contexte.getSystemService(Context.AUDIO_SERVICE));
    }

    void annoncer(Annonce a) {
        if (deuxVoies) {
            // The previous player is released before a new one is created, so only one
            // announcement player is held at a time.
            if (annonceEnCours != null) {
                annonceEnCours.release();
            }
            annonceEnCours = lecteurTelephone(
                    SONS_ANNONCES[a.ordinal()], NOMS_ANNONCES[a.ordinal()]);
            // If the copy cannot be played, the announcement goes through SoundPool instead.
            if (annonceEnCours != null) {
                annonceEnCours.start();
                return;
            }
        }
        // rate = 1 : lecture à la vitesse normale.
        voix.play(sons[a.ordinal()], 1f, 1f, 1, 0, 1f);
    }

    /**
     * After this call the SoundPool is released, so the object must not be used again.
     */
    void liberer() {
        if (dansLeFlux) {
            MusiqueFlux.activer(false);
        }
        if (musique != null) {
            musique.release();
            musique = null;
        }
        if (annonceEnCours != null) {
            annonceEnCours.release();
            annonceEnCours = null;
        }
        voix.release();
    }

    /**
     * Copie en cache, par langue, d'une ressource WAV passée par {@link #deuxVoies(byte[])}.
     * Une copie déjà présente et non vide est réutilisée.
     */
    private File copieDeuxVoies(int ressource, String nom) throws IOException {
        // The language is part of the file name, so each localized resource gets its own copy,
        // e.g. "front_fr_deux_voies.wav".
        String langue = ecran.getResources().getConfiguration().locale.getLanguage();
        File sortie = new File(contexte.getCacheDir(), nom + "_" + langue + "_deux_voies.wav");
        // length() is 0 for a missing file, so both an absent copy and an empty copy are rebuilt.
        if (sortie.length() > 0) {
            return sortie;
        }

        byte[] source;
        try (InputStream entree = ecran.getResources().openRawResource(ressource)) {
            ByteArrayOutputStream tampon = new ByteArrayOutputStream();
            byte[] morceau = new byte[16 * 1024];
            int lecture;
            while ((lecture = entree.read(morceau)) > 0) {
                tampon.write(morceau, 0, lecture);
            }
            source = tampon.toByteArray();
        }
        byte[] resultat = deuxVoies(source);
        try (OutputStream fichier = new FileOutputStream(sortie)) {
            fichier.write(resultat);
        }
        return sortie;
    }

    /**
     * Dans un WAV stéréo 8 bits, recopie la voie droite sur la voie gauche ;
     * les autres formats sont rendus tels quels.
     */
    static byte[] deuxVoies(byte[] source) {
        // Works on a clone, so the caller's array is never modified.
        byte[] resultat = source.clone();
        int canaux = 0;
        int bitsParEchantillon = 0;
        // Chunks start after the 12-byte RIFF header.
        int position = 12;
        // Each chunk header needs 8 bytes: a 4-byte id and a little-endian 4-byte size.
        while (position + 8 <= resultat.length) {
            int taille = (resultat[position + 4] & 0xff)
                    | ((resultat[position + 5] & 0xff) << 8)
                    | ((resultat[position + 6] & 0xff) << 16)
                    | ((resultat[position + 7] & 0xff) << 24);
            String id = new String(resultat, position, 4, StandardCharsets.US_ASCII);
            int donnees = position + 8;
            if (id.equals("fmt ")) {
                // The channel count sits 2 bytes into the fmt body, and bits per sample sits 14
                // bytes in.
                canaux = (resultat[position + 10] & 0xff) | ((resultat[position + 11] & 0xff) << 8);
                bitsParEchantillon = (resultat[position + 22] & 0xff)
                        | ((resultat[position + 23] & 0xff) << 8);
            } else if (id.equals("data")) {
                // In 8-bit stereo, each frame is a left byte followed by a right byte, so byte i
                // is left and byte i+1 is right. If data comes before fmt, canaux is still 0 and
                // nothing changes.
                if (canaux == 2 && bitsParEchantillon == 8) {
                    // Clamped so that a truncated file cannot be read past its end.
                    int fin = Math.min(donnees + taille, resultat.length);
                    for (int i = donnees; i + 1 < fin; i += 2) {
                        resultat[i] = resultat[i + 1];
                    }
                }
                // Only the first data chunk is handled, whatever its format.
                break;
            }
            // Chunks are padded to an even size. For example, a chunk of size 5 at position 36 is
            // followed by the next one at 36 + 8 + 5 + 1 = 50.
            position = donnees + taille + (taille & 1);
        }
        return resultat;
    }
}
