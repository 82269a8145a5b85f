/*
 * Drives a toy over one chosen link from three sources: touch on the joystick view, phone tilt
 * through the sensor and, in debuggable builds, bench values sent by broadcast or set in a
 * full-screen bench panel. Each source ends in the shared Emetteur, either through appliquer,
 * which flips axes and converts to polar form, or through direct calls; motion mode and the bench
 * both switch the joystick off through manette.setActive. Most settings are stored per toy, some
 * per toy and link, in SharedPreferences under keys built by cle and lier. onResume rebuilds the
 * output and starts the listeners, while onPause stops them, sends a zero command before stopping
 * the emitter and gives back the media volume on audio links. Voice announcements and background
 * music follow a four-way sound mode, and the five basic commands can be exported as WAV files on
 * a worker thread.
 */
package fr.peltetia.toyrobot;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.res.Configuration;
import android.graphics.Color;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;
import android.util.TypedValue;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

/**
 * Écran principal : commander le jouet avec la manette, au doigt ou en inclinant le téléphone.
 */
public final class MainActivity extends Activity {

    /** Réglages bruts du banc, reçus par {@code adb shell am broadcast -a fr.peltetia.toyrobot.BANC}. */
    static final String ACTION_BANC = "fr.peltetia.toyrobot.BANC";
    /** Demande de capture IR : extras {@code n} et {@code attente} (ms). */
    static final String ACTION_CAPTURE = "fr.peltetia.toyrobot.CAPTURE";
    /** Liaison choisie (valeur : un nom de {@link Liaison}). */
    static final String EXTRA_LIAISON = "liaison";

    /** Mémoire des réglages. */
    private static final String PREFS = "toy-robot";
    /** Dossier d'export, créé sous Téléchargements sur Android 10 et plus, dans les fichiers de l'appli avant. */
    private static final String DOSSIER_EXPORT = "toy-robot";

    /** Couleurs du voyant d'état. */
    private static final int COULEUR_OK = Color.rgb(170, 220, 170);
    private static final int COULEUR_ERREUR = Color.rgb(240, 120, 110);

    /** Boutons d'orientation, dans l'ordre des sens de {@link Affichage#sens}. */
    private static final int[] BOUTONS_ORIENTATION = {
            R.id.orientationPaysage, R.id.orientationPortraitInverse,
            R.id.orientationPaysageInverse, R.id.orientationPortrait
    };

    /**
     * Created with the activity; relancerEmission gives it an output on each resume and onPause
     * stops it, so it outlives every pause.
     */
    private final Emetteur emetteur = new Emetteur();
    private SharedPreferences prefs;

    /**
     * Toy and link come from the launching intent's extras in onCreate and decide the preference
     * keys and the output that relancerEmission builds.
     */
    private Jouet jouet;
    private Liaison liaison;
    private Ambiance ambiance;
    private CapteurInclinaison capteur;
    /**
     * Calls relancerEmission when it reports; it is started and stopped, in onResume and onPause,
     * only for audio links.
     */
    private Peripheriques.Suivi suiviAudio;

    private ManetteView manette;
    private TextView etat;
    private TextView libelleTrim;
    private ProgressBar barreTrim;
    private CompoundButton mouvement;
    private TextView titreReglages;
    private View panneauReglages;
    private TextView libelleVitesse;
    private CompoundButton inverserAvant;
    private CompoundButton inverserDroite;
    private CompoundButton inverserPolarite;
    /**
     * Shows the last emitted frame in hex, refreshed from trameEmise at most every 150 ms; it
     * holds a dash until the first frame.
     */
    private TextView trame;
    /** Curseurs du banc. */
    private SeekBar bancV;
    private SeekBar bancW;
    /** Journal des trames émises, en version de débogage seulement. */
    private volatile boolean journalTrames;
    /**
     * Copy of the last logged frame; a frame is logged only when its bytes differ from this one,
     * so a command repeated unchanged appears once in the log.
     */
    private byte[] derniereJournalisee;
    /**
     * Time in ms of the last frame shown on screen, for the 150 ms throttle in trameEmise.
     */
    private long dernierAffichage;

    /**
     * Last direction announced, shared by annoncer and annoncerTouche; null means the next
     * direction will be spoken. Cleared whenever motion mode is toggled.
     */
    private Ambiance.Annonce derniereAnnonce;
    /**
     * Speed step, 16 until the stored value for this toy is read in onCreate; kept in step with
     * the slider and copied into WAV exports.
     */
    private int cranVitesse = 16;
    /**
     * Media volume before volumeMax raised it; -1 means nothing is saved.
     */
    private int volumeAvant = -1;

