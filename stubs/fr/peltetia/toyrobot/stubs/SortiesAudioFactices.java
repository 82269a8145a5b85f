package fr.peltetia.toyrobot.stubs;

import android.media.AudioDeviceCallback;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;
import android.media.AudioPort;
import android.os.Handler;
import android.os.Looper;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.AudioDeviceInfoBuilder;
import org.robolectric.shadows.ShadowAudioManager;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in : les sorties audio du téléphone. Robolectric les garde par AudioManager, alors qu'un
 * téléphone les montre toutes à chacun, quel que soit le contexte qui le demande. Ici la liste
 * des sorties et les AudioDeviceCallback inscrits sont communs : chaque branchement et chaque
 * retrait est annoncé à tous les inscrits, sur le Handler qu'ils ont donné.
 */
@Implements(AudioManager.class)
public class SortiesAudioFactices extends ShadowAudioManager {

    private static final List<AudioDeviceInfo> sorties = new ArrayList<>();
    private static final Map<AudioDeviceCallback, Handler> inscrits = new LinkedHashMap<>();

    /** Une sortie audio du type donné ; celles d'AudioDeviceInfoBuilder n'ont pas le rôle de sortie. */
    public static AudioDeviceInfo sortie(int type) {
        AudioDeviceInfo sortie = AudioDeviceInfoBuilder.newBuilder().setType(type).build();
        ReflectionHelpers.setField(ReflectionHelpers.getField(sortie, "mPort"), "mRole", AudioPort.ROLE_SINK);
        return sortie;
    }

    /** Le téléphone sans sortie ni inscrit. */
    public static synchronized void remettre() {
        sorties.clear();
        inscrits.clear();
    }

    public static synchronized void brancher(AudioDeviceInfo sortie) {
        sorties.add(sortie);
        annoncer(sortie, true);
    }

    public static synchronized void debrancher(AudioDeviceInfo sortie) {
        if (sorties.remove(sortie)) annoncer(sortie, false);
    }

    private static void annoncer(AudioDeviceInfo sortie, boolean ajoutee) {
        AudioDeviceInfo[] liste = {sortie};
        for (Map.Entry<AudioDeviceCallback, Handler> e : inscrits.entrySet()) {
            AudioDeviceCallback rappel = e.getKey();
            e.getValue().post(() -> {
                if (ajoutee) rappel.onAudioDevicesAdded(liste);
                else rappel.onAudioDevicesRemoved(liste);
            });
        }
    }

    /** Comme sur un téléphone, un nouvel inscrit reçoit d'abord les appareils déjà là. */
    @Implementation
    @Override
    protected void registerAudioDeviceCallback(AudioDeviceCallback rappel, Handler handler) {
        Handler h = handler != null ? handler : new Handler(Looper.getMainLooper());
        AudioDeviceInfo[] presents = getDevices(AudioManager.GET_DEVICES_ALL);
        synchronized (SortiesAudioFactices.class) {
            // Registering a callback that is already registered replaces its Handler and posts the
            // current devices again, whereas AudioManager ignores a second registration of the
            // same callback.
            inscrits.put(rappel, h);
        }
        h.post(() -> rappel.onAudioDevicesAdded(presents));
    }

    @Implementation
    @Override
    protected void unregisterAudioDeviceCallback(AudioDeviceCallback rappel) {
        synchronized (SortiesAudioFactices.class) {
            inscrits.remove(rappel);
        }
    }

    @Implementation
    @Override
    public AudioDeviceInfo[] getDevices(int drapeaux) {
        List<AudioDeviceInfo> liste = new ArrayList<>(Arrays.asList(super.getDevices(drapeaux & AudioManager.GET_DEVICES_INPUTS)));
        if ((drapeaux & AudioManager.GET_DEVICES_OUTPUTS) != 0) {
            synchronized (SortiesAudioFactices.class) {
                liste.addAll(sorties);
            }
        }
        return liste.toArray(new AudioDeviceInfo[0]);
    }
}
