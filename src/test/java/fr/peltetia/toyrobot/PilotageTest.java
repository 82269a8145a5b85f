/*
 * Exercises MainActivity once a toy and liaison are chosen: the joystick, tilt control, trim and
 * speed, inversions, sound modes, WAV export, the bench dialog and broadcasts, and shutdown. Each
 * test compares what the fake outputs received with what SignalAudio, SignalIrDongle, SortieTiqiaa
 * or a separate MoteurIRobot compute for the same frame. The fake outputs are PCM buffers captured
 * from ShadowAudioTrack, patterns and frequencies on LedInfrarougeFactice, and payloads on
 * TiqiaaFactice. Output arrives over time, so checks poll through Appli.attendre and the frame
 * shown in the trame view instead of reading a value once.
 */
package fr.peltetia.toyrobot;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.ActivityInfo;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.hardware.usb.UsbManager;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;

import fr.peltetia.toyrobot.stubs.LedInfrarougeFactice;
import fr.peltetia.toyrobot.stubs.SortiesAudioFactices;
import fr.peltetia.toyrobot.stubs.TiqiaaFactice;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** L'écran principal : conduire sur chaque sortie, et chaque réglage. */
@RunWith(RobolectricTestRunner.class)
public class PilotageTest {

    /**
     * Copy-on-write, so the listener can append while a test streams over the list inside
     * attendre.
     */
    private final List<byte[]> pcm = new CopyOnWriteArrayList<>();
    /**
     * Receives every buffer written to any shadowed AudioTrack while the listener is registered.
     */
    private final ShadowAudioTrack.OnAudioDataWrittenListener ecoute = (piste, octets, format) -> {
        // Les écritures ne bloquent pas ici : seules les dernières périodes sont gardées.
        if (pcm.size() > 50) pcm.remove(0);
        // Caps the list at 51 entries: once it holds 51, the oldest is dropped before the clone is
        // added. The clone keeps the captured bytes independent of the caller's array.
        pcm.add(octets.clone());
    };

    @Before
    public void brancher() {
        Appli.brancher();
        // The listener is added before each test and removed after it, since ShadowAudioTrack
        // keeps listeners statically.
        ShadowAudioTrack.addAudioDataListener(ecoute);
    }

    @After
    public void fermer() {
        Appli.fermer();
        // Removed after Appli.fermer, so buffers written while activities close are still captured
        // harmlessly.
        ShadowAudioTrack.removeAudioDataListener(ecoute);
    }

