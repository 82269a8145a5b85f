/*
 * Robolectric unit tests that pin down, with exact expected bytes and values, the rules the app's
 * tasks rely on: MoteurIRobot frame building, Pilotage.polaire, the SignalAudio and SignalIrDongle
 * encodings, Tiqiaa packets and captures, WAV handling, MusiqueFlux mixing, and the Affichage and
 * Langue preferences. Each test builds small inputs with the octets or wav helpers and feeds them
 * straight to static methods or to a fresh MoteurIRobot. JUnit runs brancher before every test.
 * The Tiqiaa test goes through the TiqiaaFactice stub device. The MusiqueFlux test resets that
 * static state in a finally block so later tests are not affected.
 */
package fr.peltetia.toyrobot;

import android.content.Context;
import android.hardware.usb.UsbManager;

import fr.peltetia.toyrobot.stubs.TiqiaaFactice;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;
import java.util.Locale;
import java.util.concurrent.FutureTask;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/** Les règles sur lesquelles reposent les tâches. */
@RunWith(RobolectricTestRunner.class)
public class ReglesTest {

    /**
     * Application context shared by the Tiqiaa, Affichage and Langue tests; preferences are
     * written through it, and Robolectric supplies a new application for each test.
     */
    private final Context c = RuntimeEnvironment.getApplication();

    @Before
    public void brancher() {
        // JUnit calls this before each @Test method, so every test starts only after
        // Appli.brancher() has run.
        Appli.brancher();
    }

    /**
     * Narrows each int to a byte so values above 0x7F, such as 0x80 or 0xFF, can be written as
     * plain literals; 0xFF is stored as -1, and no arguments give an empty array.
     */
    private static byte[] octets(int... v) {
        byte[] b = new byte[v.length];
        for (int i = 0; i < v.length; i++) b[i] = (byte) v[i];
        return b;
    }

    // ------------------------------------------------------------------ MoteurIRobot

    @Test
    public void laTrameIosPorteSommeEtControle() {
        // Modèle 3, vitesse 9, trim 31, avant : vg 0x89, vd 0x1F, sens 0x80, cs 0x84, ai 0x10, a 0x3C.
        MoteurIRobot m = new MoteurIRobot();
        m.choisirModele(MoteurIRobot.MODELE_DEUX_ROUES);
        // No key pressed yet, so tick has no frame to send and returns null.
        assertNull(m.tick());
        m.setTouche(MoteurIRobot.TOUCHE_AVANT);
        // The expected bytes show the nibble layout: vg = (b1 & 0xF0) | (b0 & 0x0F) = 0x89, vd =
        // (b2 & 0xF0) | (b3 & 0x0F) = 0x1F, cs = (b3 & 0xF0) | (b2 & 0x0F) = 0x84, ai = (b0 &
        // 0xF0) | (b1 & 0x0F) = 0x10, and b4 = 0x3C.
        assertArrayEquals(octets(0x19, 0x80, 0x14, 0x8F, 0x3C), m.tick());
        // NO305 : gauche et droite échangent leurs bits de sens.
        m.choisirModele(MoteurIRobot.MODELE_IOS_NO305);
        m.setTouche(MoteurIRobot.TOUCHE_GAUCHE);
        // Only the high nibble of byte 3, the direction bits, is compared: left gives 0x20 on
        // NO305 and 0x10 on NO301.
        assertEquals(0x20, m.tick()[3] & 0xF0);
        m.choisirModele(MoteurIRobot.MODELE_IOS_NO301);
        m.setTouche(MoteurIRobot.TOUCHE_GAUCHE);
        assertEquals(0x10, m.tick()[3] & 0xF0);
        try {
            // Valid keys stop below 5, so 5 must be rejected rather than ignored.
            m.setTouche(5);
            fail();
        } catch (IllegalArgumentException attendue) {
            // touche inconnue
        }
    }