    @Override
    protected void attachBaseContext(Context base) {
        // Wraps the base context with Langue.contexte before any resource is loaded, so the
        // strings and layouts of this activity come out in the chosen language.
        super.attachBaseContext(Langue.contexte(base));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Read once here; frame logging and the bench receiver both depend on the build being
        // debuggable.
        journalTrames = debogable();
        setContentView(R.layout.activity_main);
        // Ne pas laisser l'écran s'éteindre : la manette reste en main un bon moment.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // Les boutons latéraux règlent le volume de la musique, pas celui d'une alarme.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        prefs = getSharedPreferences(PREFS, MODE_PRIVATE);
        String nom = getIntent().getStringExtra("jouet");
        // Without the extra NO303 is used; a name matching no Jouet constant makes valueOf throw
        // IllegalArgumentException and onCreate stops there.
        jouet = nom == null ? Jouet.NO303 : Jouet.valueOf(nom);
        String saisie = getIntent().getStringExtra(EXTRA_LIAISON);
        // Same rule for the link, defaulting to DONGLE_ORIGINE.
        liaison = saisie == null ? Liaison.DONGLE_ORIGINE : Liaison.valueOf(saisie);
        // The watcher rebuilds the output through relancerEmission whenever it reports.
        suiviAudio = new Peripheriques.Suivi(this, this::relancerEmission);
        // Runs before mouvement is looked up, which is why appliquerRotation tests it for null and
        // then only applies the stored screen direction.
        appliquerRotation();
        // Lays out the root's children for the current orientation; onConfigurationChanged redoes
        // this on later rotations.
        mettreEnPage(getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT);

        manette = findViewById(R.id.manette);
        etat = findViewById(R.id.etat);
        libelleTrim = findViewById(R.id.libelleTrim);
        barreTrim = findViewById(R.id.barreTrim);
        mouvement = findViewById(R.id.mouvement);
        titreReglages = findViewById(R.id.titreReglages);
        panneauReglages = findViewById(R.id.panneauReglages);
        libelleVitesse = findViewById(R.id.libelleVitesse);
        inverserAvant = findViewById(R.id.inverserAvant);
        inverserDroite = findViewById(R.id.inverserDroite);
        inverserPolarite = findViewById(R.id.inverserPolarite);
        trame = findViewById(R.id.trame);

        manette.setFiligrane(jouet.image);
        findViewById(R.id.retour).setOnClickListener(v -> finish());

        // Modèle, cran de vitesse et trim mémorisés.
        emetteur.choisirModele(jouet.reglageParDefaut);
        // choisirModele runs first, so the stored speed and trim are set on top of the toy's
        // default model; the speed key is per toy, for example vitesse_NO303.
        cranVitesse = prefs.getInt(cle("vitesse"), 16);
        emetteur.setVitesseMax(cranVitesse);
        // -1 marks no stored trim, in which case the emitter keeps what choisirModele left.
        int trimSauve = prefs.getInt(cleTrim(), -1);
        if (trimSauve >= 0) emetteur.setTrim(trimSauve);
        afficherTrim();
        findViewById(R.id.trimGauche).setOnClickListener(v -> ajusterTrim(-1));
        findViewById(R.id.trimDroite).setOnClickListener(v -> ajusterTrim(+1));

        // Au doigt : la manette commande l'émetteur, sauf en mode mouvement.
        manette.setEcouteur((avant, droite, enfonce) -> {
            if (!mouvement.isChecked()) appliquer(avant, droite, enfonce);
        });

        // Annonces vocales et musique de fond.
        ambiance = new Ambiance(this, liaison);
        // Hors liaison audio, la musique part sur la sortie mémorisée.
        if (!liaison.audio) ambiance.sortie(sortieMemorisee());

        // En inclinant : touches pour la gamme i-Robot, commande continue sinon.
        capteur = new CapteurInclinaison(this, getWindowManager().getDefaultDisplay(),
                (avant, virage, actif, inclinaisonX, inclinaisonY) -> {
                    // i-Robot toys turn the raw tilt into one key through the emitter's
                    // inclinaisonIos and only mirror that key on the joystick; other toys send the
                    // continuous forward and turn values through appliquer.
                    if (gammeIRobot()) {
                        int touche = emetteur.inclinaisonIos(inclinaisonX, inclinaisonY);
                        // montrer takes the right component first, then forward, as in the else
                        // branch.
                        manette.montrer(touche == MoteurIRobot.TOUCHE_DROITE ? 1f
                                        : touche == MoteurIRobot.TOUCHE_GAUCHE ? -1f : 0f,
                                touche == MoteurIRobot.TOUCHE_AVANT ? 1f
                                        : touche == MoteurIRobot.TOUCHE_ARRIERE ? -1f : 0f);
                        // Spoken only when the key changes, see annoncerTouche.
                        annoncerTouche(touche);
                    } else {
                        // montrer takes (right, forward) while appliquer takes (forward, right).
                        manette.montrer(virage, avant);
                        appliquer(avant, virage, actif);
                        annoncer(avant, virage, actif);
                    }
                });
        // Without a sensor the switch stays tappable but dimmed; its listener then turns it back
        // off and shows a toast, so motion mode never starts.
        if (!capteur.disponible()) mouvement.setAlpha(0.5f);
        mouvement.setOnCheckedChangeListener((v, actif) -> {
            if (actif && !capteur.disponible()) {
                v.setChecked(false);
                Toast.makeText(this, R.string.pas_de_capteur, Toast.LENGTH_LONG).show();
                return;
            }
            // The motion choice is stored once for all toys and links.
            prefs.edit().putBoolean("mouvement", actif).apply();
            activerMouvement(actif);
        });
        // Restoring goes through setChecked, which fires the listener above, so the preference is
        // rewritten and activerMouvement runs just as for a tap.
        if (prefs.getBoolean("mouvement", false) && capteur.disponible()) mouvement.setChecked(true);

        // Must run before the bench panel is detached below, because preparerBanc finds its views
        // with findViewById, which only searches views still attached to the content.
        preparerReglages();

        // Le cartouche du banc est retiré de la page : il s'ouvre dans une fenêtre à part.
        cartoucheBanc = findViewById(R.id.cartoucheBanc);
        ((ViewGroup) cartoucheBanc.getParent()).removeView(cartoucheBanc);
        Button ouvrir = findViewById(R.id.ouvrirBanc);
        // The bench button appears only when LangueActivity.bancDemande is set.
        ouvrir.setVisibility(LangueActivity.bancDemande ? View.VISIBLE : View.GONE);
        ouvrir.setOnClickListener(v -> ouvrirBanc());

        // Every UI change in these callbacks goes through runOnUiThread, directly or through
        // afficherEtat, so the emitter may call them from any thread.
        emetteur.setEcouteur(new Emetteur.Ecouteur() {
            @Override
            public void ouverte(String nom) {
                // The status names the link and the name the emitter passes for the output it
                // opened.
                afficherEtat(getString(R.string.etat_emission, getString(liaison.nom), nom), false);
            }

            @Override
            public void trameEmise(byte[] trame) {
                // Logs under tag IRTRAME only in debuggable builds and only when the bytes change;
                // a copy is kept so the next comparison does not rely on the caller's array
                // afterwards.
                if (journalTrames && !Arrays.equals(trame, derniereJournalisee)) {
                    derniereJournalisee = trame.clone();
                    Log.d("IRTRAME", hexa(trame));
                }
                long maintenant = System.currentTimeMillis();
                // Affichage de la trame au plus toutes les 150 ms.
                if (maintenant - dernierAffichage < 150L) return;
                // Frames at 0, 100 and 160 ms: the first is shown, the second dropped since 100 <
                // 150, the third shown since 160 ≥ 150. A dropped frame is never shown later.
                dernierAffichage = maintenant;
                // Formatted before posting, so the UI lambda captures a fixed string.
                final String texte = hexa(trame);
                runOnUiThread(() -> MainActivity.this.trame.setText(getString(R.string.trame, texte)));
            }

            @Override
            public void erreur(String message) {
                // Errors show in the red status color, with the link name and the emitter's
                // message.
                afficherEtat(getString(R.string.etat_erreur, getString(liaison.nom), message), true);
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The output is rebuilt on every resume because onPause stopped the emitter; the bench
        // receiver, audio watcher, music and sensor restart only when their own conditions hold.
        relancerEmission();
        ecouterBanc(true);
        if (liaison.audio) suiviAudio.demarrer();
        if (musiqueVoulue()) ambiance.musique(true);
        if (mouvement.isChecked()) capteur.demarrer();
    }

    @Override
    protected void onPause() {
        super.onPause();
        ecouterBanc(false);
        if (liaison.audio) suiviAudio.arreter();
        // Teardown order matters: the sensor stops first so no tilt callback can send a new
        // command after the zero one, and the zero command goes out before the emitter stops.
        capteur.arreter();
        appliquer(0, 0, false);   // ne jamais laisser un jouet rouler en arrière-plan
        emetteur.arreter();
        ambiance.musique(false);
        // The volume goes back only for audio links, matching volumeMax in relancerEmission.
        if (liaison.audio) remettreVolume();
    }

    /** (Re)construit la sortie de cette liaison, et le dit au voyant. */
    private void relancerEmission() {
        // Stopping first lets this run while already emitting, as it does from onResume and from
        // the audio watcher.
        emetteur.arreter();
        // Liaison audio : volume média au maximum.
        if (liaison.audio) volumeMax();
        // The startup status is shown before demarrer, so an ouverte or erreur callback that
        // follows replaces it.
        afficherEtat(getString(R.string.etat_demarrage, getString(liaison.nom)), false);
        // IR_INTEGRE uses the built-in IR output, DONGLE_IR_USB the Tiqiaa output, and every other
        // link the audio output built with the link itself.
        emetteur.demarrer(liaison == Liaison.IR_INTEGRE ? new SortieIrIntegree(this)
                : liaison == Liaison.DONGLE_IR_USB ? new SortieTiqiaa(this)
                : new SortieAudio(this, liaison));
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Libère les ressources de l'ambiance.
        ambiance.liberer();
    }

    /**
     * Les touches de volume d'un périphérique externe sont retenues ;
     * celles du téléphone gardent leur effet.
     */
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Returning true consumes the event, so a volume key from an external device changes
        // nothing; the phone's own keys and every other key go on to normal handling.
        int touche = event.getKeyCode();
        boolean volume = touche == KeyEvent.KEYCODE_VOLUME_DOWN
                || touche == KeyEvent.KEYCODE_VOLUME_UP || touche == KeyEvent.KEYCODE_VOLUME_MUTE;
        if (volume && externe(event.getDevice())) return true;
        return super.dispatchKeyEvent(event);
    }

    /** Avant Android 10, un identifiant de fabricant non nul tient lieu de périphérique externe. */
    private static boolean externe(InputDevice clavier) {
        // A key event with no device counts as the phone's own.
        if (clavier == null) return false;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) return clavier.isExternal();
        // Before Android 10 isExternal is not available, so a non-zero vendor id is taken as
        // external.
        return clavier.getVendorId() != 0;
    }

    /** Applique les inversions choisies, passe en polaire et commande l'émetteur. */
    private void appliquer(float avant, float droite, boolean enfonce) {
        // Each inversion flips the sign of one axis: forward 0.8 becomes -0.8 when inverserAvant
        // is checked.
        float pourAvant = inverserAvant.isChecked() ? -avant : avant;
        float pourDroite = inverserDroite.isChecked() ? -droite : droite;

        // polaire takes right first, then forward, the reverse of this method's parameters; its
        // two results go to commander in the order returned.
        float[] polaire = Pilotage.polaire(pourDroite, pourAvant);
        // The pressed flag passes only when at least one polar value is non-zero, so a press at
        // the centre sends an inactive command.
        emetteur.commander(polaire[0], polaire[1], enfonce && (polaire[0] != 0 || polaire[1] != 0));
    }

    // ------------------------------------------------------------------- Trim

    /** Avance le trim d'un cran et le mémorise. */
    private void ajusterTrim(int sens) {
        // The emitter steps the trim itself; only the resulting value, index 0 of getTrim, is
        // stored under the toy's trim key.
        emetteur.ajusterTrim(sens);
        prefs.edit().putInt(cleTrim(), emetteur.getTrim()[0]).apply();
        afficherTrim();
    }

    /** Curseur et étiquette : la valeur du trim et son écart au centre en crans. */
    private void afficherTrim() {
        int[] trim = emetteur.getTrim();
        barreTrim.setMax(trim[2]);
        barreTrim.setProgress(trim[0]);
        // getTrim holds value, centre, maximum and step: with {20, 16, 32, 2} the bar shows 20 of
        // 32 and the label 20 with offset (20 - 16) / 2 = 2 steps. Integer division truncates
        // toward zero, so a value of 15 gives 0.
        libelleTrim.setText(getString(R.string.trim, trim[0], (trim[0] - trim[1]) / trim[3]));
    }

    /**
     * Motion mode turns the joystick off while tilting drives, sends a zero command so no earlier
     * input stays active, and forgets the last announcement.
     */
    private void activerMouvement(boolean actif) {
        manette.setActive(!actif);
        appliquer(0, 0, false);       // ne pas conserver une commande oubliée
        derniereAnnonce = null;
        // Re-applies rotation, which locks the current screen orientation while motion mode is on,
        // so tilting to drive does not also turn the screen.
        appliquerRotation();
        if (actif) capteur.demarrer();
        else capteur.arreter();
    }

    /** Annonce la touche i-Robot choisie en inclinant, une fois par changement. */
    private void annoncerTouche(int touche) {
        // Only the four direction keys map to an announcement; any other key gives null.
        Ambiance.Annonce ordre = touche == MoteurIRobot.TOUCHE_AVANT ? Ambiance.Annonce.AVANT
                : touche == MoteurIRobot.TOUCHE_ARRIERE ? Ambiance.Annonce.ARRIERE
                : touche == MoteurIRobot.TOUCHE_GAUCHE ? Ambiance.Annonce.GAUCHE
                : touche == MoteurIRobot.TOUCHE_DROITE ? Ambiance.Annonce.DROITE : null;
        // With no direction key, or with announcements off, the key is still recorded: turning
        // announcements on while holding the same key stays silent until it changes, and a return
        // to neutral clears it so the same key is spoken again next time.
        if (ordre == null || !annoncesVoulues()) {
            derniereAnnonce = ordre;
            return;
        }
        if (ordre == derniereAnnonce) return;
        derniereAnnonce = ordre;
        ambiance.annoncer(ordre);
    }

    /** Annonce la direction dominante, une fois par changement. */
    private void annoncer(float avant, float droite, boolean enfonce) {
        // Releasing clears the memory, so pressing again in the same direction is spoken again.
        if (!enfonce) {
            derniereAnnonce = null;
            return;
        }
        if (!annoncesVoulues()) return;
        // The larger magnitude wins, forward or back on a tie: forward 0.4 and right -0.7 give
        // GAUCHE, while 0.5 and 0.5 give AVANT.
        Ambiance.Annonce ordre = Math.abs(avant) >= Math.abs(droite)
                ? (avant > 0 ? Ambiance.Annonce.AVANT : Ambiance.Annonce.ARRIERE)
                : (droite > 0 ? Ambiance.Annonce.DROITE : Ambiance.Annonce.GAUCHE);
        if (ordre == derniereAnnonce) return; // une fois par direction choisie, pas à chaque oscillation
        derniereAnnonce = ordre;
        ambiance.annoncer(ordre);
    }

    // -------------------------------------------------------------- Orientation

    /** Sens actuellement choisi ({@link Affichage#sens}). */
    private int sensEcran() {
        return Affichage.sens(this);
    }

    /** Le téléphone peut-il pivoter avec nous, et l'interface le suivre ? */
    private boolean rotationAuto() {
        return Affichage.auto(this);
    }

    /** Applique le sens voulu à la fenêtre, et fait suivre ses boutons à l'écran. */
    private void appliquerRotation() {
        // En mode mouvement, l'orientation est verrouillée.
        if (mouvement != null && mouvement.isChecked())
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LOCKED);
        else Affichage.appliquer(this);
        RadioGroup choix = findViewById(R.id.orientation);
        // Returns when the layout holds no orientation group.
        if (choix == null) return;
        // The fixed-direction buttons are hidden while automatic rotation is on.
        choix.setVisibility(rotationAuto() ? View.GONE : View.VISIBLE);
        int bouton = BOUTONS_ORIENTATION[sensEcran()];
        // Checking only on a difference avoids firing the group's listener for nothing; when it
        // does fire, that listener finds the index equal to sensEcran and does nothing.
        if (choix.getCheckedRadioButtonId() != bouton) choix.check(bouton);
    }