    /** Le doigt sur la manette, au bord : x vers la droite, y vers l'avant. */
    static void pousser(MainActivity m, float x, float y) {
        // x and y in -1..1 map onto the view, with y flipped because screen y grows downward:
        // (0,1) touches the top middle and (1,0) the right middle.
        View v = m.findViewById(R.id.manette);
        long t = SystemClock.uptimeMillis();
        // Only ACTION_DOWN is sent, so the finger stays put until relacher or another pousser.
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN,
                v.getWidth() / 2f * (1 + x), v.getHeight() / 2f * (1 - y), 0));
    }

    static void relacher(MainActivity m) {
        View v = m.findViewById(R.id.manette);
        long t = SystemClock.uptimeMillis();
        // Releases at the centre of the joystick.
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, v.getWidth() / 2f, v.getHeight() / 2f, 0));
    }

    /** La dernière trame affichée, une fois qu'elle vaut {@code voulue}. */
    static byte[] trame(MainActivity m) {
        // Waits until the label no longer ends with a dash, then strips everything up to the first
        // ": " and parses the rest as space-separated hex: "X: 80 1F" gives {0x80, 0x1F}.
        Appli.attendre(() -> !Appli.texte(m, R.id.trame).endsWith("—"));
        String[] hexa = Appli.texte(m, R.id.trame).replaceAll("^[^:]*: ", "").split(" ");
        byte[] t = new byte[hexa.length];
        // The cast stores values above 0x7F as negative bytes, so comparisons must use the same
        // byte arrays.
        for (int i = 0; i < t.length; i++) t[i] = (byte) Integer.parseInt(hexa[i], 16);
        return t;
    }

    /** La trame d'un jouet i-Robot, touche tenue, au cran de vitesse 16. */
    static byte[] trameIRobot(Jouet j, int touche) {
        MoteurIRobot moteur = new MoteurIRobot();
        moteur.choisirModele(j.reglageParDefaut);
        moteur.setVitesseMax(16);
        moteur.appliquerTouche(touche);
        return moteur.tick();
    }

    /** Une émission récente vaut {@code voulue}. */
    static void recu(List<?> emissions, Object voulue) {
        // Compares by content: byte arrays with Arrays.equals on bytes, anything else as int[], so
        // voulue must have the same array type as the emissions.
        Appli.attendre(() -> emissions.stream().anyMatch(e -> e instanceof byte[]
                ? Arrays.equals((byte[]) e, (byte[]) voulue) : Arrays.equals((int[]) e, (int[]) voulue)));
    }

    /** La trame affichée une fois le sens voulu atteint (quartet haut de l'octet 3). */
    static byte[] trame(MainActivity m, int sens) {
        // Polls until the high nibble of byte 3 equals sens (0x80 forward, 0x40 backward), then
        // reads the frame shown.
        Appli.attendre(() -> (trame(m)[3] & 0xF0) == sens);
        return trame(m);
    }

    static <T> T dernier(List<T> liste) {
        Appli.attendre(() -> !liste.isEmpty());
        // Reads the size and the last element under the list's monitor, so the pair stays
        // consistent against writers that take the same lock.
        synchronized (liste) {
            return liste.get(liste.size() - 1);
        }
    }

    @Test
    public void laManetteEmetLesTramesDuModeleSurLaLed() {
        MainActivity m = Appli.piloter(Jouet.NO303, Liaison.IR_INTEGRE);
        // Waits for the status line to show sending on the requested output before touching the
        // joystick.
        Appli.attendre(() -> Appli.texte(m, R.id.etat).equals("Phone’s infrared LED: sending on Infrared LED"));
        // Pushing up must first show the forward frame; the LED must then receive
        // SignalIrDongle.motif of that frame at 38 000, the porteuse set by Appli.brancher.
        pousser(m, 0, 1);
        byte[] avant = trameIRobot(Jouet.NO303, MoteurIRobot.TOUCHE_AVANT);
        Appli.attendre(() -> Arrays.equals(avant, trame(m)));
        Appli.attendre(() -> Arrays.equals(SignalIrDongle.motif(avant), dernier(LedInfrarougeFactice.motifs)));
        assertEquals(38_000, (int) dernier(LedInfrarougeFactice.frequences));
        // A push to the right replaces the held key, and the frame moves to the right-key frame.
        pousser(m, 1, 0);
        byte[] droite = trameIRobot(Jouet.NO303, MoteurIRobot.TOUCHE_DROITE);
        Appli.attendre(() -> Arrays.equals(droite, trame(m)));
    }

    @Test
    public void leJackRecoitLaTrameSurLaVoieGauche() {
        MainActivity m = Appli.piloter(Jouet.SNAKE, Liaison.DONGLE_ORIGINE);
        Appli.attendre(() -> Appli.texte(m, R.id.etat).equals("Jack and original dongle: sending on Jack socket « robolectric »"));
        // Avant : bits de sens 0x80 dans le quartet haut de l'octet 3 ; arrière : 0x40.
        pousser(m, 0, 1);
        // A captured buffer must equal one whole period built from the shown frame, without
        // polarity inversion, in ANIMAL format; recu searches the last 51 writes.
        recu(pcm, SignalAudio.construirePeriode(trame(m, 0x80), false, SignalAudio.Format.ANIMAL));
        pousser(m, 0, -1);
        recu(pcm, SignalAudio.construirePeriode(trame(m, 0x40), false, SignalAudio.Format.ANIMAL));
    }

    @Test
    public void leBluetoothPrendLaSortieA2dp() {
        // The fake A2DP output is plugged in before the screen opens, so the Bluetooth liaison
        // finds it from the start.
        SortiesAudioFactices.brancher(SortiesAudioFactices.sortie(AudioDeviceInfo.TYPE_BLUETOOTH_A2DP));
        MainActivity m = Appli.piloter(Jouet.PIRANHA, Liaison.BLUETOOTH);
        Appli.attendre(() -> Appli.texte(m, R.id.etat).equals("Bluetooth audio: sending on Bluetooth « robolectric »"));
        pousser(m, 0, 1);
        recu(pcm, SignalAudio.construirePeriode(trame(m, 0x80), false, SignalAudio.Format.ANIMAL));
    }

    @Test
    public void laCleTiqiaaRecoitLesDureesDeLaTrame() {
        // For an i-Robot toy the stick receives the frame's IR durations converted by
        // SortieTiqiaa.depuisDurees.
        MainActivity m = Appli.piloter(Jouet.NO305, Liaison.DONGLE_IR_USB);
        Appli.attendre(() -> Appli.texte(m, R.id.etat).equals("Tiqiaa USB IR stick: sending on Tiqiaa Tview stick"));
        pousser(m, -1, 0);
        byte[] gauche = trameIRobot(Jouet.NO305, MoteurIRobot.TOUCHE_GAUCHE);
        Appli.attendre(() -> Arrays.equals(SortieTiqiaa.depuisDurees(SignalIrDongle.motif(gauche)), dernier(TiqiaaFactice.charges)));
        // Closing the first screen before opening the second keeps two senders off the same stick.
        Appli.fermer();

        MainActivity animal = Appli.piloter(Jouet.BLACK_WIDOW, Liaison.DONGLE_IR_USB);
        pousser(animal, 0, 1);
        recu(TiqiaaFactice.charges, SortieTiqiaa.impulsions(
                SignalAudio.niveaux(trame(animal, 0x80), false, SignalAudio.Format.ANIMAL), SignalAudio.Format.ANIMAL));
    }

    @Test
    public void laLedEmetLeMotifDesNiveauxPourUnAAnimal() {
        // On the built-in LED, an a-Animal frame is sent as SignalAudio.motifIr rather than as
        // SignalIrDongle.motif.
        MainActivity m = Appli.piloter(Jouet.SNAKE, Liaison.IR_INTEGRE);
        pousser(m, 0, -1);
        recu(LedInfrarougeFactice.motifs, SignalAudio.motifIr(trame(m, 0x40), false, SignalAudio.Format.ANIMAL));
    }

    @Test
    public void uneSortieAbsenteLeDitEnCouleurDErreur() {
        // Set before the screen opens, so it starts with no emitter; the error line then uses the
        // colour checked below.
        LedInfrarougeFactice.present = false;
        MainActivity m = Appli.piloter(Jouet.NO303, Liaison.IR_INTEGRE);
        Appli.attendre(() -> Appli.texte(m, R.id.etat).equals("Phone’s infrared LED: error, no infrared emitter"));
        assertEquals(android.graphics.Color.rgb(240, 120, 110), ((android.widget.TextView) m.findViewById(R.id.etat)).getCurrentTextColor());

        // Removing the stick from UsbManager makes the USB liaison report its own absence message.
        shadowOf((UsbManager) m.getSystemService(Context.USB_SERVICE)).removeUsbDevice(TiqiaaFactice.cle());
        MainActivity usb = Appli.piloter(Jouet.NO303, Liaison.DONGLE_IR_USB);
        Appli.attendre(() -> Appli.texte(usb, R.id.etat).equals("Tiqiaa USB IR stick: error, No USB stick plugged in"));
    }

    private static void incliner(float x, float y) {
        // Sends a single gravity reading (x, y, 8) to every registered listener; x and y are the
        // values the tilt control reads.
        SensorManager sm = (SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
        Sensor gravite = sm.getDefaultSensor(Sensor.TYPE_GRAVITY);
        shadowOf(sm).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                .setSensor(gravite).setValues(new float[] {x, y, 8f}).build());
    }

    @Test
    public void inclinerLeTelephoneConduit() {
        MainActivity m = Appli.piloter(Jouet.NO301, Liaison.IR_INTEGRE);
        ((CompoundButton) m.findViewById(R.id.mouvement)).setChecked(true);
        // Penché vers l'avant : la touche avant ; sur le côté droit : la touche droite.
        incliner(0f, -5f);
        // Negative y gives forward and negative x gives right, both opposite in sign to pousser's
        // arguments.
        Appli.attendre(() -> Arrays.equals(trameIRobot(Jouet.NO301, MoteurIRobot.TOUCHE_AVANT), trame(m)));
        incliner(-5f, 0f);
        Appli.attendre(() -> Arrays.equals(trameIRobot(Jouet.NO301, MoteurIRobot.TOUCHE_DROITE), trame(m)));
        // La manette ne commande plus.
        pousser(m, 0, -1);
        // After a backward joystick push the frame is still the right-key frame, so in motion mode
        // the joystick no longer drives.
        Appli.attendre(() -> Arrays.equals(trameIRobot(Jouet.NO301, MoteurIRobot.TOUCHE_DROITE), trame(m)));
        Appli.fermer();

        // a-Animal : commande continue, depuis la position du premier échantillon.
        MainActivity animal = Appli.piloter(Jouet.SNAKE, Liaison.IR_INTEGRE);
        // The motion choice is stored under "mouvement" in the "toy-robot" preferences and
        // reloaded by the next screen, even for a different toy.
        assertTrue(m.getSharedPreferences("toy-robot", 0).getBoolean("mouvement", false));
        assertTrue(((CompoundButton) animal.findViewById(R.id.mouvement)).isChecked());
        // The first sample, y=2, sets the reference: -4 then reads as forward (0x80) and 6 as
        // backward (0x40), both measured from that start.
        incliner(0f, 2f);
        incliner(0f, -4f);
        trame(animal, 0x80);
        incliner(0f, 6f);
        trame(animal, 0x40);
    }

    @Test
    public void sansCapteurLeModeMouvementEstRefuse() {
        SensorManager sm = (SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
        // With the gravity sensor removed before the screen opens, a click on the motion switch
        // bounces back unchecked, shows the toast and stores nothing.
        shadowOf(sm).removeSensor(sm.getDefaultSensor(Sensor.TYPE_GRAVITY));
        MainActivity m = Appli.piloter(Jouet.SNAKE, Liaison.DONGLE_ORIGINE);
        CompoundButton mouvement = m.findViewById(R.id.mouvement);
        mouvement.performClick();
        assertFalse(mouvement.isChecked());
        assertEquals(m.getString(R.string.pas_de_capteur), ShadowToast.getTextOfLatestToast());
        assertFalse(m.getSharedPreferences("toy-robot", 0).getBoolean("mouvement", false));
    }

    @Test
    public void leTrimAvanceDuPasDuModeleEtResteAuJouet() {
        MainActivity m = Appli.piloter(Jouet.SNAKE, Liaison.DONGLE_ORIGINE);
        // Snake starts at trim 9 with +0 steps; one click right gives 10, which is +1 step, on a
        // bar whose maximum is 18.
        assertEquals("Trim: 9 (+0 steps)", Appli.texte(m, R.id.libelleTrim));
        m.findViewById(R.id.trimDroite).performClick();
        assertEquals("Trim: 10 (+1 steps)", Appli.texte(m, R.id.libelleTrim));
        ProgressBar barre = m.findViewById(R.id.barreTrim);
        assertEquals(10, barre.getProgress());
        assertEquals(18, barre.getMax());
        Appli.fermer();
        // Trim is stored per toy, not per liaison, so Snake's IR screen shows 10 as well.
        assertEquals("Trim: 10 (+1 steps)", Appli.texte(Appli.piloter(Jouet.SNAKE, Liaison.IR_INTEGRE), R.id.libelleTrim));
        // Piranha : pas de 2 autour de 16, sans le trim du Snake.
        MainActivity piranha = Appli.piloter(Jouet.PIRANHA, Liaison.DONGLE_ORIGINE);
        piranha.findViewById(R.id.trimGauche).performClick();
        // One click left from Piranha's 16 takes away one step of 2, giving 14.
        assertEquals("Trim: 14 (-1 steps)", Appli.texte(piranha, R.id.libelleTrim));
    }

    private static void glisser(SeekBar curseur) {
        // A right-arrow key press moves the SeekBar one increment, which is one speed step here.
        curseur.onKeyDown(KeyEvent.KEYCODE_DPAD_RIGHT, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT));
    }

    @Test
    public void laVitesseMaximaleSuitLeCurseurEtResteAuJouet() {
        MainActivity m = Appli.piloter(Jouet.PIRANHA, Liaison.DONGLE_ORIGINE);
        SeekBar curseur = m.findViewById(R.id.vitesse);
        // Piranha's top speed starts at step 16; one key press makes it 17, and that value is
        // stored for the toy.
        assertEquals(16, curseur.getProgress());
        glisser(curseur);
        assertEquals("Top speed: step 17", Appli.texte(m, R.id.libelleVitesse));
        Appli.fermer();
        assertEquals(17, ((SeekBar) Appli.piloter(Jouet.PIRANHA, Liaison.DONGLE_ORIGINE).findViewById(R.id.vitesse)).getProgress());

        // i-Robot : la vitesse du moteur, au-dessus des réglages, et dans la trame.
        MainActivity ios = Appli.piloter(Jouet.NO303, Liaison.IR_INTEGRE);
        // For i-Robot toys the slider sets the motor speed, from 9 to 31 with 20 as default, and
        // sits in the same group as the settings title.
        assertEquals("Speed: 20 (9 to 31)", Appli.texte(ios, R.id.libelleVitesse));
        assertEquals(ios.findViewById(R.id.titreReglages).getParent(), ios.findViewById(R.id.vitesse).getParent());
        glisser(ios.findViewById(R.id.vitesse));
        assertEquals("Speed: 21 (9 to 31)", Appli.texte(ios, R.id.libelleVitesse));
        pousser(ios, 0, 1);
        // While pushing forward, the first frame value is 0x80 ORed with the speed: 0x80 | 21 =
        // 0x95.
        Appli.attendre(() -> SignalIrDongle.valeurs(trame(ios))[0] == (0x80 | 21));
    }

    @Test
    public void lOrientationChoisieVautPourTousLesEcrans() {
        MainActivity m = Appli.piloter(Jouet.SNAKE, Liaison.DONGLE_ORIGINE);
        // Full-sensor rotation with the orientation choices hidden is the default. Turning
        // auto-rotation off locks landscape and shows the choices, and a chosen orientation also
        // applies to ChoixActivity and LangueActivity opened afterwards.
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR, m.getRequestedOrientation());
        assertEquals(View.GONE, m.findViewById(R.id.orientation).getVisibility());
        m.findViewById(R.id.rotationAuto).performClick();
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, m.getRequestedOrientation());
        assertEquals(View.VISIBLE, m.findViewById(R.id.orientation).getVisibility());
        m.findViewById(R.id.orientationPortraitInverse).performClick();
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT, m.getRequestedOrientation());
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT,
                Appli.ouvrir(ChoixActivity.class, null).getRequestedOrientation());
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT,
                Appli.ouvrir(LangueActivity.class, null).getRequestedOrientation());
    }

    @Test
    public void lesInversionsPassentAvantLePilotage() {
        MainActivity m = Appli.piloter(Jouet.SNAKE, Liaison.DONGLE_ORIGINE);
        // With forward inverted, a forward push yields the backward bits 0x40.
        m.findViewById(R.id.inverserAvant).performClick();
        pousser(m, 0, 1);
        trame(m, 0x40);
        m.findViewById(R.id.inverserPolarite).performClick();
        // Polarity inversion shows up in the PCM, which must now match construirePeriode called
        // with true.
        recu(pcm, SignalAudio.construirePeriode(trame(m, 0x40), true, SignalAudio.Format.ANIMAL));
        // Droite inversée : la poussée à droite tourne à gauche (la roue gauche l'emporte).
        m.findViewById(R.id.inverserDroite).performClick();
        pousser(m, 1, 0);
        // Polled because the frame may still show the previous push for a moment.
        Appli.attendre(() -> SignalIrDongle.valeurs(trame(m))[0] > SignalIrDongle.valeurs(trame(m))[1]);
        Appli.fermer();

        // Gardées par jouet et liaison ; la polarité est grisée hors liaison audio.
        assertTrue(((CompoundButton) Appli.piloter(Jouet.SNAKE, Liaison.DONGLE_ORIGINE).findViewById(R.id.inverserPolarite)).isChecked());
        assertFalse(((CompoundButton) Appli.piloter(Jouet.SNAKE, Liaison.BLUETOOTH).findViewById(R.id.inverserAvant)).isChecked());
        MainActivity ir = Appli.piloter(Jouet.SNAKE, Liaison.IR_INTEGRE);
        // On IR the polarity switch is disabled, and forward inversion set on the jack liaison
        // does not carry over, so forward gives 0x80.
        assertFalse(ir.findViewById(R.id.inverserPolarite).isEnabled());
        pousser(ir, 0, 1);
        trame(ir, 0x80);
    }

    /** La copie à deux voies d'un son, en anglais. */
    private static DataSource copie(Context c, String nom) {
        // The stereo copy of the named sound in the cache directory, as the data source the media
        // player is expected to receive.
        return DataSource.toDataSource(new File(c.getCacheDir(), nom + "_en_deux_voies.wav").getPath());
    }

    @Test
    public void laMusiqueEtLesAnnoncesSuiventLeModeChoisi() {
        MainActivity m = Appli.piloter(Jouet.SNAKE, Liaison.DONGLE_ORIGINE);
        // Liaison audio : la musique passe dans la voie droite du flux.
        m.findViewById(R.id.sonTout).performClick();
        // "All sounds" puts music into the PCM stream: byte 1, the right sample of the first 8-bit
        // stereo frame, moves away from 0x80, the centre of unsigned 8-bit PCM.
        Appli.attendre(() -> pcm.stream().anyMatch(p -> p[1] != (byte) 0x80));
        m.findViewById(R.id.sonAucun).performClick();
        // Clearing the list means only periods written after "none" count: at least three must
        // have byte 1 and the last byte, the first and last right samples, at 0x80.
        pcm.clear();
        Appli.attendre(() -> pcm.size() > 2 && pcm.stream().allMatch(p -> p[1] == (byte) 0x80 && p[p.length - 1] == (byte) 0x80));
        // The "none" mode is stored as 3 under "son".
        assertEquals(3, m.getSharedPreferences("toy-robot", 0).getInt("son", -1));
        Appli.fermer();

        // Liaison IR : la musique part sur la sortie choisie, par un lecteur.
        List<ShadowMediaPlayer> lecteurs = new CopyOnWriteArrayList<>();
        // Every MediaPlayer created from now on is collected, newest last.
        ShadowMediaPlayer.setCreateListener((lecteur, ombre) -> lecteurs.add(ombre));
        MainActivity ir = Appli.piloter(Jouet.SNAKE, Liaison.IR_INTEGRE);
        // The next screen restores the sound mode stored by the previous one, "none".
        assertTrue(((CompoundButton) ir.findViewById(R.id.sonAucun)).isChecked());
        ir.findViewById(R.id.sonMusique).performClick();
        AlertDialog choix = ShadowAlertDialog.getLatestAlertDialog();
        // Choosing music on an IR liaison asks for an output. The list holds the speaker and the
        // fake jack, and item 1 sends the music to the jack.
        assertEquals(Arrays.asList("Speaker", "Jack socket « robolectric »"), Arrays.asList(shadowOf(choix).getItems()));
        shadowOf(choix).clickOnItem(1);
        assertEquals("Sound output: Jack socket « robolectric »", Appli.texte(ir, R.id.sortieSon));
        ShadowMediaPlayer musique = dernier(lecteurs);
        // Music plays the stereo copy of "canon".
        assertEquals(copie(ir, "canon"), musique.getDataSource());
        assertTrue(musique.isReallyPlaying());

        // Annonces seules : la direction prise en inclinant est dite une fois.
        ir.findViewById(R.id.sonAnnonces).performClick();
        // Switching to announcements only stops the music.
        assertFalse(musique.isReallyPlaying());
        ((CompoundButton) ir.findViewById(R.id.mouvement)).setChecked(true);
        // A zero sample sets the reference; -4 on y then gives forward, announced through a new
        // player on the "front" copy.
        incliner(0f, 0f);
        incliner(0f, -4f);
        Appli.attendre(() -> copie(ir, "front").equals(dernier(lecteurs).getDataSource()));
        // A slightly stronger forward tilt creates no player. A sideways tilt then gives "left"
        // with exactly one new player, so each direction is announced once while it lasts.
        int avant = lecteurs.size();
        incliner(0f, -4.5f);
        incliner(4f, 0f);
        Appli.attendre(() -> copie(ir, "left").equals(dernier(lecteurs).getDataSource()));
        assertEquals(avant + 1, lecteurs.size());
    }

    @Test
    public void lExportEcritCinqFichiersWav() throws Exception {
        MainActivity m = Appli.piloter(Jouet.SNAKE, Liaison.DONGLE_ORIGINE);
        // Five output streams are bound to the Downloads URIs ending /1 to /5, the ones the first
        // five inserts are expected to receive, in order.
        ByteArrayOutputStream[] fichiers = new ByteArrayOutputStream[5];
        for (int i = 0; i < 5; i++) {
            fichiers[i] = new ByteArrayOutputStream();
            shadowOf(m.getContentResolver()).registerOutputStream(
                    Uri.parse(MediaStore.Downloads.EXTERNAL_CONTENT_URI + "/" + (i + 1)), fichiers[i]);
        }
        m.findViewById(R.id.exporter).performClick();
        Appli.attendre(() -> "Files written to Download/toy-robot".equals(ShadowToast.getTextOfLatestToast()));
        String[] noms = {"avant", "arriere", "gauche", "droite", "arret"};
        List<ShadowContentResolver.InsertStatement> creations = shadowOf(m.getContentResolver()).getInsertStatements();
        for (int i = 0; i < 5; i++) {
            // Files come in the order avant, arriere, gauche, droite, arret, prefixed by the toy
            // name.
            assertEquals("snake_" + noms[i] + ".wav", creations.get(i).getContentValues().getAsString(MediaStore.Downloads.DISPLAY_NAME));
            assertEquals("Download/toy-robot", creations.get(i).getContentValues().getAsString(MediaStore.Downloads.RELATIVE_PATH));
            byte[] wav = fichiers[i].toByteArray();
            AudioInputStream son = AudioSystem.getAudioInputStream(new ByteArrayInputStream(wav));
            assertEquals(44100f, son.getFormat().getSampleRate(), 0f);
            assertEquals(8, son.getFormat().getSampleSizeInBits());
            assertEquals(2, son.getFormat().getChannels());
            // Each file holds 4 s of 44.1 kHz, 8-bit stereo audio: 176 400 frames, or 352 800 data
            // bytes after the 44-byte header, 352 844 bytes in all.
            assertEquals(4 * 44100, son.getFrameLength());
            assertEquals(44 + 4 * 44100 * 2, wav.length);
        }

        // Un support qui refuse l'écriture : le motif est dit.
        for (int i = 6; i <= 10; i++) {
            // The second export's inserts get URIs 6 to 10, each bound to a stream that throws on
            // its first byte; the toast carries the exception's message.
            shadowOf(m.getContentResolver()).registerOutputStream(
                    Uri.parse(MediaStore.Downloads.EXTERNAL_CONTENT_URI + "/" + i), new OutputStream() {
                        @Override
                        public void write(int b) throws IOException {
                            throw new IOException("support plein");
                        }
                    });
        }
        m.findViewById(R.id.exporter).performClick();
        Appli.attendre(() -> "Export failed: support plein".equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void leBancImposeLaTrameJusquASaFermeture() {
        // Setting the static flag directly shows the bench button without the title gesture.
        LangueActivity.bancDemande = true;
        MainActivity m = Appli.piloter(Jouet.SNAKE, Liaison.IR_INTEGRE);
        m.findViewById(R.id.ouvrirBanc).performClick();
        Dialog banc = ShadowDialog.getLatestDialog();
        assertTrue(banc.isShowing());
        ((SeekBar) banc.findViewById(R.id.bancV)).setProgress(100);
        ((SeekBar) banc.findViewById(R.id.bancW)).setProgress(50);
        // V 100, W 50 and forward are chosen before the switch is turned on.
        banc.findViewById(R.id.bancAvant).performClick();
        CompoundButton actif = banc.findViewById(R.id.bancActif);
        actif.performClick();
        assertEquals("V: 100", ((TextView) banc.findViewById(R.id.libelleBancV)).getText().toString());
        // Only the first two frame values are compared, the ones set by V and W.
        Appli.attendre(() -> Arrays.equals(new int[] {100, 50}, Arrays.copyOf(SignalIrDongle.valeurs(trame(m)), 2)));
        assertEquals(0x80, trame(m)[3] & 0xF0);
        // La manette ne répond plus.
        pousser(m, 0, -1);
        // While the bench is active, a backward push leaves its values in place.
        Appli.attendre(() -> Arrays.equals(new int[] {100, 50}, Arrays.copyOf(SignalIrDongle.valeurs(trame(m)), 2)));

        // Dismissing the dialog unchecks the switch and gives control back: a backward push now
        // gives 0x40.
        banc.dismiss();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(actif.isChecked());
        pousser(m, 0, -1);
        trame(m, 0x40);
    }

    private static void debogable() {
        // Sets FLAG_DEBUGGABLE on the test application, which the adb bench and capture broadcasts
        // require.
        RuntimeEnvironment.getApplication().getApplicationInfo().flags |= ApplicationInfo.FLAG_DEBUGGABLE;
    }

    private static void diffuser(Intent intention) {
        RuntimeEnvironment.getApplication().sendBroadcast(intention);
        // Idling delivers the broadcast to registered receivers before the test reads the screen.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void leBancAdbReglelaTrameEnVersionDeDebogage() {
        MainActivity m = Appli.piloter(Jouet.SNAKE, Liaison.IR_INTEGRE);
        // Without the debuggable flag, the broadcast is ignored and the status line does not
        // change.
        diffuser(new Intent(MainActivity.ACTION_BANC).putExtra("v", 10));
        assertFalse(Appli.texte(m, R.id.etat).startsWith("Banc"));
        Appli.fermer();

        debogable();
        MainActivity d = Appli.piloter(Jouet.SNAKE, Liaison.IR_INTEGRE);
        diffuser(new Intent(MainActivity.ACTION_BANC).putExtra("v", 10).putExtra("w", 20)
                .putExtra("sens", 0x85).putExtra("b5", 0xFF).putExtra("porteuse", 36_000).putExtra("flash", true));
        // The values shown differ from those sent: sens 0x85 appears as 0x80 and b5 0xFF as 0xE3,
        // because the screen reports them after MainActivity has adjusted them.
        assertEquals("Banc adb : V=10 W=20 sens=0x80 b5=0xE3 drapeau=true", Appli.texte(d, R.id.etat));
        Appli.attendre(() -> Arrays.equals(new int[] {10, 20}, Arrays.copyOf(SignalIrDongle.valeurs(trame(d)), 2)));
        // The porteuse extra reaches the LED as 36 000, and with flash set the LED's last pattern
        // is a single 45 000 duration.
        Appli.attendre(() -> dernier(LedInfrarougeFactice.frequences) == 36_000);
        Appli.attendre(() -> Arrays.equals(new int[] {45_000}, dernier(LedInfrarougeFactice.motifs)));
        // actif=false turns the adb bench off, and the status line says so.
        diffuser(new Intent(MainActivity.ACTION_BANC).putExtra("actif", false));
        assertEquals("Banc adb désactivé", Appli.texte(d, R.id.etat));
        Appli.fermer();

        // Touches i-Robot : touche, vitesse et trim.
        MainActivity ios = Appli.piloter(Jouet.NO303, Liaison.IR_INTEGRE);
        // On an i-Robot toy the extras set key, speed and trim. The trim label follows (40 shows
        // as +9 steps), and the frame starts with 0x80 | 25, then 40.
        diffuser(new Intent(MainActivity.ACTION_BANC).putExtra("touche", 1).putExtra("vitesse", 25).putExtra("trim", 40));
        assertEquals("Banc adb iOS : touche=1 vitesse=25 trim=40", Appli.texte(ios, R.id.etat));
        assertEquals("Trim: 40 (+9 steps)", Appli.texte(ios, R.id.libelleTrim));
        Appli.attendre(() -> Arrays.equals(new int[] {0x80 | 25, 40}, Arrays.copyOf(SignalIrDongle.valeurs(trame(ios)), 2)));
    }

    @Test
    public void laCaptureJournaliseLesCodesRecusParLaCle() {
        debogable();
        Appli.piloter(Jouet.SNAKE, Liaison.DONGLE_ORIGINE);
        // Queues four raw bytes on the fake stick, as if received from a remote control.
        TiqiaaFactice.telecommande(new byte[] {(byte) 0x85, 0x05, 0x03, (byte) 0x8A});
        // Asks for two captures, waiting 50 ms each; the log under CaptureTiqiaa.ETIQUETTE ends
        // with "fin".
        diffuser(new Intent(MainActivity.ACTION_CAPTURE).putExtra("n", 2).putExtra("attente", 50));
        Appli.attendre(() -> ShadowLog.getLogsForTag(CaptureTiqiaa.ETIQUETTE).stream().anyMatch(l -> l.msg.equals("fin")));
        List<String> journal = new java.util.ArrayList<>();
        for (ShadowLog.LogItem l : ShadowLog.getLogsForTag(CaptureTiqiaa.ETIQUETTE)) journal.add(l.msg);
        // The first capture logs the raw hex and the decoded durations in µs; the second logs
        // nothing received, since only one code was queued.
        assertEquals(Arrays.asList("ouvert : Tiqiaa Tview, 2 captures, attente 50 ms", "#1 brut (4) : 85 05 03 8A",
                "#1 µs : [80, -128, 160]", "#2 : rien reçu", "fin"), journal);
    }

    @Test
    public void uneSortieBrancheeRelanceLEmission() {
        // English is picked first so the status text matches the English strings asserted below.
        LangueActivity langue = Appli.ouvrir(LangueActivity.class, null);
        Appli.cliquables(langue.getWindow().getDecorView()).get(4).performClick();
        MainActivity m = Appli.piloter(Jouet.PIRANHA, Liaison.BLUETOOTH);
        // With no Bluetooth output, sending uses the system's choice. Plugging and unplugging the
        // fake A2DP output switches it while the screen stays open.
        Appli.attendre(() -> Appli.texte(m, R.id.etat).equals("Bluetooth audio: sending on output chosen by the system"));
        AudioDeviceInfo bt = SortiesAudioFactices.sortie(AudioDeviceInfo.TYPE_BLUETOOTH_A2DP);
        SortiesAudioFactices.brancher(bt);
        Appli.attendre(() -> Appli.texte(m, R.id.etat).equals("Bluetooth audio: sending on Bluetooth « robolectric »"));
        SortiesAudioFactices.debrancher(bt);
        Appli.attendre(() -> Appli.texte(m, R.id.etat).equals("Bluetooth audio: sending on output chosen by the system"));
    }

    @Test
    public void lesTouchesDeVolumeDUnAppareilExterneSontRetenues() {
        MainActivity m = Appli.piloter(Jouet.SNAKE, Liaison.DONGLE_ORIGINE);
        View retour = m.findViewById(R.id.retour);
        // The back view holds focus, so any key the activity does not consume reaches its
        // listener.
        retour.setFocusableInTouchMode(true);
        retour.requestFocus();
        List<KeyEvent> recues = new java.util.ArrayList<>();
        retour.setOnKeyListener((v, code, e) -> recues.add(e));
        KeyEvent externe = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP);
        shadowOf(externe).setDevice(new InputDevice.Builder().setId(7).setName("télécommande")
                .setExternal(true).setSources(InputDevice.SOURCE_KEYBOARD).build());
        // A volume key from an external keyboard is consumed by the activity and never reaches the
        // view.
        assertTrue(m.dispatchKeyEvent(externe));
        assertTrue(recues.isEmpty());
        KeyEvent interne = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP);
        shadowOf(interne).setDevice(new InputDevice.Builder().setId(1).setName("boutons").setExternal(false).build());
        // A built-in volume key passes through to the focused view.
        m.dispatchKeyEvent(interne);
        assertEquals(1, recues.size());
    }

    @Test
    public void quitterLEcranArreteLeJouet() {
        AudioManager am = (AudioManager) RuntimeEnvironment.getApplication().getSystemService(Context.AUDIO_SERVICE);
        // Music volume is set to 4 before the screen opens, so the test can check that pause
        // restores it.
        am.setStreamVolume(AudioManager.STREAM_MUSIC, 4, 0);
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), MainActivity.class)
                        .putExtra("jouet", "NO303").putExtra("liaison", "IR_INTEGRE")).setup();
        MainActivity m = c.get();
        pousser(m, 0, 1);
        byte[] avant = trameIRobot(Jouet.NO303, MoteurIRobot.TOUCHE_AVANT);
        Appli.attendre(() -> Arrays.equals(avant, trame(m)));
        // After pause, the LED's last TRAMES_ARRET patterns must be the stop frame, with the
        // forward frame just before them. The expected stop frame comes from a motor on trim 31,
        // going forward, then stopped with arreter.
        c.pause();
        MoteurIRobot moteur = new MoteurIRobot();
        moteur.choisirModele(Jouet.NO303.reglageParDefaut);
        moteur.setTrim(31);
        moteur.appliquerTouche(MoteurIRobot.TOUCHE_AVANT);
        moteur.arreter();
        int[] arret = SignalIrDongle.motif(moteur.tick());
        List<int[]> motifs = new java.util.ArrayList<>(LedInfrarougeFactice.motifs);
        int n = motifs.size();
        for (int i = n - MoteurIRobot.TRAMES_ARRET; i < n; i++) assertArrayEquals(arret, motifs.get(i));
        assertArrayEquals(SignalIrDongle.motif(avant), motifs.get(n - MoteurIRobot.TRAMES_ARRET - 1));
        c.stop().destroy();

        // Liaison audio : le volume est rendu ; « retour » ferme l'écran.
        ActivityController<MainActivity> audio = Robolectric.buildActivity(MainActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), MainActivity.class).putExtra("liaison", "DONGLE_ORIGINE")).setup();
        // While on screen, an audio liaison raises music volume to the stream maximum.
        assertEquals(am.getStreamMaxVolume(AudioManager.STREAM_MUSIC), am.getStreamVolume(AudioManager.STREAM_MUSIC));
        audio.pause();
        // Pausing gives back the earlier volume of 4.
        assertEquals(4, am.getStreamVolume(AudioManager.STREAM_MUSIC));
        audio.resume();
        // The "retour" view finishes the activity.
        audio.get().findViewById(R.id.retour).performClick();
        assertTrue(audio.get().isFinishing());
        audio.pause().stop().destroy();
    }
}
