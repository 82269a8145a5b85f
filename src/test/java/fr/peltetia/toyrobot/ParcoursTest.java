/*
 * Walks the screens that lead to MainActivity: the language launcher, the hidden bench gesture on
 * its title, the toy list and the liaison cards. Each test starts from Appli.brancher and ends
 * with Appli.fermer. Tests move between screens by clicking a view found through Appli.cliquables
 * and opening the started intent with Appli.suivante. Assertions read displayed text, stroke
 * colours and intent extras, not internal fields.
 */
package fr.peltetia.toyrobot;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.hardware.usb.UsbManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.List;

import fr.peltetia.toyrobot.stubs.Demarrage;
import fr.peltetia.toyrobot.stubs.LedInfrarougeFactice;
import fr.peltetia.toyrobot.stubs.SortiesAudioFactices;
import fr.peltetia.toyrobot.stubs.TiqiaaFactice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Du lanceur à l'écran principal : langue, banc, jouet, liaison. */
@RunWith(RobolectricTestRunner.class)
public class ParcoursTest {

    /**
     * The green stroke encadree looks for; it has the same value as LiaisonActivity.VERT.
     */
    private static final int VERT = Color.rgb(90, 200, 90);

    @Before
    public void brancher() {
        Appli.brancher();
    }

    @After
    public void fermer() {
        Appli.fermer();
    }

    private static LangueActivity lanceur() {
        return Appli.ouvrir(LangueActivity.class, null);
    }

    /** Le nom de la carte encadrée en vert. */
    private static String encadree(Activity a) {
        // Returns the text of the one clickable view with a green border, or null if there is
        // none, and fails if two have it. It casts both the background and the view, so it only
        // works on screens whose cards are TextViews drawn with a GradientDrawable.
        String nom = null;
        for (View carte : Appli.cliquables(a.getWindow().getDecorView())) {
            if (shadowOf((GradientDrawable) carte.getBackground()).getStrokeColor() == VERT) {
                assertNull("deux cartes encadrées", nom);
                nom = ((TextView) carte).getText().toString();
            }
        }
        return nom;
    }

    @Test
    public void leLanceurMontreLesCinqLanguesEtEncadreLaCourante() {
        LangueActivity a = lanceur();
        List<View> cartes = Appli.cliquables(a.getWindow().getDecorView());
        assertEquals(5, cartes.size());
        // Cards must appear in the same order as Langue.NOMS.
        for (int i = 0; i < 5; i++) assertEquals(Langue.NOMS[i], ((TextView) cartes.get(i)).getText().toString());
        // Le téléphone est en anglais.
        assertEquals("English", encadree(a));
    }

    @Test
    @Config(qualifiers = "es")
    public void unTelephoneEnEspagnolEncadreEspanol() {
        assertEquals("Español", encadree(lanceur()));
    }

    @Test
    @Config(qualifiers = "it")
    public void uneLangueNonGereeDonneLeFrancais() {
        // Italian is not among the five languages, so the launcher falls back to highlighting
        // French.
        assertEquals("Français", encadree(lanceur()));
    }

