package fr.peltetia.toyrobot.stubs;

import android.content.Context;
import android.hardware.ConsumerIrManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Stand-in : la LED infrarouge du téléphone, que Robolectric ne publie pas. Un émetteur est là
 * tant que la course ne dit pas le contraire ({@link #present}) ; il accepte les porteuses de
 * 30 à 60 kHz et garde chaque émission, dans l'ordre, pour qu'on la relise.
 */
@Implements(ConsumerIrManager.class)
public class LedInfrarougeFactice {

    /** Émetteur présent. */
    public static volatile boolean present = true;
    /** Fréquences reçues par transmit, dans l'ordre. */
    public static final List<Integer> frequences = Collections.synchronizedList(new ArrayList<>());
    /** Motifs reçus par transmit, dans l'ordre. */
    public static final List<int[]> motifs = Collections.synchronizedList(new ArrayList<>());

    @RealObject
    private ConsumerIrManager reel;

    /** Remet la LED dans son état de départ. */
    public static void remettre() {
        present = true;
        frequences.clear();
        motifs.clear();
    }

    /** Le vrai constructeur cherche le service système, absent ici. */
    @Implementation
    protected void __constructor__(Context contexte) {
    }

    @Implementation
    protected boolean hasIrEmitter() {
        return present;
    }

    @Implementation
    protected ConsumerIrManager.CarrierFrequencyRange[] getCarrierFrequencies() {
        if (!present) return null;
        // The range is always 30 to 60 kHz, whereas the real manager reports the ranges of the
        // device's hardware.
        return new ConsumerIrManager.CarrierFrequencyRange[] {
                reel.new CarrierFrequencyRange(30_000, 60_000)};
    }

    @Implementation
    protected void transmit(int frequence, int[] motif) {
        if (!present) throw new UnsupportedOperationException("pas d'émetteur infrarouge");
        // Nothing is emitted: the frequency and a copy of the pattern are only recorded for later
        // reading.
        frequences.add(frequence);
        motifs.add(motif.clone());
    }
}
