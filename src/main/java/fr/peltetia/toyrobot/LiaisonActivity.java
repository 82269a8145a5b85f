/*
 * Shows one tappable card per Liaison value. When a card is chosen, it starts MainActivity with
 * the toy name received from ChoixActivity and that liaison's enum name. onCreate only builds the
 * empty scrolling page; onResume rebuilds every card, so the border colour and status line match
 * the devices Peripheriques finds at that moment. present and etat call the same Peripheriques
 * helpers: present gives the yes/no used for colours and clicks, and etat gives the text. A tap
 * checks presence again, so a device unplugged since the last resume leads to the dialog instead
 * of going straight to MainActivity.
 */
package fr.peltetia.toyrobot;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.hardware.usb.UsbDevice;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;
import android.os.Bundle;
import android.provider.Settings;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

/**
 * Le choix de la liaison : une carte par {@link Liaison}, avec l'état de son appareil tel que
 * {@link Peripheriques} le détecte.
 */
public final class LiaisonActivity extends Activity {

    /**
     * Border and status colour of a card whose device is present.
     */
    private static final int VERT = Color.rgb(90, 200, 90);
    /**
     * Border colour when the device is absent; the status text uses ORANGE in that case instead.
     */
    private static final int GRIS = Color.rgb(90, 104, 96);
    private static final int ORANGE = Color.rgb(240, 170, 90);

    /** Jouet choisi, transmis tel quel à l'écran principal. */
    private String jouet;
    /**
     * Filled only in onCreate and emptied and refilled in onResume, so it relies on onCreate
     * having run before the first onResume.
     */
    private LinearLayout cartes;

    @Override
    protected void attachBaseContext(Context base) {
        // Wraps the base context before any resource lookup, so every string this activity reads
        // comes from the context Langue.contexte returns rather than from the raw base.
        super.attachBaseContext(Langue.contexte(base));
    }

    @Override
    protected void onCreate(Bundle etatEnregistre) {
        super.onCreate(etatEnregistre);
        // Called here and again in onResume, so whatever it sets is applied again each time the
        // screen comes back.
        Affichage.appliquer(this);
        // Can be null when the intent carries no such extra, as when the activity is built with no
        // intent; piloter forwards it unchanged either way.
        jouet = getIntent().getStringExtra(ChoixActivity.EXTRA_JOUET);

        LinearLayout page = new LinearLayout(this);
        page.setOrientation(LinearLayout.VERTICAL);
        page.setPadding(dp(16), dp(8), dp(16), dp(8));

        TextView titre = texte(getString(R.string.liaison_titre), 22, Color.WHITE);
        titre.setGravity(Gravity.CENTER);
        page.addView(titre);

        cartes = new LinearLayout(this);
        cartes.setOrientation(LinearLayout.VERTICAL);
        page.addView(cartes);

        // The page sits inside a ScrollView so cards below the screen height can still be reached.
        ScrollView defile = new ScrollView(this);
        defile.setBackgroundColor(Color.rgb(30, 36, 33));
        defile.addView(page);
        setContentView(defile);
    }

    @Override
    protected void onResume() {
        super.onResume();
        Affichage.appliquer(this);
        // Les états sont relus à chaque retour : un appareil a pu être branché entre-temps.
        cartes.removeAllViews();
        // Cards follow Liaison.values() declaration order, and the tests rely on it: index 0 is
        // DONGLE_ORIGINE and index 1 is BLUETOOTH.
        for (Liaison l : Liaison.values()) cartes.addView(carte(l));
    }

    /** L'appareil de cette liaison est-il là ? */
    private boolean present(Liaison l) {
        AudioManager am = (AudioManager) getSystemService(AUDIO_SERVICE);
        // The two audio liaisons count as present when their Peripheriques lookup returns a
        // non-null output, and IR_INTEGRE asks irIntegre. Every other value falls to default,
        // which looks for a USB device that estTiqiaa accepts.
        switch (l) {
            case DONGLE_ORIGINE: return Peripheriques.filaire(am) != null;
            case BLUETOOTH: return Peripheriques.bluetooth(am) != null;
            case IR_INTEGRE: return Peripheriques.irIntegre(this);
            default:
                // Any other USB device does not count here; etat still names it, but the card
                // stays grey.
                for (UsbDevice d : Peripheriques.usb(this)) if (Peripheriques.estTiqiaa(d)) return true;
                return false;
        }
    }

