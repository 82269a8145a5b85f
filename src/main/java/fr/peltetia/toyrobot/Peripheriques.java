/*
 * Static helpers that find the phone's outputs and report changes to them. Audio outputs come from
 * AudioManager.getDevices, USB devices from UsbManager and the infrared emitter from the consumer
 * IR service. The helpers turn these into objects or display names for the interface, and
 * SortieAudio uses filaire, bluetooth and nom to pick and label its preferred device. Suivi runs a
 * given action on the main thread whenever an audio output appears or disappears, between a call
 * to demarrer and a call to arreter.
 */
package fr.peltetia.toyrobot;

import android.content.Context;
import android.hardware.ConsumerIrManager;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.media.AudioDeviceCallback;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;
import android.os.Handler;
import android.os.Looper;

import java.util.Collection;
import java.util.Collections;

/**
 * Détection des sorties disponibles — audio (filaire ou Bluetooth) et émetteur
 * infrarouge (intégré ou accessoire USB) — avec surveillance du branchement et
 * du débranchement des sorties audio.
 */
final class Peripheriques {

    /** Identifiants USB de l'émetteur Tiqiaa. */
    static final int TIQIAA_VID = 0x10C4;
    /**
     * estTiqiaa needs both the vendor and the product identifier to match.
     */
    static final int TIQIAA_PID = 0x8468;

    /** Valeur de AudioDeviceInfo.TYPE_USB_HEADSET (API 26). */
    private static final int TYPE_USB_HEADSET = 22;

    /**
     * Only static members and the nested class are used, so no instance is ever created.
     */
    private Peripheriques() {
    }

    // -----------------------------------------------------------------------------
    // Sorties audio
    // -----------------------------------------------------------------------------

    /** Sortie filaire ou USB si elle est branchée. */
    static AudioDeviceInfo filaire(AudioManager am) {
        // Returns the first matching output in the order the system lists them, so when several
        // are plugged in, that first one wins.
        for (AudioDeviceInfo p : am.getDevices(AudioManager.GET_DEVICES_OUTPUTS)) {
            switch (p.getType()) {
                case AudioDeviceInfo.TYPE_WIRED_HEADPHONES:
                case AudioDeviceInfo.TYPE_WIRED_HEADSET:
                case AudioDeviceInfo.TYPE_LINE_ANALOG:
                case AudioDeviceInfo.TYPE_USB_DEVICE:
                // Matched through the local constant, which holds the platform's numeric value for
                // this type.
                case TYPE_USB_HEADSET:
                    return p;
            }
        }
        // Null means no wired or USB output; SortieAudio then leaves routing to the system.
        return null;
    }

    /** Haut-parleur intégré, s'il existe. */
    static AudioDeviceInfo hautParleur(AudioManager am) {
        // Only outputs are scanned, so an input-side speaker entry can never be returned.
        for (AudioDeviceInfo p : am.getDevices(AudioManager.GET_DEVICES_OUTPUTS)) {
            if (p.getType() == AudioDeviceInfo.TYPE_BUILTIN_SPEAKER) {
                return p;
            }
        }
        return null;
    }

    /** Sortie audio Bluetooth A2DP, éventuellement absente. */
    static AudioDeviceInfo bluetooth(AudioManager am) {
        // Only the A2DP type is matched; a Bluetooth device reported under any other type yields
        // null here.
        for (AudioDeviceInfo p : am.getDevices(AudioManager.GET_DEVICES_OUTPUTS)) {
            if (p.getType() == AudioDeviceInfo.TYPE_BLUETOOTH_A2DP) {
                return p;
            }
        }
        return null;
    }

    // -----------------------------------------------------------------------------
    // Émetteur infrarouge USB
    // -----------------------------------------------------------------------------

    static boolean estTiqiaa(UsbDevice d) {
        // A device from the same vendor with another product identifier gives false.
        return d.getVendorId() == TIQIAA_VID && d.getProductId() == TIQIAA_PID;
    }