    @Test
    public void lArretIosEmetQuatreTramesAVitesseNulle() {
        MoteurIRobot m = new MoteurIRobot();
        m.choisirModele(MoteurIRobot.MODELE_IOS_NO301);
        m.setVitesseIos(20);
        m.appliquerTouche(MoteurIRobot.TOUCHE_DROITE);
        // The first value, vg, carries the high bit plus the iOS speed, here 0x80 | 20 = 0x94.
        assertEquals(0x80 | 20, SignalIrDongle.valeurs(m.tick())[0]);
        m.appliquerTouche(MoteurIRobot.TOUCHE_AUCUNE);
        m.arreter();
        // After arreter, exactly TRAMES_ARRET frames go out with speed zero (vg 0x80) and a
        // cleared direction nibble; the next tick returns null and arretEnCours turns false.
        for (int i = 0; i < MoteurIRobot.TRAMES_ARRET; i++) {
            assertTrue(m.arretEnCours());
            byte[] t = m.tick();
            assertEquals(0x80, SignalIrDongle.valeurs(t)[0]);
            assertEquals(0, t[3] & 0xF0);
        }
        assertNull(m.tick());
        assertFalse(m.arretEnCours());
        assertNull(m.tick());
        // Une touche après l'arrêt repart de la vitesse minimale.
        m.setTouche(MoteurIRobot.TOUCHE_AVANT);
        // Speed 20 set earlier is not kept across a stop: the new frame uses VITESSE_IOS_MIN.
        assertEquals(0x80 | MoteurIRobot.VITESSE_IOS_MIN, SignalIrDongle.valeurs(m.tick())[0]);
    }

    /** Les commandes gauche et droite d'une trame. */
    private static int[] commandes(MoteurIRobot m) {
        // Each call consumes one tick; copyOf keeps vg and vd and drops cs.
        return Arrays.copyOf(SignalIrDongle.valeurs(m.tick()), 2);
    }

    @Test
    public void lesModelesAGazRepartissentLesCommandes() {
        MoteurIRobot m = new MoteurIRobot();
        // Modèle 1, cran 16 : gaz sur [0, 160] autour de 80 ; 0,5 donne 120, amplifié 160.
        m.commander(0.5f, 0f, true);
        assertArrayEquals(new int[] {160, 160}, commandes(m));
        // A later tick without a new command still carries forward direction 0x80; reverse gives
        // 0x40.
        assertEquals(0x80, m.tick()[3] & 0xF0);
        m.commander(-0.5f, 0f, true);
        assertEquals(0x40, m.tick()[3] & 0xF0);
        // Pivot à l'arrêt : une seule roue tourne, aussi vite d'un côté que de l'autre.
        m.commander(0f, 1f, true);
        // Full right steer at rest drives only the left side at 64; full left mirrors it onto the
        // right.
        assertArrayEquals(new int[] {64, 0}, commandes(m));
        m.commander(0f, -1f, true);
        assertArrayEquals(new int[] {0, 64}, commandes(m));
        // Trim en butée : 128, sans déborder de l'octet.
        m.setTrim(0);
        m.commander(0f, 1f, true);
        assertArrayEquals(new int[] {128, 0}, commandes(m));
        // Modèle 0 : pivot à gauche, 8 par cran d'écart ; en marche, 4 par cran au côté extérieur.
        m.choisirModele(0);
        m.setVitesseMax(16);
        m.commander(0f, -0.75f, true);
        assertArrayEquals(new int[] {128, 18}, commandes(m));
        m.commander(0.25f, -0.75f, true);
        assertArrayEquals(new int[] {148, 18}, commandes(m));
        // Modèle 2 : plancher de 64 des deux côtés.
        m.choisirModele(2);
        m.setVitesseMax(16);
        m.commander(0.05f, 0f, true);
        assertArrayEquals(new int[] {64, 64}, commandes(m));
        try {
            // NB_MODELES is one past the last valid index, so it must throw.
            m.choisirModele(MoteurIRobot.NB_MODELES);
            fail();
        } catch (IllegalArgumentException attendue) {
            // modèle inconnu
        }
    }

