package fr.peltetia.toyrobot;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Build;

import java.io.ByteArrayOutputStream;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Émetteur infrarouge Tiqiaa, accroché sur USB : permission, points
 * d'accès et échange de commandes avec le firmware.
 */
final class Tiqiaa {

    /** Action de l'intention qui rapporte la réponse de l'utilisateur à la
     *  demande d'accès au périphérique USB. */
    private static final String ACTION_PERMISSION = "fr.peltetia.toyrobot.PERMISSION_USB";

    // La tranche d'un paquet USB
    private static final int PAQUET_USB = 64;
    // Durée laissée à un transfert pour aboutir
    static final int ATTENTE_MS = 500;
    // Durée d'un cycle d'émission, en microsecondes
    static final int PAS_US = 16;

    private final Context contexte;

    private UsbDeviceConnection connexion;
    private UsbEndpoint sortie;
    private UsbEndpoint entree;
    private UsbInterface interfaceUsb;

    private int numeroCommande;
    private int numeroPaquet;
    private String nom = "";

    Tiqiaa(Context context) {
        contexte = context.getApplicationContext();
    }

    String nom() {
        return nom;
    }

    // -- Cycle de vie

    void ouvrir() throws Exception {
        UsbManager usbManager = (UsbManager) contexte.getSystemService(Context.USB_SERVICE);
        UsbDevice choisi = null;
        // When several adapters match, the last one listed is used.
        for (UsbDevice info : Peripheriques.usb(contexte)) {
            if (Peripheriques.estTiqiaa(info)) {
                choisi = info;
            }
        }
        if (usbManager == null || choisi == null) {
            throw new IllegalStateException(contexte.getString(R.string.etat_usb_absent));
        }
        nom = Peripheriques.nomUsb(choisi);

        if (!usbManager.hasPermission(choisi)) {
            demanderPermission(usbManager, choisi);
        }
        connexion = usbManager.openDevice(choisi);
        if (connexion == null) {
            throw new IllegalStateException(contexte.getString(R.string.usb_refuse));
        }

        interfaceUsb = choisi.getInterface(0);
        // With force set to true, a kernel driver bound to the interface is detached so the claim
        // can succeed.
        connexion.claimInterface(interfaceUsb, true);
        for (int i = 0; i < interfaceUsb.getEndpointCount(); i++) {
            UsbEndpoint point = interfaceUsb.getEndpoint(i);
            // Any endpoint that is not OUT is taken as the input; with several per direction, the
            // last one wins.
            if (point.getDirection() == UsbConstants.USB_DIR_OUT) sortie = point;
            else entree = point;
        }
        if (sortie == null || entree == null) {
            throw new IllegalStateException(contexte.getString(R.string.tiqiaa_points_acces));
        }

        // On jette un éventuel message en attente, puis on vérifie tout de
        // suite que l'adaptateur répond.
        lire(100);
        if (!commande('L', null)) {
            throw new IllegalStateException(contexte.getString(R.string.tiqiaa_pas_de_reponse));
        }
    }