    @Test
    public void choisirUneLangueLaMemoriseEtTraduitLesEcrans() {
        // Expected titles, in the same order as Langue.CODES; each must begin the text of the
        // screen that the click opens.
        String[] titres = {"Choisissez votre jouet", "选择你的玩具", "Elige tu juguete", "Wähle dein Spielzeug", "Choose your toy"};
        for (int i = 0; i < 5; i++) {
            // A fresh launcher each round, because one click both stores the language and starts
            // the next screen.
            LangueActivity a = lanceur();
            Appli.cliquables(a.getWindow().getDecorView()).get(i).performClick();
            assertEquals(Langue.CODES[i], Langue.memorisee(a));
            assertTrue(Appli.textes(Appli.suivante(a)).startsWith(titres[i]));
        }
        // L'espagnol choisi : l'écran principal le parle aussi.
        Appli.cliquables(lanceur().getWindow().getDecorView()).get(2).performClick();
        // After index 2 (Español) is chosen, MainActivity's status line and the first text of its
        // layout are expected in Spanish.
        MainActivity m = Appli.piloter(Jouet.SNAKE, Liaison.DONGLE_ORIGINE);
        Appli.attendre(() -> Appli.texte(m, R.id.etat).startsWith("Jack y dongle original"));
        // Reaches the first child of the first child of the content root; this path breaks if
        // MainActivity's layout nesting changes.
        assertEquals("Conducción", ((TextView) ((ViewGroup) ((ViewGroup) ((ViewGroup)
                m.findViewById(android.R.id.content)).getChildAt(0)).getChildAt(0)).getChildAt(0)).getText());
        // Un démarrage suivant encadre la langue choisie.
        assertEquals("Español", encadree(lanceur()));
    }

    private static void toucherTitre(View titre, int action) {
        long t = SystemClock.uptimeMillis();
        // Down and event time are equal and the touch is at (1,1); only the action differs between
        // press and release.
        titre.dispatchTouchEvent(MotionEvent.obtain(t, t, action, 1, 1, 0));
    }

    @Test
    public void leTitreTenuTroisSecondesDemandeLeBanc() {
        LangueActivity a = lanceur();
        // The title is found by the same nesting under the content view, so it depends on
        // LangueActivity's layout order.
        View titre = ((ViewGroup) ((ViewGroup) ((ViewGroup) a.findViewById(android.R.id.content)).getChildAt(0)).getChildAt(0)).getChildAt(0);
        // Relâché trop tôt : rien.
        toucherTitre(titre, MotionEvent.ACTION_DOWN);
        // Holds for 2.9 s of looper time, just under three seconds, then releases; the 5 s idle
        // that follows shows that no delayed task fires later.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2900));
        toucherTitre(titre, MotionEvent.ACTION_UP);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertFalse(LangueActivity.bancDemande);
        // MainActivity's bench button follows LangueActivity.bancDemande, so it stays hidden here.
        assertEquals(View.GONE, Appli.piloter(Jouet.SNAKE, Liaison.DONGLE_ORIGINE).findViewById(R.id.ouvrirBanc).getVisibility());

        toucherTitre(titre, MotionEvent.ACTION_DOWN);
        // A full three-second hold raises the toast and makes the next MainActivity show the bench
        // button.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertEquals(a.getString(R.string.banc_active), ShadowToast.getTextOfLatestToast());
        assertEquals(View.VISIBLE, Appli.piloter(Jouet.SNAKE, Liaison.DONGLE_ORIGINE).findViewById(R.id.ouvrirBanc).getVisibility());
    }

    @Test
    public void chaqueJouetASaCarteEtOuvreSaLiaison() {
        ChoixActivity a = Appli.ouvrir(ChoixActivity.class, null);
        String ecran = Appli.textes(a);
        // Each range heading must come first: the i-Robot heading before No.301, No.305 before the
        // a-Animal heading, and that heading before Snake.
        assertTrue(ecran.contains("i-Robot range") && ecran.contains("a-Animal range"));
        assertTrue(ecran.indexOf("i-Robot range") < ecran.indexOf("No.301") && ecran.indexOf("No.305") < ecran.indexOf("a-Animal range")
                && ecran.indexOf("a-Animal range") < ecran.indexOf("Snake"));
        List<View> cartes = Appli.cliquables(a.getWindow().getDecorView());
        // Expected card order on ChoixActivity; clicks are checked in this same order.
        Jouet[] ordre = {Jouet.NO301, Jouet.NO303, Jouet.NO305, Jouet.SNAKE, Jouet.PIRANHA, Jouet.BLACK_WIDOW};
        assertEquals(ordre.length, cartes.size());
        for (int i = 0; i < ordre.length; i++) {
            // The first child of each card is its image, compared by the resource id its drawable
            // was created from.
            ImageView image = (ImageView) ((ViewGroup) cartes.get(i)).getChildAt(0);
            assertEquals(ordre[i].image, shadowOf(image.getDrawable()).getCreatedFromResId());
            cartes.get(i).performClick();
            // Each click must start LiaisonActivity carrying the toy's enum name.
            Activity liaison = Appli.suivante(a);
            assertTrue(liaison instanceof LiaisonActivity);
            assertEquals(ordre[i].name(), liaison.getIntent().getStringExtra(ChoixActivity.EXTRA_JOUET));
        }
    }

