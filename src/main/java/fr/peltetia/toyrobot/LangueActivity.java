/*
 * Builds a language-choice screen again on every resume. It shows a title and one card per code in
 * Langue.CODES, and the card for Langue.actuelle gets a green frame. Holding the title for three
 * seconds sets the static bancDemande flag and shows a toast. The base context is wrapped by
 * Langue.contexte before attach, so this activity's resources follow the stored language. Tapping
 * a card stores its code, applies it to the application resources, then starts ChoixActivity.
 */
package fr.peltetia.toyrobot;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

/**
 * Choix de la langue de l'interface, par une liste de cartes. Un appui maintenu trois
 * secondes sur le titre demande le banc de réglage.
 */
public final class LangueActivity extends Activity {

    private static final int BLANC = Color.WHITE;
    private static final int VERT = Color.rgb(90, 200, 90);
    private static final int GRIS = Color.rgb(90, 104, 96);
    /**
     * Delay before activerBanc runs; releasing or cancelling the touch earlier removes the pending
     * callback, so nothing is set.
     */
    private static final long APPUI_BANC_MS = 3000;

    /** Banc de réglage demandé par un appui maintenu sur le titre. */
    static volatile boolean bancDemande;

    /**
     * Bound to the main looper so activerBanc, which shows a Toast, runs on the UI thread.
     */
    private final Handler minuterie = new Handler(Looper.getMainLooper());

    @Override
    protected void attachBaseContext(Context base) {
        // Must happen before attach so every resource lookup of this activity uses the stored
        // language; with no stored choice the base context is used as is.
        super.attachBaseContext(Langue.contexte(base));
    }

    @Override
    protected void onCreate(Bundle bundleSauve) {
        super.onCreate(bundleSauve);
        Affichage.appliquer(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        Affichage.appliquer(this);
        // Rebuilding here rather than in onCreate means that coming back to this screen shows the
        // green frame on the stored choice.
        construire();
    }

    private void construire() {
        final boolean portrait = getResources().getConfiguration().orientation
            == Configuration.ORIENTATION_PORTRAIT;

        LinearLayout col = new LinearLayout(this);
        col.setOrientation(LinearLayout.VERTICAL);
        col.setGravity(Gravity.CENTER_HORIZONTAL);
        int marge = dp(16);
        col.setPadding(marge, marge, marge, marge);

        // appui maintenu sur le titre : banc de réglage
        final TextView titre = texte("", 22, BLANC);
        titre.setGravity(Gravity.CENTER);
        col.addView(titre);
        // One Runnable per build, kept in a final local, so removeCallbacks targets exactly the
        // instance posted on press.
        final Runnable activerBanc = () -> {
            bancDemande = true;
            Toast.makeText(LangueActivity.this, R.string.banc_active, Toast.LENGTH_LONG).show();
        };
        titre.setOnTouchListener((v, ev) -> {
            switch (ev.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                    // Returning true on press is what keeps the later release and cancel events
                    // coming to this listener.
                    minuterie.postDelayed(activerBanc, APPUI_BANC_MS);
                    return true;
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    minuterie.removeCallbacks(activerBanc);
                    v.performClick();
                    return true;
            }
            // Every other action, such as a move, is consumed too, so the press timer keeps
            // running while the finger moves.
            return true;
        });

        // cartes en colonne en portrait, en rangée sinon
        String choisie = Langue.actuelle(this);
        LinearLayout cartes = new LinearLayout(this);
        cartes.setOrientation(portrait ? LinearLayout.VERTICAL : LinearLayout.HORIZONTAL);
        cartes.setPadding(0, dp(16), 0, 0);
        // CODES and NOMS are read with the same index, so their entries must stay in the same
        // order and the arrays the same length.
        for (int i = 0; i < Langue.CODES.length; i++) {
            // In landscape a zero width with weight 1 splits the row equally, one fifth each for
            // the five languages.
            cartes.addView(carte(Langue.CODES[i], Langue.NOMS[i], Langue.CODES[i].equals(choisie)),
                portrait ? new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
                    : new LinearLayout.LayoutParams(
                        0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
        }
        col.addView(cartes);

        ScrollView defilement = new ScrollView(this);
        defilement.setBackgroundColor(Color.rgb(30, 36, 33));
        defilement.addView(col);
        setContentView(defilement);
    }

    /**
     * Une carte de langue cliquable : cadre plus épais et vert pour la langue active. La
     * langue n'est mémorisée qu'à l'appui.
     */
    private LinearLayout carte(final String code, String nom, boolean active) {
        TextView t = texte(nom, 20, BLANC);
        t.setGravity(Gravity.CENTER);
        t.setPadding(dp(8), dp(22), dp(8), dp(22));
        GradientDrawable fond = new GradientDrawable();
        fond.setColor(Color.rgb(44, 52, 48));
        // The active card has a 3 dp green frame, the others a 2 dp grey one.
        fond.setStroke(dp(active ? 3 : 2), active ? VERT : GRIS);
        fond.setCornerRadius(dp(10));
        t.setBackground(fond);
        t.setClickable(true);
        t.setOnClickListener(v -> {
            Langue.memoriser(this, code);
            // applique aussitôt la langue choisie
            Langue.contexte(this);
            startActivity(new Intent(this, ChoixActivity.class));
        });

        LinearLayout conteneur = new LinearLayout(this);
        conteneur.setPadding(dp(5), dp(5), dp(5), dp(5));
        conteneur.addView(t, new LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        return conteneur;
    }

    private TextView texte(String s, int tailleSp, int couleur) {
        TextView t = new TextView(this);
        t.setText(s);
        t.setTextSize(TypedValue.COMPLEX_UNIT_SP, tailleSp);
        t.setTextColor(couleur);
        return t;
    }

    private int dp(int dips) {
        // Rounds the pixel count, e.g. density 2.625 gives dp(16) = 42.
        return Math.round(dips * getResources().getDisplayMetrics().density);
    }
}