    /** Liste des dispositifs USB présents ; vide si le service USB est absent. */
    static Collection<UsbDevice> usb(Context c) {
        // getSystemService may return null on a device without USB host support.
        UsbManager um = (UsbManager) c.getSystemService(Context.USB_SERVICE);
        // An empty list instead of null lets callers loop without a check.
        return um == null ? Collections.emptyList() : um.getDeviceList().values();
    }

    static String nomUsb(UsbDevice d) {
        String constructeur = d.getManufacturerName();
        String produit = d.getProductName();
        // A missing manufacturer or product becomes an empty string, and trim drops the separating
        // space: manufacturer "X" with no product gives "X " and then "X".
        String nom = ((constructeur == null ? "" : constructeur) + " "
                + (produit == null ? "" : produit)).trim();
        // When both names are missing, " " trims to "", so the system device name is used instead.
        return nom.isEmpty() ? d.getDeviceName() : nom;
    }

    /** Émetteur infrarouge intégré au téléphone. */
    static ConsumerIrManager ir(Context c) {
        // Null when the device has no consumer IR service; irIntegre and SortieIrIntegree check
        // for it.
        return (ConsumerIrManager) c.getSystemService(Context.CONSUMER_IR_SERVICE);
    }

    static boolean irIntegre(Context c) {
        ConsumerIrManager m = ir(c);
        // The null test comes first, so hasIrEmitter is only called on an existing manager.
        return m != null && m.hasIrEmitter();
    }

    /** Nom lisible d'une sortie audio pour l'interface. */
    static String nom(Context c, AudioDeviceInfo p) {
        int res;
        // A2DP gets the Bluetooth label and both USB types get the USB label. Every other type,
        // including wired headsets, line out and the speaker, falls to the jack label.
        switch (p.getType()) {
            case AudioDeviceInfo.TYPE_BLUETOOTH_A2DP:
                res = R.string.sortie_bt;
                break;
            case AudioDeviceInfo.TYPE_USB_DEVICE:
            case TYPE_USB_HEADSET:
                res = R.string.sortie_usb;
                break;
            default:
                res = R.string.sortie_jack;
        }
        CharSequence produit = p.getProductName();
        String base = c.getString(res);
        // An empty or missing product name gives the label alone; otherwise the label is followed
        // by the product name in French quotes, e.g. the USB label with product "DAC" gives
        // "<label> « DAC »".
        return produit == null || produit.length() == 0 ? base : base + " « " + produit + " »";
    }

    // -----------------------------------------------------------------------------
    // Surveillance des branchements
    // -----------------------------------------------------------------------------

    /** Appelle {@code action} quand une sortie audio apparaît ou disparaît. */
    static final class Suivi extends AudioDeviceCallback {
        private final AudioManager am;
        private final Runnable action;

        Suivi(Context c, Runnable action) {
            // The AudioManager is looked up once here and reused by demarrer and arreter.
            this.am = (AudioManager) c.getSystemService(Context.AUDIO_SERVICE);
            this.action = action;
        }

        void demarrer() {
            // Callbacks, and therefore action, run on the main looper whichever thread calls
            // demarrer.
            am.registerAudioDeviceCallback(this, new Handler(Looper.getMainLooper()));
        }

        void arreter() {
            // No further callbacks arrive after this, so action stops being called.
            am.unregisterAudioDeviceCallback(this);
        }

        @Override
        public void onAudioDevicesAdded(AudioDeviceInfo[] ajoutes) {
            // Runs action once per batch, and only when at least one added device is an output;
            // input-only changes such as a microphone are ignored.
            if (contientSortie(ajoutes)) {
                action.run();
            }
        }

        @Override
        public void onAudioDevicesRemoved(AudioDeviceInfo[] retires) {
            if (contientSortie(retires)) {
                // Same rule for removals: one call per batch that contains an output.
                action.run();
            }
        }

        /**
         * isSink is true for output devices, so a batch made only of inputs returns false.
         */
        private static boolean contientSortie(AudioDeviceInfo[] ps) {
            for (AudioDeviceInfo p : ps) {
                if (p.isSink()) {
                    return true;
                }
            }
            return false;
        }
    }
}