    @Test
    public void lesLiaisonsDisentLEtatDeLeursAppareils() {
        // Index 4 is the fifth language, English, by the title order above. Index 4 on the toy
        // screen is PIRANHA, which the extra below confirms.
        LangueActivity langue = lanceur();
        Appli.cliquables(langue.getWindow().getDecorView()).get(4).performClick();
        Activity choix = Appli.suivante(langue);
        Appli.cliquables(choix.getWindow().getDecorView()).get(4).performClick();
        LiaisonActivity a = (LiaisonActivity) Appli.suivante(choix);
        String ecran = Appli.textes(a);
        // Each card shows its name with its detail on the next line, in the text Appli.textes
        // collects.
        for (Liaison l : Liaison.values()) assertTrue(ecran.contains(a.getString(l.nom) + "\n" + a.getString(l.detail)));
        // The phone set up by Demarrage has a wired jack, the built-in IR LED and a USB stick, but
        // no Bluetooth output.
        assertTrue(ecran.contains("Connected: Jack socket « robolectric »"));
        assertTrue(ecran.contains(a.getString(R.string.etat_bt_absent)));
        assertTrue(ecran.contains(a.getString(R.string.etat_ir_present)));
        assertTrue(ecran.contains("Tiqiaa stick: Tiqiaa Tview"));

        // Jack présent : l'écran principal, avec le jouet et la liaison.
        List<View> cartes = Appli.cliquables(a.getWindow().getDecorView());
        cartes.get(0).performClick();
        Activity m = Appli.suivante(a);
        assertEquals("PIRANHA", m.getIntent().getStringExtra("jouet"));
        assertEquals("DONGLE_ORIGINE", m.getIntent().getStringExtra("liaison"));

        // Bluetooth absent : le dialogue, puis « continuer ».
        cartes.get(1).performClick();
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(a.getString(R.string.etat_bt_absent), shadowOf(d).getMessage().toString());
        // Showing the dialog starts nothing; only the positive button does.
        assertNull(shadowOf(a).getNextStartedActivity());
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling lets the button's click handling run before the started intent is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("BLUETOOTH", Appli.suivante(a).getIntent().getStringExtra("liaison"));
    }

    @Test
    public void lesEtatsSontRelusAuRetour() {
        // Built directly, without the Appli helpers, so the intent has no toy extra and the
        // controller is closed by hand below.
        ActivityController<LiaisonActivity> c = Robolectric.buildActivity(LiaisonActivity.class).setup();
        LiaisonActivity a = c.get();
        // All three devices are removed after the first resume. Pausing and resuming rebuilds the
        // cards, and the text must then show every absent state.
        LedInfrarougeFactice.present = false;
        SortiesAudioFactices.debrancher(Demarrage.casque);
        shadowOf((UsbManager) a.getSystemService(Context.USB_SERVICE)).removeUsbDevice(TiqiaaFactice.cle());
        c.pause().resume();
        String ecran = Appli.textes(a);
        c.pause().stop().destroy();
        assertTrue(ecran.contains(a.getString(R.string.etat_jack_absent)));
        assertTrue(ecran.contains(a.getString(R.string.etat_ir_absent)));
        assertTrue(ecran.contains(a.getString(R.string.etat_usb_absent)));
    }
}
