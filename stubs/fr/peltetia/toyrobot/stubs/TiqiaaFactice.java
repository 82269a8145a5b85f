package fr.peltetia.toyrobot.stubs;

import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowUsbDeviceConnection;

import java.io.ByteArrayOutputStream;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * Stand-in : la clé infrarouge USB Tiqiaa, côté firmware. Elle rassemble les paquets reçus
 * (en-tête de 5 octets, puis « ST », numéro, code, paramètres, « EN »), répond à chaque
 * commande dans le même cadre, garde la charge de chaque commande 'D' et, après un 'O', rend à
 * la lecture suivante le code qu'une télécommande lui a envoyé ({@link #telecommande}) ; sans
 * code en attente, cette lecture expire (-1).
 */
@Implements(UsbDeviceConnection.class)
public class TiqiaaFactice extends ShadowUsbDeviceConnection {

    private static final int PAQUET = 64;

    /** Charges des commandes 'D', dans l'ordre. */
    public static final List<byte[]> charges = Collections.synchronizedList(new ArrayList<>());
    /** Codes des télécommandes qui attendent devant la clé. */
    private static final Queue<byte[]> codes = new ConcurrentLinkedQueue<>();

    private final ByteArrayOutputStream message = new ByteArrayOutputStream();
    private final Queue<byte[]> reponses = new ArrayDeque<>();
    private int numeroPaquet;

    /** La clé telle que le bus USB la présente : une interface, un point OUT et un point IN. */
    public static UsbDevice cle() {
        UsbInterface interfaceUsb = new UsbInterface(0, 0, null, 0xFF, 0, 0);
        interfaceUsb.setEndpoints(new UsbEndpoint[] {
                new UsbEndpoint(0x01, UsbConstants.USB_ENDPOINT_XFER_BULK, PAQUET, 0),
                new UsbEndpoint(0x81, UsbConstants.USB_ENDPOINT_XFER_BULK, PAQUET, 0)});
        UsbConfiguration configuration = new UsbConfiguration(1, null, 0x80, 50);
        configuration.setInterfaces(new UsbInterface[] {interfaceUsb});
        return new UsbDevice.Builder("/dev/bus/usb/001/002", 0x10C4, 0x8468, 0, 0, 0,
                "Tiqiaa", "Tview", "1.0", new UsbConfiguration[] {configuration}, null,
                false, false, false, false, false).build(new IUsbSerialReader.Default());
    }

    /** Une télécommande appuyée devant la clé : ses durées, au format du firmware. */
    public static void telecommande(byte[] code) {
        codes.add(code.clone());
    }

    public static void remettre() {
        charges.clear();
        codes.clear();
    }

    @Implementation
    @Override
    protected int bulkTransfer(UsbEndpoint point, byte[] tampon, int longueur, int attente) {
        return bulkTransfer(point, tampon, 0, longueur, attente);
    }

    @Implementation
    @Override
    protected synchronized int bulkTransfer(UsbEndpoint point, byte[] tampon, int debut, int longueur,
            int attente) {
        // The timeout is ignored, so a read with no reply queued returns -1 at once instead of
        // waiting. An outgoing packet shorter than 5 bytes, or whose first byte is not 2, also
        // fails with -1, whereas a real transfer's result does not depend on the bytes sent.
        if (point.getDirection() == UsbConstants.USB_DIR_IN) {
            byte[] paquet = reponses.poll();
            if (paquet == null) return -1;
            System.arraycopy(paquet, 0, tampon, debut, paquet.length);
            return paquet.length;
        }
        // Paquet sortant : [2, longueur + 3, séquence, nombre, rang] puis les données.
        if (longueur < 5 || tampon[debut] != 2) return -1;
        int donnees = Math.min((tampon[debut + 1] & 0xFF) - 3, longueur - 5);
        message.write(tampon, debut + 5, donnees);
        if ((tampon[debut + 4] & 0xFF) >= (tampon[debut + 3] & 0xFF)) {
            recevoir(message.toByteArray());
            message.reset();
        }
        return longueur;
    }

    /** Une commande complète : « ST », numéro, code, paramètres, « EN ». */
    private void recevoir(byte[] m) {
        int n = m.length;
        if (n < 6 || m[0] != 'S' || m[1] != 'T' || m[n - 2] != 'E' || m[n - 1] != 'N') return;
        byte numero = m[2];
        char code = (char) m[3];
        byte[] parametres = new byte[n - 6];
        System.arraycopy(m, 4, parametres, 0, parametres.length);
        if (code == 'D') charges.add(parametres);
        if (code == 'O') {
            // En écoute : la lecture suivante rend le code reçu, ou rien.
            byte[] recu = codes.poll();
            if (recu != null) repondre(numero, code, recu);
            return;
        }
        repondre(numero, code, new byte[0]);
    }

    /** Range la réponse, découpée en paquets du même cadre que ceux reçus. */
    private void repondre(byte numero, char code, byte[] charge) {
        ByteArrayOutputStream m = new ByteArrayOutputStream();
        m.write('S');
        m.write('T');
        m.write(numero);
        m.write(code);
        m.write(charge, 0, charge.length);
        m.write('E');
        m.write('N');
        byte[] octets = m.toByteArray();
        int nombre = (octets.length + PAQUET - 9) / (PAQUET - 8);
        numeroPaquet = numeroPaquet % 15 + 1;
        for (int i = 0; i < nombre; i++) {
            int part = Math.min(PAQUET - 8, octets.length - i * (PAQUET - 8));
            byte[] paquet = new byte[part + 5];
            paquet[0] = 2;
            paquet[1] = (byte) (part + 3);
            paquet[2] = (byte) numeroPaquet;
            paquet[3] = (byte) nombre;
            paquet[4] = (byte) (i + 1);
            System.arraycopy(octets, i * (PAQUET - 8), paquet, 5, part);
            reponses.add(paquet);
        }
    }
}