    /** Ce que {@link Peripheriques} détecte maintenant pour cette liaison. */
    private String etat(Liaison l) {
        AudioManager am = (AudioManager) getSystemService(AUDIO_SERVICE);
        switch (l) {
            case DONGLE_ORIGINE:
            case BLUETOOTH: {
                // Both audio liaisons share this branch: l picks both the lookup and the absent
                // message, and a present output is named through Peripheriques.nom.
                AudioDeviceInfo p = l == Liaison.BLUETOOTH
                        ? Peripheriques.bluetooth(am) : Peripheriques.filaire(am);
                if (p != null) return getString(R.string.etat_connecte, Peripheriques.nom(this, p));
                return getString(l == Liaison.BLUETOOTH ? R.string.etat_bt_absent : R.string.etat_jack_absent);
            }
            case IR_INTEGRE:
                return getString(Peripheriques.irIntegre(this) ? R.string.etat_ir_present : R.string.etat_ir_absent);
            default: {
                // Une clé Tiqiaa l'emporte sur tout autre appareil USB.
                UsbDevice autre = null;
                // The loop returns at the first accepted stick. Otherwise autre ends up holding
                // the last device listed, so with two unknown devices only the second one is
                // named.
                for (UsbDevice d : Peripheriques.usb(this)) {
                    if (Peripheriques.estTiqiaa(d)) return getString(R.string.etat_usb_tiqiaa, Peripheriques.nomUsb(d));
                    autre = d;
                }
                // An empty USB list gives etat_usb_absent; a non-empty list with no accepted stick
                // gives etat_usb_inconnu.
                return autre == null ? getString(R.string.etat_usb_absent)
                        : getString(R.string.etat_usb_inconnu, Peripheriques.nomUsb(autre));
            }
        }
    }

    private LinearLayout carte(Liaison liaison) {
        // Presence is read once here for the colours. The click handler asks again instead of
        // reusing this value, because the card may be tapped long after it was built.
        boolean disponible = present(liaison);
        LinearLayout carte = new LinearLayout(this);
        carte.setOrientation(LinearLayout.VERTICAL);
        carte.setPadding(dp(12), dp(10), dp(12), dp(10));

        GradientDrawable fond = new GradientDrawable();
        fond.setColor(Color.rgb(44, 52, 48));
        // The 2 dp stroke is what shows availability at a glance, and the tests find the
        // highlighted card by this stroke colour.
        fond.setStroke(dp(2), disponible ? VERT : GRIS);
        fond.setCornerRadius(dp(10));
        carte.setBackground(fond);

        carte.addView(texte(getString(liaison.nom), 18, Color.WHITE));
        carte.addView(texte(getString(liaison.detail), 14, Color.rgb(159, 184, 168)));
        // Green when present and orange when absent, so the status line and the border agree
        // except that an absent border is grey.
        carte.addView(texte(etat(liaison), 14, disponible ? VERT : ORANGE));

        carte.setClickable(true);
        carte.setOnClickListener(v -> {
            // A present device goes straight to MainActivity with no dialog.
            if (present(liaison)) {
                piloter(liaison);
                return;
            }
            // Appareil absent : on le dit, et l'on peut continuer quand même.
            AlertDialog.Builder dialogue = new AlertDialog.Builder(this)
                    .setMessage(etat(liaison))
                    .setPositiveButton(R.string.continuer, (d, i) -> piloter(liaison))
                    .setNegativeButton(R.string.annuler, null);
            // Only the Bluetooth dialog gets a third button, which opens the system Bluetooth
            // settings; onResume refreshes the cards on return.
            if (liaison == Liaison.BLUETOOTH) {
                dialogue.setNeutralButton(R.string.reglages_bt,
                        (d, i) -> startActivity(new Intent(Settings.ACTION_BLUETOOTH_SETTINGS)));
            }
            // The message is the same etat text the card shows. Continue still starts MainActivity
            // on the absent liaison, and Cancel only closes the dialog.
            dialogue.show();
        });

        // Each card sits in a padded outer layout so a 5 dp gap shows between the rounded borders.
        // The wrapper has no click listener, so a search for clickable views finds only the inner
        // card.
        LinearLayout enrobage = new LinearLayout(this);
        enrobage.setPadding(dp(5), dp(5), dp(5), dp(5));
        enrobage.addView(carte, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        return enrobage;
    }

    private void piloter(Liaison liaison) {
        // Uses the extra keys defined by ChoixActivity and MainActivity. The liaison travels as
        // its enum name (for example BLUETOOTH), and jouet is forwarded as received, possibly
        // null.
        startActivity(new Intent(this, MainActivity.class)
                .putExtra(ChoixActivity.EXTRA_JOUET, jouet)
                .putExtra(MainActivity.EXTRA_LIAISON, liaison.name()));
    }

    private TextView texte(String s, int tailleSp, int couleur) {
        TextView t = new TextView(this);
        t.setText(s);
        // Sizes are given in sp, so text follows the user's font scale.
        t.setTextSize(TypedValue.COMPLEX_UNIT_SP, tailleSp);
        t.setTextColor(couleur);
        return t;
    }

    private int dp(int v) {
        // Converts dp to pixels and rounds the result: at density 2.0, dp(16) gives 32; at density
        // 1.5, dp(5) is 7.5 and rounds to 8.
        return Math.round(v * getResources().getDisplayMetrics().density);
    }
}
