/*
 * Builds the toy selection screen in code, without a layout file: a scrolling column with a title,
 * then one coloured section per product range, each holding a row of equal-width cards. A card
 * shows the toy's logo and name, and tapping it starts LiaisonActivity with that toy in the
 * intent. The orientation setting from Affichage is applied at creation and again on each resume,
 * and the base context is wrapped by Langue before the activity attaches it.
 */
package fr.peltetia.toyrobot;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

/**
 * L'écran de choix : une carte par jouet connu, rangées par gamme.
 */
public final class ChoixActivity extends Activity {

    /**
     * Extra key that carries the chosen toy to LiaisonActivity; the receiving screen must read it
     * under the same key.
     */
    static final String EXTRA_JOUET = "jouet";

    private static final int VERT = Color.rgb(90, 200, 90);
    private static final int VIOLET = Color.rgb(190, 90, 230);

    @Override
    protected void attachBaseContext(Context base) {
        // The context returned by Langue becomes this activity's base, so every resource lookup
        // here, including the getString calls below, resolves through it.
        super.attachBaseContext(Langue.contexte(base));
    }

    @Override
    protected void onCreate(Bundle etatEnregistre) {
        super.onCreate(etatEnregistre);
        Affichage.appliquer(this);

        LinearLayout page = new LinearLayout(this);
        page.setOrientation(LinearLayout.VERTICAL);
        page.setPadding(dp(16), dp(8), dp(16), dp(8));

        TextView intro = texte(getString(R.string.choix_titre), 22, Color.WHITE);
        intro.setGravity(Gravity.CENTER);
        page.addView(intro);

        page.addView(section(getString(R.string.gamme_irobot), VERT,
                Jouet.NO301, Jouet.NO303, Jouet.NO305));
        page.addView(section(getString(R.string.gamme_aanimal), VIOLET,
                Jouet.SNAKE, Jouet.PIRANHA, Jouet.BLACK_WIDOW));

        ScrollView defile = new ScrollView(this);
        defile.setBackgroundColor(Color.rgb(30, 36, 33));
        defile.addView(page);
        setContentView(defile);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Applied again on resume so that an orientation setting changed on another screen takes
        // effect when the user comes back here.
        Affichage.appliquer(this);
    }

    private LinearLayout section(String nom, int couleur, Jouet... jouets) {
        LinearLayout bloc = new LinearLayout(this);
        bloc.setOrientation(LinearLayout.VERTICAL);

        TextView titre = texte(nom, 16, couleur);
        titre.setPadding(0, dp(10), 0, dp(4));
        bloc.addView(titre);

        LinearLayout ligne = new LinearLayout(this);
        ligne.setOrientation(LinearLayout.HORIZONTAL);
        for (Jouet j : jouets) {
            // A width of 0 with weight 1 shares the row evenly: with three toys, each card gets a
            // third of the width whatever the length of its label.
            ligne.addView(carte(j, couleur),
                    new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
        }
        bloc.addView(ligne);
        return bloc;
    }

    private LinearLayout carte(Jouet jouet, int couleur) {
        LinearLayout carte = new LinearLayout(this);
        carte.setOrientation(LinearLayout.VERTICAL);
        carte.setGravity(Gravity.CENTER_HORIZONTAL);
        carte.setPadding(dp(6), dp(6), dp(6), dp(6));

        GradientDrawable fond = new GradientDrawable();
        fond.setColor(Color.rgb(44, 52, 48));
        fond.setStroke(dp(2), couleur);
        fond.setCornerRadius(dp(10));
        carte.setBackground(fond);
        carte.setLayoutParams(new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        ImageView logo = new ImageView(this);
        logo.setImageResource(jouet.image);
        logo.setAdjustViewBounds(true);
        logo.setScaleType(ImageView.ScaleType.FIT_CENTER);
        // The logo's height is fixed at 90 dp, and FIT_CENTER with adjusted bounds scales the
        // image inside that box while keeping its aspect ratio.
        carte.addView(logo, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, dp(90)));

        TextView libelle = texte(jouet.nom, 16, Color.WHITE);
        libelle.setGravity(Gravity.CENTER);
        carte.addView(libelle);

        carte.setClickable(true);
        carte.setOnClickListener(v -> {
            // The extra holds the enum constant's name(), not the displayed nom, so it identifies
            // the toy whatever text the card shows.
            Intent intention = new Intent(this, LiaisonActivity.class)
                    .putExtra(EXTRA_JOUET, jouet.name());
            startActivity(intention);
        });

        // espacement entre cartes
        LinearLayout enrobage = new LinearLayout(this);
        enrobage.setPadding(dp(5), dp(5), dp(5), dp(5));
        enrobage.addView(carte);
        return enrobage;
    }

    private TextView texte(String s, int tailleSp, int couleur) {
        TextView t = new TextView(this);
        t.setText(s);
        t.setTextSize(TypedValue.COMPLEX_UNIT_SP, tailleSp);
        t.setTextColor(couleur);
        return t;
    }

    private int dp(int v) {
        // Converts dp to pixels, rounding to the nearest pixel: 16 dp at a density of 2.75 gives
        // 44 px.
        return Math.round(v * getResources().getDisplayMetrics().density);
    }
}