    /**
     * Enfants de la racine empilés en portrait, côte à côte en paysage, à parts égales
     * et séparés de 16 dp.
     */
    private void mettreEnPage(boolean portrait) {
        // The first child of the content view is cast to LinearLayout, so the layout's root must
        // be one.
        LinearLayout racine = (LinearLayout) ((ViewGroup) findViewById(android.R.id.content)).getChildAt(0);
        racine.setOrientation(portrait ? LinearLayout.VERTICAL : LinearLayout.HORIZONTAL);
        // 16 dp in pixels: at density 2.0 this is 32 px.
        int ecart = Math.round(16 * getResources().getDisplayMetrics().density);
        for (int i = 0; i < racine.getChildCount(); i++) {
            // Zero size on the stacking axis with weight 1 gives every child an equal share of
            // that axis.
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                    portrait ? ViewGroup.LayoutParams.MATCH_PARENT : 0,
                    portrait ? 0 : ViewGroup.LayoutParams.MATCH_PARENT, 1f);
            // The gap goes before each child but the first: on top in portrait, on the start side
            // in landscape.
            if (i > 0) {
                if (portrait) lp.topMargin = ecart;
                else lp.setMarginStart(ecart);
            }
            racine.getChildAt(i).setLayoutParams(lp);
        }
    }

    @Override
    public void onConfigurationChanged(Configuration config) {
        super.onConfigurationChanged(config);
        // L'orientation ne recharge rien : la langue est réappliquée ici.
        Langue.contexte(getApplicationContext());
        // Layout is redone here since the activity is not recreated on this change; the sensor
        // recalibrates because its rest position turned with the screen.
        mettreEnPage(config.orientation == Configuration.ORIENTATION_PORTRAIT);
        if (capteur != null) capteur.recalibrer();
    }

    // ----------------------------------------------------------------- Réglages

    private void preparerReglages() {
        titreReglages.setOnClickListener(v -> {
            // The panel opens when not currently visible and closes otherwise, and the title text
            // follows.
            boolean ouvert = panneauReglages.getVisibility() != View.VISIBLE;
            panneauReglages.setVisibility(ouvert ? View.VISIBLE : View.GONE);
            titreReglages.setText(ouvert ? R.string.reglages_ouverts : R.string.reglages_fermes);
        });

        // Son : tout, musique seule, annonces seules ou rien.
        RadioGroup son = findViewById(R.id.son);
        // The array index is the stored sound mode: 0 all, 1 music only, 2 announcements only, 3
        // nothing, as modeSon reads it.
        int[] radios = {R.id.sonTout, R.id.sonMusique, R.id.sonAnnonces, R.id.sonAucun};
        son.check(radios[modeSon()]);
        // The checked id is turned back into its index to store it; when music is wanted on a
        // non-audio link with no stored output, the picker opens instead, and its choice then
        // starts the music.
        son.setOnCheckedChangeListener((v, id) -> {
            for (int i = 0; i < radios.length; i++)
                if (radios[i] == id) prefs.edit().putInt("son", i).apply();
            // La musique a besoin d'une destination : sans sortie mémorisée, on la fait choisir.
            if (musiqueVoulue() && !liaison.audio && sortieMemorisee() == null) choisirSortieMusique();
            else ambiance.musique(musiqueVoulue());
        });

        // Sur une liaison audio, la sortie son sert à l'émission : pas de choix ici.
        Button bouton = findViewById(R.id.sortieSon);
        bouton.setVisibility(liaison.audio ? View.GONE : View.VISIBLE);
        bouton.setOnClickListener(v -> choisirSortieMusique());
        afficherSortieSon();

        CompoundButton suivreRotation = findViewById(R.id.rotationAuto);
        // The initial state is set before the listener is attached, so Affichage.setAuto does not
        // run at startup.
        suivreRotation.setChecked(rotationAuto());
        suivreRotation.setOnCheckedChangeListener((v, actif) -> {
            Affichage.setAuto(this, actif);
            appliquerRotation();   // remet le sens voulu et affiche/cache ses boutons
        });

        RadioGroup sens = findViewById(R.id.orientation);
        // Runs before the listener below is attached, so the initial check does not reach setSens.
        appliquerRotation();   // coche et visibilité au premier passage
        sens.setOnCheckedChangeListener((v, id) -> {
            for (int i = 0; i < BOUTONS_ORIENTATION.length; i++) {
                // Skips the direction already in effect, which also ends the cycle when
                // appliquerRotation re-checks the button.
                if (BOUTONS_ORIENTATION[i] != id || i == sensEcran()) continue;
                Affichage.setSens(this, i);
                appliquerRotation();
                capteur.recalibrer();   // le repos capté a changé de sens avec l'écran
            }
        });

        SeekBar curseur = findViewById(R.id.vitesse);
        // Gamme i-Robot : la vitesse passe au-dessus des réglages, avec le style du trim.
        if (gammeIRobot()) {
            ViewGroup reglages = (ViewGroup) curseur.getParent();
            ViewGroup rubrique = (ViewGroup) titreReglages.getParent();
            reglages.removeView(libelleVitesse);
            reglages.removeView(curseur);
            int rang = rubrique.indexOfChild(titreReglages);
            rubrique.addView(libelleVitesse, rang);
            rubrique.addView(curseur, rang + 1);
            // Color and pixel size are copied from the trim label so both lines look alike.
            libelleVitesse.setTextColor(libelleTrim.getTextColors());
            libelleVitesse.setTextSize(TypedValue.COMPLEX_UNIT_PX, libelleTrim.getTextSize());
        }
        curseur.setProgress(cranVitesse);
        afficherVitesse();
        curseur.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar s, int v, boolean parUtilisateur) {
                // Only moves by the user change state; programmatic setProgress calls are ignored.
                if (!parUtilisateur) return;
                cranVitesse = v;
                emetteur.setVitesseMax(v);
                // Stored under the same per-toy key onCreate reads.
                prefs.edit().putInt(cle("vitesse"), v).apply();
                afficherVitesse();
            }
            @Override
            public void onStartTrackingTouch(SeekBar s) {}
            @Override
            public void onStopTrackingTouch(SeekBar s) {}
        });

        // Inversion flags are stored per toy and per link; appliquer reads the boxes directly on
        // each command, so no action is needed.
        lier(inverserAvant, "inverser_avant", null);
        lier(inverserDroite, "inverser_droite", null);
        // L'inversion de polarité ne vaut que pour une liaison audio.
        if (liaison.audio) {
            // lier sets the box before attaching its listener, so the stored polarity is pushed to
            // the emitter explicitly on the next line.
            lier(inverserPolarite, "polarite", emetteur::setPolariteInversee);
            emetteur.setPolariteInversee(inverserPolarite.isChecked());
        } else {
            inverserPolarite.setChecked(false);   // une case grisée qui valait « inversé » ne doit pas partir
            inverserPolarite.setEnabled(false);
            inverserPolarite.setAlpha(0.5f);
            // The emitter is told too, since the box no longer drives it on this link.
            emetteur.setPolariteInversee(false);
        }

        findViewById(R.id.exporter).setOnClickListener(v -> exporter());

        // A dash stands until trameEmise shows the first frame.
        trame.setText(getString(R.string.trame, "—"));

        preparerBanc();
    }

    // ----- Banc, pour le développement.

    /** Le banc n'écoute que dans une version de débogage. */
    private boolean debogable() {
        // True when the installed app carries the debuggable flag.
        return (getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
    }

    private void ecouterBanc(boolean actif) {
        // Release builds neither register nor unregister the receiver, so the pair of calls from
        // onResume and onPause stays balanced.
        if (!debogable()) return;
        if (actif) {
            IntentFilter filtre = new IntentFilter(ACTION_BANC);
            filtre.addAction(ACTION_CAPTURE);
            // From Android 13 a receiver registered at runtime must say whether it is exported;
            // exported lets broadcasts sent with adb shell reach it.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
                registerReceiver(recepteurBanc, filtre, RECEIVER_EXPORTED);
            else registerReceiver(recepteurBanc, filtre);
        } else unregisterReceiver(recepteurBanc);
    }

    private final BroadcastReceiver recepteurBanc = new BroadcastReceiver() {
        @Override public void onReceive(Context context, Intent intent) {
            // Capture requests go to CaptureTiqiaa, with n defaulting to 5 and the wait to 3000
            // ms.
            if (ACTION_CAPTURE.equals(intent.getAction())) {
                CaptureTiqiaa.lancer(MainActivity.this,
                        intent.getIntExtra("n", 5), intent.getIntExtra("attente", 3000));
                return;
            }
            // Any touche or marche extra selects the i-Robot key path: the raw bench is switched
            // off first, the joystick disabled, and each extra present is applied on its own; the
            // status shows -1 for extras not sent.
            if (intent.hasExtra("touche") || intent.hasExtra("marche")) {
                // Touches i-Robot : le banc brut est coupé.
                emetteur.setBancBrut(false, 0, 0, -1, 0, true);
                manette.setActive(false);
                if (intent.hasExtra("touche")) emetteur.setTouche(intent.getIntExtra("touche", 0));
                if (intent.hasExtra("marche")) emetteur.marcheArret(intent.getBooleanExtra("marche", true));
                if (intent.hasExtra("vitesse"))
                    emetteur.setVitesseIos(intent.getIntExtra("vitesse", MoteurIRobot.VITESSE_IOS_MIN));
                if (intent.hasExtra("trim")) {
                    emetteur.setTrim(intent.getIntExtra("trim", MoteurIRobot.TRIM_IOS_CENTRE));
                    afficherTrim();
                }
                afficherEtat(String.format(Locale.ROOT, "Banc adb iOS : touche=%d vitesse=%d trim=%d",
                        intent.getIntExtra("touche", -1), intent.getIntExtra("vitesse", -1),
                        intent.getIntExtra("trim", -1)), false);
                return;
            }
            // Raw bench defaults when extras are absent: active, V and W 0, sens 128, b5 0, flag
            // true.
            boolean actif = intent.getBooleanExtra("actif", true);
            int v = intent.getIntExtra("v", 0);
            int w = intent.getIntExtra("w", 0);
            int sens = intent.getIntExtra("sens", 128);
            int b5 = intent.getIntExtra("b5", 0);
            boolean drapeau = intent.getBooleanExtra("drapeau", true);
            // porteuse and flash are written into static fields of SortieIrIntegree, so they stay
            // in force for that class until changed again.
            if (intent.hasExtra("porteuse")) {
                SortieIrIntegree.porteuse = intent.getIntExtra("porteuse", 38000);
                Log.d("IRPORT", "porteuse = " + SortieIrIntegree.porteuse);
            }
            if (intent.hasExtra("flash")) SortieIrIntegree.flash = intent.getBooleanExtra("flash", false);
            if (intent.hasExtra("polarite"))
                emetteur.setPolariteInversee(intent.getBooleanExtra("polarite", false));
            emetteur.setBancBrut(actif, v, w, sens, b5, drapeau);
            // La manette reste inactive tant que le banc commande.
            manette.setActive(!actif && !mouvement.isChecked());
            // The status masks sens with 0xF0 and b5 with 0xE3 for display, while setBancBrut
            // received the unmasked values.
            afficherEtat(actif
                    ? String.format(Locale.ROOT, "Banc adb : V=%d W=%d sens=0x%02X b5=0x%02X drapeau=%b",
                            v, w, sens & 0xF0, b5 & 0xE3, drapeau)
                    : "Banc adb désactivé", false);
        }
    };

    /** Ouvre le cartouche du banc en plein écran ; le fermer coupe le banc. */
    private void ouvrirBanc() {
        // A full-screen dialog without action bar holds a close button and the bench panel
        // detached in onCreate, all inside a scroll view.
        Dialog plein = new Dialog(this, android.R.style.Theme_Material_NoActionBar);

        LinearLayout page = new LinearLayout(this);
        page.setOrientation(LinearLayout.VERTICAL);
        int marge = Math.round(12 * getResources().getDisplayMetrics().density);
        page.setPadding(marge, marge, marge, marge);
        Button fermer = new Button(this);
        fermer.setText(R.string.retour);
        fermer.setOnClickListener(v -> plein.dismiss());
        page.addView(fermer, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        // Adding fails if the panel still has a parent, which the dismiss listener prevents by
        // detaching it each time.
        page.addView(cartoucheBanc);

        ScrollView defile = new ScrollView(this);
        defile.setBackgroundColor(Color.rgb(30, 36, 33));
        defile.addView(page);
        plein.setContentView(defile);
        // Closing unchecks the bench switch, whose listener runs majCommande and hands control
        // back to the joystick, then detaches the panel so the next opening can add it again.
        plein.setOnDismissListener(d -> {
            if (bancActif.isChecked()) bancActif.setChecked(false);
            ((ViewGroup) cartoucheBanc.getParent()).removeView(cartoucheBanc);
        });
        plein.show();
    }

    /**
     * Found in preparerBanc while the panel is still in the layout; cartoucheBanc is held here
     * between openings because it is no longer in the activity's view tree.
     */
    private CompoundButton bancActif;
    private RadioGroup bancSens;
    private View cartoucheBanc;

    /** Curseurs et sens du banc, appliqués à l'émetteur à chaque changement. */
    private void preparerBanc() {
        bancActif = findViewById(R.id.bancActif);
        bancSens = findViewById(R.id.bancSens);
        bancV = findViewById(R.id.bancV);
        bancW = findViewById(R.id.bancW);
        TextView libelleV = findViewById(R.id.libelleBancV);
        TextView libelleW = findViewById(R.id.libelleBancW);

        // Single update path for every bench control: it refreshes both labels, reads the checked
        // direction with stop as fallback and sends all values to setBanc; the joystick is active
        // only with both the bench and motion mode off.
        Runnable majCommande = () -> {
            libelleV.setText(getString(R.string.banc_v, bancV.getProgress()));
            libelleW.setText(getString(R.string.banc_w, bancW.getProgress()));
            int sens = bancSens.getCheckedRadioButtonId() == R.id.bancAvant ? MoteurIRobot.SENS_AVANT
                    : bancSens.getCheckedRadioButtonId() == R.id.bancArriere ? MoteurIRobot.SENS_ARRIERE
                    : MoteurIRobot.SENS_ARRET;
            emetteur.setBanc(bancActif.isChecked(), bancV.getProgress(), bancW.getProgress(), sens);
            manette.setActive(!bancActif.isChecked() && !mouvement.isChecked());
        };

        SeekBar.OnSeekBarChangeListener ecoute = new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar s, int v, boolean parUtilisateur) { majCommande.run(); }
            @Override
            public void onStartTrackingTouch(SeekBar s) {}
            @Override
            public void onStopTrackingTouch(SeekBar s) {}
        };
        bancV.setOnSeekBarChangeListener(ecoute);
        bancW.setOnSeekBarChangeListener(ecoute);
        bancSens.setOnCheckedChangeListener((g, id) -> majCommande.run());
        bancActif.setOnCheckedChangeListener((v, actif) -> majCommande.run());
        // A first run aligns labels and emitter with the views' initial state.
        majCommande.run();
    }

    /** Réaction à une case cochée ou décochée. */
    private interface Action { void faire(boolean actif); }

    /**
     * Reads the stored state before attaching the listener, so restoring does not call the action;
     * afterwards each change is stored, then passed to the action when one is given.
     */
    private void lier(CompoundButton bouton, String reglage, Action action) {
        // Key per toy and link, for example inverser_avant_NO303_DONGLE_ORIGINE.
        String cleLiee = cle(reglage) + "_" + liaison.name();
        bouton.setChecked(prefs.getBoolean(cleLiee, false));
        bouton.setOnCheckedChangeListener((v, actif) -> {
            prefs.edit().putBoolean(cleLiee, actif).apply();
            if (action != null) action.faire(actif);
        });
    }

    private String cle(String reglage) {
        // Appends the toy's constant name: cle("vitesse") gives vitesse_NO303 for NO303.
        return reglage + "_" + jouet.name();
    }

    private String cleTrim() {
        // i-Robot toys keep their trim under trim_ios, apart from the trim key used by other toys.
        return cle(gammeIRobot() ? "trim_ios" : "trim");
    }

    private void afficherVitesse() {
        // For i-Robot toys the label shows the emitter's own speed with its minimum and maximum,
        // not cranVitesse.
        if (gammeIRobot()) libelleVitesse.setText(getString(R.string.vitesse_ios,
                emetteur.getVitesseIos(), MoteurIRobot.VITESSE_IOS_MIN, MoteurIRobot.VITESSE_IOS_MAX));
        else libelleVitesse.setText(getString(R.string.vitesse, cranVitesse));
    }

    /** Haut-parleur, sortie filaire et Bluetooth, s'ils sont présents. */
    private List<AudioDeviceInfo> sortiesMusique() {
        // Fixed order speaker, wired, Bluetooth; absent outputs come back null and are skipped, so
        // the list can be empty.
        AudioManager sonore = (AudioManager) getSystemService(AUDIO_SERVICE);
        List<AudioDeviceInfo> liste = new ArrayList<>();
        for (AudioDeviceInfo sortie : new AudioDeviceInfo[] {
                Peripheriques.hautParleur(sonore), Peripheriques.filaire(sonore), Peripheriques.bluetooth(sonore)})
            if (sortie != null) liste.add(sortie);
        return liste;
    }

    private AudioDeviceInfo sortieMemorisee() {
        // The stored value is a device type, not a device; -1 when nothing is stored matches no
        // output here and gives null, as does a stored type not present now.
        int type = prefs.getInt(cle("sortie_musique"), -1);
        for (AudioDeviceInfo sortie : sortiesMusique())
            if (sortie.getType() == type) return sortie;
        return null;
    }

    private String nomSortie(AudioDeviceInfo sortie) {
        // The speaker gets this app's own label; other outputs are named by Peripheriques.nom.
        if (sortie.getType() == AudioDeviceInfo.TYPE_BUILTIN_SPEAKER)
            return getString(R.string.sortie_haut_parleur);
        return Peripheriques.nom(this, sortie);
    }

    private void choisirSortieMusique() {
        // The list is read once and shared by the names and the click handler, so index i means
        // the same output in both; the chosen type is stored, the music moved to it and played
        // again if wanted.
        List<AudioDeviceInfo> sorties = sortiesMusique();
        String[] noms = new String[sorties.size()];
        for (int i = 0; i < noms.length; i++) noms[i] = nomSortie(sorties.get(i));
        new AlertDialog.Builder(this)
                .setTitle(R.string.choix_sortie_musique)
                .setItems(noms, (dialogue, i) -> {
                    prefs.edit().putInt(cle("sortie_musique"), sorties.get(i).getType()).apply();
                    ambiance.sortie(sorties.get(i));
                    afficherSortieSon();
                    ambiance.musique(musiqueVoulue());
                })
                .setNegativeButton(R.string.annuler, null)
                .show();
    }

    private int modeSon() {
        // Defaults to 2, announcements only; any stored value outside 0 to 3 also falls back to 2.
        int mode = prefs.getInt("son", 2); // annonces seules par défaut
        return mode < 0 || mode > 3 ? 2 : mode;
    }

    private boolean musiqueVoulue() {
        // Modes 0 and 1 play music, while annoncesVoulues accepts 0 and 2.
        return modeSon() == 0 || modeSon() == 1;
    }

    private boolean annoncesVoulues() {
        return modeSon() == 0 || modeSon() == 2;
    }

    private void afficherSortieSon() {
        // Without a usable stored output the button names the speaker.
        AudioDeviceInfo sortie = sortieMemorisee();
        ((Button) findViewById(R.id.sortieSon)).setText(getString(R.string.sortie_son,
                sortie == null ? getString(R.string.sortie_haut_parleur) : nomSortie(sortie)));
    }

    /** Le jouet est-il de la gamme i-Robot ? */
    private boolean gammeIRobot() {
        // Compares the toy's gamme with the literal i-Robot; tilt handling, trim key, speed label
        // and slider position all depend on it.
        return "i-Robot".equals(jouet.gamme);
    }

    /** Texte et couleur du voyant d'état, sur le fil de l'interface. */
    private void afficherEtat(String texte, boolean erreur) {
        // Posted to the UI thread because emitter callbacks may call this from another thread.
        runOnUiThread(() -> {
            etat.setText(texte);
            etat.setTextColor(erreur ? COULEUR_ERREUR : COULEUR_OK);
        });
    }

    // ----------------------------------------------------------- Volume & export

    /**
     * Pousse le volume média au maximum, en gardant le précédent pour le rendre ensuite.
     */
    private void volumeMax() {
        AudioManager sonore = (AudioManager) getSystemService(AUDIO_SERVICE);
        // Only the first call saves, so raising again from relancerEmission does not overwrite the
        // saved level with the maximum; flag 0 changes the level without showing the system volume
        // panel.
        if (volumeAvant < 0) volumeAvant = sonore.getStreamVolume(AudioManager.STREAM_MUSIC);
        sonore.setStreamVolume(AudioManager.STREAM_MUSIC,
                sonore.getStreamMaxVolume(AudioManager.STREAM_MUSIC), 0);
    }

    private void remettreVolume() {
        // Nothing to restore unless volumeMax saved a level; going back to -1 lets the next
        // volumeMax save afresh.
        if (volumeAvant < 0) return;
        AudioManager sonore = (AudioManager) getSystemService(AUDIO_SERVICE);
        sonore.setStreamVolume(AudioManager.STREAM_MUSIC, volumeAvant, 0);
        volumeAvant = -1;
    }

    /**
     * Bytes as space-separated two-digit uppercase hex: {0x0A, (byte) 0xFF} gives "0A FF"; masking
     * with 0xFF turns each signed byte into 0 to 255. An empty array gives an empty string.
     */
    private static String hexa(byte[] octets) {
        StringBuilder texte = new StringBuilder();
        for (byte octet : octets) {
            if (texte.length() > 0) texte.append(' ');
            texte.append(String.format("%02X", octet & 0xFF));
        }
        return texte.toString();
    }

    /** Exporte les cinq commandes en fichiers WAV, en arrière-plan. */
    private void exporter() {
        // Settings are copied on the UI thread, from views and fields, before the worker starts;
        // the worker only uses this copy.
        final FichierWav.Reglages reglages = new FichierWav.Reglages();
        reglages.modele = jouet.reglageParDefaut;
        reglages.cranVitesse = cranVitesse;
        reglages.trim = emetteur.getTrim()[0];
        reglages.polariteInversee = inverserPolarite.isChecked();

        final String prefixe = jouet.nomFichier();
        new Thread(() -> {
            try {
                // The five commands are written in turn and the folder returned by the first is
                // the one reported; if any write throws, the rest are skipped and an error toast
                // appears instead.
                String dossier = ecrire(prefixe + "_avant.wav",
                        FichierWav.commande(reglages, 1, 0, 3), reglages);
                ecrire(prefixe + "_arriere.wav",
                        FichierWav.commande(reglages, -1, 0, 3), reglages);
                // Left and right go through polaire with right -1 or 1 and forward 0, the same
                // conversion appliquer uses.
                float[] gauche = Pilotage.polaire(-1, 0);
                float[] droite = Pilotage.polaire(1, 0);
                ecrire(prefixe + "_gauche.wav",
                        FichierWav.commande(reglages, gauche[0], gauche[1], 3), reglages);
                ecrire(prefixe + "_droite.wav",
                        FichierWav.commande(reglages, droite[0], droite[1], 3), reglages);
                ecrire(prefixe + "_arret.wav",
                        FichierWav.commande(reglages, 0, 0, 3), reglages);

                String message = getString(R.string.export_fait, dossier);
                runOnUiThread(() -> Toast.makeText(this, message, Toast.LENGTH_LONG).show());
            } catch (Exception e) {
                String message = getString(R.string.export_erreur, e.getMessage());
                runOnUiThread(() -> Toast.makeText(this, message, Toast.LENGTH_LONG).show());
            }
        }, "export-wav").start();
    }

    /**
     * Android 10 et plus : dans Téléchargements, via MediaStore ; avant, dans les
     * fichiers externes de l'appli. Rend le dossier écrit.
     */
    private String ecrire(String nom, byte[] octets, FichierWav.Reglages reglages) throws Exception {
        // From Android 10 a Downloads entry is inserted through MediaStore under the Downloads
        // directory plus toy-robot and written through its Uri; a null Uri means the insert
        // failed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            ContentResolver resolveur = getContentResolver();
            ContentValues valeurs = new ContentValues();
            valeurs.put(MediaStore.Downloads.DISPLAY_NAME, nom);
            valeurs.put(MediaStore.Downloads.MIME_TYPE, "audio/wav");
            valeurs.put(MediaStore.Downloads.RELATIVE_PATH,
                    Environment.DIRECTORY_DOWNLOADS + "/" + DOSSIER_EXPORT);
            Uri fichier = resolveur.insert(MediaStore.Downloads.EXTERNAL_CONTENT_URI, valeurs);
            if (fichier == null) throw new IllegalStateException("création de " + nom + " impossible");
            // try-with-resources closes the stream even when writing throws.
            try (OutputStream flux = resolveur.openOutputStream(fichier)) {
                FichierWav.ecrire(flux, octets, reglages.frequence(), reglages.bits());
            }
            // On this branch the returned folder is a relative path, not an absolute one.
            return Environment.DIRECTORY_DOWNLOADS + "/" + DOSSIER_EXPORT;
        }
        // Before Android 10 files go into toy-robot inside the app's external files directory,
        // created on first use; a file with the same name is overwritten.
        File dossier = new File(getExternalFilesDir(null), DOSSIER_EXPORT);
        if (!dossier.isDirectory() && !dossier.mkdirs())
            throw new IllegalStateException("dossier " + dossier + " impossible à créer");
        try (OutputStream flux = new FileOutputStream(new File(dossier, nom))) {
            FichierWav.ecrire(flux, octets, reglages.frequence(), reglages.bits());
        }
        return dossier.getAbsolutePath();
    }
}