    /** Demande à l'utilisateur l'autorisation d'accès à l'adaptateur, puis
     *  attend qu'il ait répondu (une minute au plus). */
    private void demanderPermission(UsbManager usbManager, UsbDevice cible)
            throws InterruptedException {
        // The receiver only wakes the wait. The user's answer is read back through hasPermission
        // afterwards, which also covers the 60 s timeout whose result is ignored.
        CountDownLatch fini = new CountDownLatch(1);
        BroadcastReceiver recepteur = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                fini.countDown();
            }
        };
        IntentFilter filtre = new IntentFilter(ACTION_PERMISSION);
        // À partir d'Android 13, le récepteur est déclaré non exporté.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            contexte.registerReceiver(recepteur, filtre, Context.RECEIVER_NOT_EXPORTED);
        } else {
            contexte.registerReceiver(recepteur, filtre);
        }
        try {
            // setPackage keeps the broadcast inside this app, matching the non-exported receiver.
            Intent retour = new Intent(ACTION_PERMISSION).setPackage(contexte.getPackageName());
            int drapeaux = 0;
            // Le système complète l'intention avec sa réponse : elle doit
            // rester modifiable.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                drapeaux |= PendingIntent.FLAG_MUTABLE;
            }
            usbManager.requestPermission(cible, PendingIntent.getBroadcast(contexte, 0, retour, drapeaux));
            fini.await(60, TimeUnit.SECONDS);
        } finally {
            // Unregistered even when the request throws or the wait is interrupted.
            contexte.unregisterReceiver(recepteur);
        }
        if (!usbManager.hasPermission(cible)) {
            throw new IllegalStateException(contexte.getString(R.string.usb_refuse));
        }
    }

    void fermer() {
        if (connexion != null) {
            try {
                commande('L', null);
            } catch (RuntimeException ignorée) {
                // On se prépare déjà à tout couper.
            }
            if (interfaceUsb != null) connexion.releaseInterface(interfaceUsb);
            connexion.close();
            // Cleared so that a second call does nothing.
            connexion = null;
        }
    }

    // -- Échange

    /**
     * Envoie une commande et attend la réponse pour savoir si elle a réussi :
     * un contrôleur figé ne restera pas à attendre.
     */
    boolean commande(char code, byte[] parametres) {
        // Success only means a complete reply arrived within ATTENTE_MS; its content is not
        // examined.
        return envoyer(code, parametres) && lire(ATTENTE_MS);
    }

    /**
     * Une commande : « ST », numéro, code, paramètres, « EN ». Elle est
     * découpée en morceaux de 56 octets au plus, chacun précédé d'un
     * en-tête de cinq octets.
     */
    boolean envoyer(char code, byte[] parametres) {
        // Cycles through 1..127 and never gives 0: 127 is followed by 1.
        numeroCommande = numeroCommande % 127 + 1;

        ByteArrayOutputStream message = new ByteArrayOutputStream();
        message.write('S');
        message.write('T');
        message.write(numeroCommande);
        message.write(code);
        if (parametres != null) message.write(parametres, 0, parametres.length);
        message.write('E');
        message.write('N');
        byte[] octets = message.toByteArray();

        // Chaque paquet dit sa longueur et sa place dans la séquence.
        int nombre = (octets.length + (PAQUET_USB - 8) - 1) / (PAQUET_USB - 8);
        // One sequence number, 1..15, shared by every packet of this command.
        numeroPaquet = numeroPaquet % 15 + 1;
        for (int i = 0; i < nombre; i++) {
            int debut = i * (PAQUET_USB - 8);
            int longueur = Math.min(PAQUET_USB - 8, octets.length - debut);
            byte[] paquet = new byte[longueur + 5];
            paquet[0] = 2;
            // The length byte counts the data plus 3; lireMessage subtracts the same 3.
            paquet[1] = (byte) (longueur + 3);
            paquet[2] = (byte) numeroPaquet;
            paquet[3] = (byte) nombre;
            paquet[4] = (byte) (i + 1);
            System.arraycopy(octets, debut, paquet, 5, longueur);

            // A failed packet stops the send at once; the remaining packets are not sent.
            if (connexion.bulkTransfer(sortie, paquet, paquet.length, ATTENTE_MS) < 0) {
                return false;
            }
        }
        return true;
    }

    // -- Réception

    boolean lire(int delai) {
        return lireMessage(delai) != null;
    }

    /** Attend une réponse le temps demandé et en rassemble les paquets ;
     *  null si rien de complet n'arrive. */
    byte[] lireMessage(int delai) {
        byte[] buffer = new byte[PAQUET_USB];
        ByteArrayOutputStream message = new ByteArrayOutputStream();
        int lus = connexion.bulkTransfer(entree, buffer, buffer.length, delai);
        // Fewer than five bytes cannot hold a header, and a timeout gives a negative count.
        if (lus < 5) return null;

        int nombre = buffer[3] & 0xff;
        int numero = buffer[4] & 0xff;
        // Data length is the declared length minus 3, capped by the bytes actually read and never
        // negative.
        message.write(buffer, 5, Math.max(0, Math.min((buffer[1] & 0xff) - 3, lus - 5)));
        // The loop trusts each packet's index and stops once one claims to be the last.
        while (numero < nombre) {
            // Follow-up packets get at least one second, even when the first wait was short.
            lus = connexion.bulkTransfer(entree, buffer, buffer.length, Math.max(delai, 1000));
            if (lus < 5) return null;
            numero = buffer[4] & 0xff;
            message.write(buffer, 5, Math.max(0, Math.min((buffer[1] & 0xff) - 3, lus - 5)));
        }
        return message.toByteArray();
    }
}