    @Test
    public void leTrimSuitLePasEtLesBornesDuModele() {
        MoteurIRobot m = new MoteurIRobot();
        m.choisirModele(2);
        // On model 2 one step is 4, so one step up from the starting trim gives 68; setTrim then
        // clamps 500 to 128 and, on model 0, -3 to 0.
        assertEquals(4, m.getPasTrim());
        m.ajusterTrim(+1);
        assertEquals(68, m.getTrim());
        m.setTrim(500);
        assertEquals(128, m.getTrim());
        m.choisirModele(0);
        m.setTrim(-3);
        assertEquals(0, m.getTrim());
        m.choisirModele(MoteurIRobot.MODELE_IOS_NO305);
        m.ajusterTrim(-1);
        // On the NO305 model one step down lands on 30.
        assertEquals(30, m.getTrim());
    }

    @Test
    public void leBancImposeSesValeursBrutes() {
        MoteurIRobot m = new MoteurIRobot();
        // 300 does not fit a byte and comes out as 255, while 40 passes unchanged; SENS_ARRIERE
        // shows as 0x40 in byte 3.
        m.setBanc(true, 300, 40, MoteurIRobot.SENS_ARRIERE);
        byte[] t = m.tick();
        assertArrayEquals(new int[] {255, 40}, Arrays.copyOf(SignalIrDongle.valeurs(t), 2));
        assertEquals(0x40, t[3] & 0xF0);
        // Bits bruts : sens masqué par 0xF0, contrôle par 0xE3, drapeau du bit 4 coupé.
        m.setBancBrut(true, 1, 2, 0x85, 0xFF, false);
        t = m.tick();
        assertEquals(0x80, t[3] & 0xF0);
        // Rebuilds ai from byte 0's high nibble and byte 1's low nibble, the same split as in the
        // first test.
        int ai = (t[0] & 0xF0) | (t[1] & 0x0F);
        assertEquals(0xE3, ai & 0xE3);
        assertEquals(0, ai & 0x10);
        m.setBanc(false, 0, 0, 0);
        m.commander(0f, 0f, false);
        // Leaving the bench and commanding with false leaves bit 4 of byte 0, ai's 0x10, cleared.
        assertEquals(0, m.tick()[0] & 0x10);
    }

    @Test
    public void lInclinaisonDonneUneTouche() {
        // The cases bound the thresholds: 4 on the second argument gives a turn key, while 3 gives
        // none, both at 0 and at -6.
        assertEquals(MoteurIRobot.TOUCHE_AVANT, MoteurIRobot.toucheInclinaison(1, 5));
        assertEquals(MoteurIRobot.TOUCHE_ARRIERE, MoteurIRobot.toucheInclinaison(-7, 0));
        assertEquals(MoteurIRobot.TOUCHE_GAUCHE, MoteurIRobot.toucheInclinaison(0, 4));
        assertEquals(MoteurIRobot.TOUCHE_DROITE, MoteurIRobot.toucheInclinaison(-6, -4));
        assertEquals(MoteurIRobot.TOUCHE_AUCUNE, MoteurIRobot.toucheInclinaison(0, 3));
        assertEquals(MoteurIRobot.TOUCHE_AUCUNE, MoteurIRobot.toucheInclinaison(-6, -3));
    }

    // ------------------------------------------------------------------ Pilotage

