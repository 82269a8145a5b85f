/*
 * Sends frames as 8-bit stereo PCM at SignalAudio.FREQUENCE through a streaming AudioTrack. ouvrir
 * must run before emettre: it builds the track, asks Peripheriques for a preferred output matching
 * the Liaison, records the description and starts playback. Each emettre builds one full period
 * with SignalAudio.construirePeriode, mixes music into it through MusiqueFlux.melanger, then
 * writes until every byte has been accepted. fermer stops and releases the track.
 */
package fr.peltetia.toyrobot;

import android.content.Context;
import android.media.AudioAttributes;
import android.media.AudioDeviceInfo;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;

/**
 * Émission par la sortie audio : prise jack, USB ou Bluetooth.
 */
final class SortieAudio implements Sortie {

    /**
     * Only the application context is kept; it serves to read string resources.
     */
    private final Context contexte;
    private final AudioManager am;
    private final Liaison liaison;
    /**
     * Null before ouvrir and after fermer; emettre needs it non-null.
     */
    private AudioTrack piste;
    /**
     * Stays empty until ouvrir runs.
     */
    private String description = "";

    SortieAudio(Context c, Liaison liaison) {
        this.contexte = c.getApplicationContext();
        this.am = (AudioManager) c.getSystemService(Context.AUDIO_SERVICE);
        this.liaison = liaison;
    }

    @Override
    public void ouvrir() {
        // Tampon d'au moins deux périodes du format le plus long.
        int octets = SignalAudio.Format.IROBOT.octetsParPeriode();
        int minimum = AudioTrack.getMinBufferSize(SignalAudio.FREQUENCE,
                AudioFormat.CHANNEL_OUT_STEREO, AudioFormat.ENCODING_PCM_8BIT);
        // The IROBOT period is 44100 × 100 / 1000 × 2 = 8820 bytes, so the buffer is at least
        // 17640 bytes, or the platform minimum if that is larger.
        piste = new AudioTrack.Builder()
                .setAudioAttributes(new AudioAttributes.Builder()
                        .setUsage(AudioAttributes.USAGE_MEDIA)
                        .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                        .build())
                .setAudioFormat(new AudioFormat.Builder()
                        .setSampleRate(SignalAudio.FREQUENCE)
                        .setEncoding(AudioFormat.ENCODING_PCM_8BIT)
                        .setChannelMask(AudioFormat.CHANNEL_OUT_STEREO)
                        .build())
                .setBufferSizeInBytes(Math.max(minimum, 2 * octets))
                .setTransferMode(AudioTrack.MODE_STREAM)
                .build();

        // Sortie préférée selon la liaison ; à défaut, routage laissé au système.
        AudioDeviceInfo p = liaison == Liaison.BLUETOOTH
                ? Peripheriques.bluetooth(am) : Peripheriques.filaire(am);
        // When no suitable device is found, e.g. BLUETOOTH with no A2DP output, the system routes
        // the audio and the default label is shown.
        if (p != null) {
            piste.setPreferredDevice(p);
            description = Peripheriques.nom(contexte, p);
        } else {
            description = contexte.getString(R.string.sortie_defaut);
        }
        // Volume au maximum.
        piste.setVolume(AudioTrack.getMaxVolume());
        // Playback starts at once; data written later by emettre is queued and played.
        piste.play();
    }

    @Override
    public void emettre(byte[] trame, boolean inverser, SignalAudio.Format f) {
        // A null frame gives a period of silence only; at ANIMAL it is 44100 × 50 / 1000 × 2 =
        // 4410 bytes.
        byte[] pcm = SignalAudio.construirePeriode(trame, inverser, f);
        // Mélange de la musique dans la période.
        MusiqueFlux.melanger(pcm);
        // write may accept fewer bytes than asked, so the loop resumes from the offset reached.
        int fait = 0;
        while (fait < pcm.length) {
            int ecrit = piste.write(pcm, fait, pcm.length - fait);
            // A negative error code throws before fait is updated, so the offset only grows.
            verifier(ecrit);
            fait += ecrit;
        }
    }

    private void verifier(int ecrit) {
        if (ecrit < 0) {
            // The error code fills the resource's format argument.
            String msg = contexte.getString(R.string.audio_refusee, ecrit);
            throw new IllegalStateException(msg);
        }
    }

    @Override
    public void fermer() {
        if (piste != null) {
            try {
                // pause then flush drops queued audio not yet played; a state error is swallowed
                // so release still runs.
                piste.pause();
                piste.flush();
            } catch (IllegalStateException ignore) {
                // piste dans un état inattendu : on libère tout de même
            }
            piste.release();
            // Reset to null so a second fermer does nothing.
            piste = null;
        }
    }

    @Override
    public String description() {
        // Returns the empty string if ouvrir has not run yet.
        return description;
    }
}