    @Test
    public void polaireDonneAvanceEtBraquage() {
        // (0.05, 0.05) falls in the dead zone and gives exactly zero; the other pairs fix the
        // {advance, steering} results at the axes and diagonals.
        assertArrayEquals(new float[] {0f, 0f}, Pilotage.polaire(0.05f, 0.05f), 0f);
        assertArrayEquals(new float[] {0.5f, 0f}, Pilotage.polaire(0f, 0.55f), 1e-6f);
        assertArrayEquals(new float[] {1f, 0.5f}, Pilotage.polaire(1f, 1f), 1e-6f);
        assertArrayEquals(new float[] {-1f, 0.5f}, Pilotage.polaire(1f, -1f), 1e-6f);
        assertArrayEquals(new float[] {-1f, -0.5f}, Pilotage.polaire(-1f, -1f), 1e-6f);
        assertArrayEquals(new float[] {1f, 1f}, Pilotage.polaire(1f, 0f), 1e-6f);
        // Braquage de moins de 0,08 négligé.
        assertEquals(0f, Pilotage.polaire(0.05f, 1f)[1], 0f);
    }

    // ------------------------------------------------------------------ Signaux

    @Test
    public void lesNiveauxCodentAmorceMarqueurOctetsEtFin() {
        // Two levels per bit: the IROBOT format gives 120 levels for five bytes, the default
        // format 102.
        boolean[] u = SignalAudio.niveaux(octets(0x01, 0x80, 0, 0, 0), false, SignalAudio.Format.IROBOT);
        assertEquals(120, u.length);
        assertEquals(102, SignalAudio.niveaux(new byte[5], false).length);
        // The preamble is seven high/low pairs at indices 0 to 13, followed by the marker from
        // index 14.
        for (int i = 0; i < 14; i += 2) assertTrue(u[i] && !u[i + 1]);
        assertTrue(u[14] && u[15] && u[16] && !u[17] && u[18] && !u[19]);
        // Bit de poids faible d'abord : 0x01 puis le bit 7 de 0x80.
        assertTrue(u[20] && !u[21] && !u[22] && u[23]);
        // Index 50 is the second byte, starting at 36, plus 14 for its bit 7: a 1 bit is high then
        // low, a 0 bit low then high.
        assertTrue(u[20 + 16 + 14] && !u[20 + 16 + 15]);
        // The last two levels, low then high, close the frame.
        assertTrue(!u[118] && u[119]);
        boolean[] inverse = SignalAudio.niveaux(octets(0x01, 0x80, 0, 0, 0), true, SignalAudio.Format.IROBOT);
        // The inverted flag flips every level and nothing else.
        for (int i = 0; i < u.length; i++) assertEquals(!u[i], inverse[i]);
    }

    @Test
    public void lePcmPorteLaTrameAGaucheEtLeSilenceADroite() {
        byte[] t = octets(0x12, 0x34, 0x56, 0x78, 0x9A);
        boolean[] u = SignalAudio.niveaux(t, false);
        byte[] p = SignalAudio.construirePeriode(t, false);
        // Stereo 8-bit PCM: each level spans 10 sample pairs, left 0xFF or 0x00, right 0x80.
        assertEquals(4410, p.length);
        for (int i = 0; i < u.length * 10; i++) {
            assertEquals(u[i / 10] ? (byte) 0xFF : 0, p[2 * i]);
            assertEquals((byte) 0x80, p[2 * i + 1]);
        }
        // 102 levels × 10 pairs × 2 bytes = 2040, and from there to 4410 every byte is 0x80.
        for (int i = 2040; i < p.length; i++) assertEquals((byte) 0x80, p[i]);
        // A null frame in the IROBOT format gives a longer period, 8820 bytes, of pure 0x80.
        byte[] vide = SignalAudio.construirePeriode(null, false, SignalAudio.Format.IROBOT);
        assertEquals(8820, vide.length);
        for (byte b : vide) assertEquals((byte) 0x80, b);
    }

    @Test
    public void leMotifIrCommenceHautEtFinitHaut() {
        // Durations in microseconds alternate high and low, starting high.
        int[] m = SignalAudio.motifIr(new byte[5], false);
        // Amorce : 227 µs haut, 227 µs bas... puis 3 unités hautes du marqueur (680 µs).
        assertEquals(227, m[0]);
        assertEquals(227, m[1]);
        assertEquals(680, m[14]);
        // An odd count means the pattern ends on a high duration.
        assertEquals(1, m.length % 2);
        // Inversé : les niveaux bas initiaux sont sautés.
        int[] inverse = SignalAudio.motifIr(new byte[5], true, SignalAudio.Format.IROBOT);
        // With inversion the leading low level is skipped, so the first duration is 249 instead of
        // 227.
        assertEquals(249, inverse[0]);
        assertEquals(1, inverse.length % 2);
    }

    @Test
    public void leMotifDuDongleCodeVingtTroisBits() {
        // vg 0x81, vd 0x02, cs 0x03 répartis en quartets.
        byte[] t = octets(0x01, 0x80, 0x03, 0x02, 0);
        // valeurs reassembles vg, vd and cs from the nibbles shown in the first test.
        assertArrayEquals(new int[] {0x81, 0x02, 0x03}, SignalIrDongle.valeurs(t));
        int[] m = SignalIrDongle.motif(t);
        // 25 = 2 header durations (2160, 1080) + 23 bits: the low 7 bits of vg, then 8 of vd and 8
        // of cs, most significant bit first; a 0 bit lasts 540 and a 1 bit 1080.
        assertEquals(25, m.length);
        assertEquals(2160, m[0]);
        assertEquals(1080, m[1]);
        // 0000001 00000010 00000011
        int[] bits = new int[23];
        bits[6] = 1;
        bits[13] = 1;
        bits[21] = 1;
        bits[22] = 1;
        for (int i = 0; i < 23; i++) assertEquals((bits[i] + 1) * 540, m[2 + i]);
    }

    @Test
    public void lesDureesTiqiaaSeDecoupentEnCycles() {
        // Leading 0, then counts with the high bit marking a high level and at most 127 per byte:
        // 4×127 + 55 = 563 for 9000, then 127 + 127 + 27 = 281 for 4500.
        assertArrayEquals(octets(0, 0xFF, 0xFF, 0xFF, 0xFF, 0x80 | 55, 127, 127, 27),
                SortieTiqiaa.depuisDurees(new int[] {9000, 4500}));
        // Une durée trop courte compte un cycle.
        assertArrayEquals(octets(0, 0x81, 0x01), SortieTiqiaa.depuisDurees(new int[] {3, 3}));
        // Niveaux : 10 échantillons par unité, 14,17 cycles, arrondis sur l'axe des temps ; silence final retiré.
        boolean[] n = {true, true, false, true, false, false};
        assertArrayEquals(octets(0, 0x80 | 28, 15, 0x80 | 14), SortieTiqiaa.impulsions(n, SignalAudio.Format.ANIMAL));
        // All-low levels leave only the leading 0 once the trailing silence is dropped.
        assertArrayEquals(octets(0), SortieTiqiaa.impulsions(new boolean[4], SignalAudio.Format.ANIMAL));
    }

    @Test
    public void laCaptureRetireLeCadreEtCumuleLesNiveaux() {
        // charge drops the 'S','T', one byte and 'O' header plus the 'E','N' trailer; a frame
        // without 'O' comes back whole, and an empty body gives an empty array.
        assertArrayEquals(octets(1, 2, 3, 4), CaptureTiqiaa.charge(octets('S', 'T', 9, 'O', 1, 2, 3, 4, 'E', 'N')));
        assertArrayEquals(octets('S', 'T', 'E', 'N', 7), CaptureTiqiaa.charge(octets('S', 'T', 'E', 'N', 7)));
        assertArrayEquals(new byte[0], CaptureTiqiaa.charge(octets('S', 'T', 1, 'O', 'E', 'N')));
        // Each byte counts units of 16 in its low 7 bits, positive when the high bit is set: 0x85
        // gives 80 and 0x05 gives -80.
        assertEquals(Arrays.asList(80, -80), CaptureTiqiaa.impulsions(octets(0x85, 0x05)));
        // Consecutive bytes at the same level add up: 0xFF twice gives 127×16×2 = 4064.
        assertEquals(Arrays.asList(-16, 4064), CaptureTiqiaa.impulsions(octets(0x01, 0xFF, 0xFF)));
        // A zero byte adds nothing, so only 32 remains.
        assertEquals(Arrays.asList(32), CaptureTiqiaa.impulsions(octets(0x82, 0x00)));
    }

    @Test
    public void lesCommandesTiqiaaSeDecoupentEnPaquets() throws Exception {
        Tiqiaa t = new Tiqiaa(c);
        t.ouvrir();
        assertEquals("Tiqiaa Tview", t.nom());
        byte[] longue = new byte[130];
        for (int i = 0; i < longue.length; i++) longue[i] = (byte) i;
        // The 130-byte body goes out in packets, yet the stub rebuilds it into one payload equal
        // to the input.
        assertTrue(t.commande('D', longue));
        assertArrayEquals(longue, TiqiaaFactice.charges.get(0));
        // Rien ne revient d'un envoi sans réponse attendue.
        assertTrue(t.envoyer('O', null));
        // After a send that expects no reply, lireMessage(10) finds nothing and returns null.
        assertNull(t.lireMessage(10));
        t.fermer();

        // Once the stub device is removed, ouvrir must fail with the etat_usb_absent text as its
        // message.
        shadowOf((UsbManager) c.getSystemService(Context.USB_SERVICE)).removeUsbDevice(TiqiaaFactice.cle());
        try {
            new Tiqiaa(c).ouvrir();
            fail();
        } catch (IllegalStateException attendue) {
            assertEquals(c.getString(R.string.etat_usb_absent), attendue.getMessage());
        }
    }

    // ------------------------------------------------------------------ Fichiers son

    /** Un WAV minimal : en-tête de FichierWav, canaux et bits donnés. */
    private static byte[] wav(int canaux, int bits, byte[] donnees) {
        // 44-byte little-endian header at 44100 Hz; the RIFF size field is 36 plus the data
        // length.
        ByteBuffer b = ByteBuffer.allocate(44 + donnees.length).order(ByteOrder.LITTLE_ENDIAN);
        b.put("RIFF".getBytes()).putInt(36 + donnees.length).put("WAVEfmt ".getBytes()).putInt(16)
                .putShort((short) 1).putShort((short) canaux).putInt(44100).putInt(44100 * canaux * bits / 8)
                .putShort((short) (canaux * bits / 8)).putShort((short) bits).put("data".getBytes())
                .putInt(donnees.length).put(donnees);
        return b.array();
    }

    @Test
    public void fichierWavEcritUnEnTeteRiffComplet() throws IOException {
        ByteArrayOutputStream sortie = new ByteArrayOutputStream();
        FichierWav.ecrire(sortie, octets(1, 2, 3, 4), 44100, 8);
        // ecrire with 8 bits writes a two-channel header.
        assertArrayEquals(wav(2, 8, octets(1, 2, 3, 4)), sortie.toByteArray());
        FichierWav.Reglages r = new FichierWav.Reglages();
        r.modele = MoteurIRobot.MODELE_IOS_NO301;
        byte[] pcm = FichierWav.commande(r, 1, 0, 2);
        // Thirty periods of 8820 bytes; the first is not silent because it carries a frame.
        assertEquals(3 * 10 * 8820, pcm.length);
        // La dernière période suit les trames d'arrêt : silence.
        for (int i = pcm.length - 8820; i < pcm.length; i++) assertEquals((byte) 0x80, pcm[i]);
        assertTrue(pcm[0] != (byte) 0x80);
    }

    @Test
    public void laMusiqueGardeLaDerniereVoie() throws IOException {
        assertArrayEquals(octets(2, 4, 6), MusiqueFlux.voieDroite(wav(2, 8, octets(1, 2, 3, 4, 5, 6))));
        assertArrayEquals(octets(1, 2, 3), MusiqueFlux.voieDroite(wav(1, 8, octets(1, 2, 3))));
        // Taille annoncée plus grande que le fichier : coupée aux octets présents.
        byte[] tronque = Arrays.copyOf(wav(2, 8, octets(1, 2, 3, 4, 5, 6)), 48);
        // 48 bytes keep only 4 data bytes, 2 stereo frames, so the right samples are 2 and 4.
        assertArrayEquals(octets(2, 4), MusiqueFlux.voieDroite(tronque));
        try {
            // Only 8-bit PCM is read, so 16-bit input must raise IOException.
            MusiqueFlux.voieDroite(wav(2, 16, octets(1, 2, 3, 4)));
            fail();
        } catch (IOException attendue) {
            // PCM 16 bits refusé
        }
    }

    @Test
    public void unePisteCourteDefiniePendantLeMelangeRepartDuDebut() throws Exception {
        // Le fil audio mélange pendant qu'un autre fil change de piste : l'ancien curseur ne doit
        // jamais indexer la piste courte.
        FutureTask<Void> audio = new FutureTask<>(() -> {
            byte[] tampon = new byte[882];
            for (long fin = System.nanoTime() + 500_000_000L; System.nanoTime() < fin; ) MusiqueFlux.melanger(tampon);
            return null;
        });
        new Thread(audio).start();
        try {
            while (!audio.isDone()) {
                MusiqueFlux.definir(new byte[1000]);
                MusiqueFlux.activer(true);
                MusiqueFlux.definir(octets(1, 2, 3));
            }
            audio.get();
        } finally {
            // Clears the static track and switch so later tests start silent.
            MusiqueFlux.definir(null);
            MusiqueFlux.activer(false);
        }
    }

    @Test
    public void deuxVoiesRecopieLaDroiteSurLaGauche() {
        byte[] source = wav(2, 8, octets(1, 2, 3, 4));
        // Right samples are copied over the left into a new array; the source must stay unchanged.
        byte[] copie = Ambiance.deuxVoies(source);
        assertArrayEquals(wav(2, 8, octets(2, 2, 4, 4)), copie);
        assertArrayEquals(wav(2, 8, octets(1, 2, 3, 4)), source);
        byte[] seize = wav(2, 16, octets(1, 2, 3, 4));
        // 16-bit input comes back equal, left as it is.
        assertArrayEquals(seize, Ambiance.deuxVoies(seize));
    }

    // ------------------------------------------------------------------ Affichage, Langue

    @Test
    public void leSensEcranResteDansSesQuatreValeurs() {
        // Defaults to 0; the stored rotation flag gives 2, and setSens wraps modulo 4, so -1 gives
        // 3 and 5 gives 1.
        assertEquals(0, Affichage.sens(c));
        c.getSharedPreferences(Affichage.PREFS, 0).edit().putBoolean("rotation", true).commit();
        assertEquals(2, Affichage.sens(c));
        Affichage.setSens(c, -1);
        assertEquals(3, Affichage.sens(c));
        Affichage.setSens(c, 5);
        assertEquals(1, Affichage.sens(c));
    }

    @Test
    @Config(qualifiers = "de")
    public void laLangueMemoriseeLEmporteSurLeTelephone() {
        // With no stored language the phone's "de" applies, and contexte returns the very same
        // context.
        assertNull(Langue.memorisee(c));
        assertEquals("de", Langue.actuelle(c));
        assertTrue(Langue.contexte(c) == c);
        Langue.memoriser(c, "zh");
        assertEquals("zh", Langue.actuelle(c));
        // Once "zh" is stored, the new context uses simplified Chinese for its locale and strings.
        Context zh = Langue.contexte(c);
        assertEquals(Locale.SIMPLIFIED_CHINESE, zh.getResources().getConfiguration().getLocales().get(0));
        assertEquals("选择你的玩具", zh.getString(R.string.choix_titre));
    }
}
