/*
 * Draws a virtual joystick on a disc and turns touches into a speed and a rotation for a listener.
 * onTouchEvent scales the finger position by the disc radius, clamps it to the unit disc and
 * stores it in px/py; onDraw reads px/py to place the knob, and signaler converts them into
 * listener values with a dead zone. While the view is inactive, touches are ignored and montrer
 * lets outside code move the knob instead. The radius is recomputed from the view size on each
 * draw and touch.
 */
package fr.peltetia.toyrobot;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * Manette virtuelle au toucher : disque avec croix, nom (traduit) des quatre
 * sens et flèches pointant dans chaque sens ; glisser ou appuyer déplace le
 * gros bouton, le relâcher le ramène au centre. L'écouteur reçoit la vitesse
 * (axe vertical, haut = positif) et la rotation (axe horizontal), avec une
 * zone morte autour du centre.
 */
public final class ManetteView extends View {

    /**
     * Each value lies in [-1, 1] because px and py are clamped to the unit disc; enfonce is true
     * on press and drag, false on release or cancel.
     */
    public interface Ecouteur {
        void positionChangee(float vitesse, float rotation, boolean enfonce);
    }

    /**
     * Applied per axis, not radially: px = 0.05 with py = -0.6 gives rotation 0 but speed 0.6.
     */
    private static final float ZONE_MORTE = 0.08f;
    /**
     * Alpha on the 0–255 scale, so the watermark stays faint.
     */
    private static final int OPACITE_FILIGRANE = 70;

    private final Paint fond = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint contour = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint bouton = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint croix = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint fleche = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint texte = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path triangle = new Path();
    private final RectF cadre = new RectF();
    /**
     * Order matters to onDraw: 0 is drawn at the top, 1 at the bottom, 2 on the left, 3 on the
     * right.
     */
    private final String[] sens = new String[4];

    // Filigrane semi-transparent, centré dans le disque (aucun si null).
    private Drawable filigrane;

    private boolean active = true;
    // Hauteur disponible pour le texte vertical (haut/bas), recalculée à chaque dessin.
    private float placeVerticale;

    /**
     * Knob offset as a fraction of the radius, in screen axes (y grows downward), kept inside the
     * unit disc; (0, 0) is the centre.
     */
    private float px;
    private float py;
    private Ecouteur ecouteur;

    public ManetteView(Context contexte) {
        this(contexte, null);
    }

    public ManetteView(Context contexte, AttributeSet attrs) {
        super(contexte, attrs);
        fond.setColor(Color.rgb(40, 48, 44));           // fond vert sombre
        contour.setColor(Color.rgb(90, 200, 90));        // contour vert
        contour.setStyle(Paint.Style.STROKE);
        contour.setStrokeWidth(6f);
        bouton.setColor(Color.rgb(90, 200, 90));         // même vert que le contour
        croix.setColor(Color.rgb(70, 90, 75));
        croix.setStrokeWidth(3f);
        fleche.setColor(Color.rgb(90, 200, 90));         // flèches en vert (même teinte que contour/bouton)
        texte.setColor(Color.rgb(159, 184, 168));
        texte.setTextAlign(Paint.Align.CENTER);
        // Scaled density makes the label size follow the user's font-size setting.
        texte.setTextSize(getResources().getDisplayMetrics().scaledDensity * 14f);

        sens[0] = contexte.getString(R.string.sens_avant);
        sens[1] = contexte.getString(R.string.sens_arriere);
        sens[2] = contexte.getString(R.string.sens_gauche);
        sens[3] = contexte.getString(R.string.sens_droite);
    }

    public void setFiligrane(int resDrawable) {
        filigrane = getContext().getDrawable(resDrawable);
        if (filigrane != null) {
            // mutate() gives this drawable its own state, so the alpha change does not reach other
            // users of the same resource.
            filigrane = filigrane.mutate();
            filigrane.setAlpha(OPACITE_FILIGRANE);
        }
        invalidate();
    }

    private float tailleFleche() { return 14f * getResources().getDisplayMetrics().density; }

    private float rayon() {
        // The margin leaves room for the arrows, whose tips stick out by tailleFleche() past the
        // circle; a 400×300 view at density 2 gives 150 - 8 - 28 = 114.
        return Math.min(getWidth(), getHeight()) / 2f - 8f - tailleFleche();
    }

    public void setEcouteur(Ecouteur e) { ecouteur = e; }

    public void setActive(boolean a) {
        active = a;
        // Recentres the knob without notifying the listener.
        setAlpha(a ? 1f : 0.6f);
        px = 0; py = 0;
        invalidate();
    }

    /** Mise à jour normalisée depuis l'extérieur, quand la manette est inactive (y vers le haut). */
    public void montrer(float x, float yNord) {
        if (active) return;
        // Input y points north; negating it matches the screen-down convention of py.
        yNord = -yNord;
        float mag = (float) Math.hypot(x, yNord);
        // Clamps to the unit circle: (1, 1) becomes about (0.707, -0.707) after the flip.
        if (mag > 1f) { x /= mag; yNord /= mag; }
        if (x == px && yNord == py) return;
        px = x; py = yNord;
        // postInvalidate allows calls from a thread other than the UI thread; unchanged positions
        // skip the redraw.
        postInvalidate();
    }

    @Override
    protected void onDraw(Canvas toile) {
        float cx = getWidth() / 2f, cy = getHeight() / 2f, r = rayon();

        toile.drawCircle(cx, cy, r, fond);

        if (filigrane != null) {
            int intrinsW = Math.max(1, filigrane.getIntrinsicWidth());
            int intrinsH = Math.max(1, filigrane.getIntrinsicHeight());
            float cibleW = r * 1.3f;
            float cibleH = r * 1.3f;
            // Rapport uniforme uniquement (fitCenter) : garde le ratio préservé.
            float ratio = Math.min(cibleW / intrinsW, cibleH / intrinsH);
            int demiW = Math.round(intrinsW * ratio / 2f);
            int demiH = Math.round(intrinsH * ratio / 2f);
            filigrane.setBounds(
                    Math.round(cx) - demiW,
                    Math.round(cy) - demiH,
                    Math.round(cx) + demiW,
                    Math.round(cy) + demiH);
            filigrane.draw(toile);
        }

        toile.drawLine(cx - r, cy, cx + r, cy, croix);
        toile.drawLine(cx, cy - r, cx, cy + r, croix);

        float decalage = r * 0.64f;
        placeVerticale = r * 0.62f;
        dessinerSens(toile, sens[0], cx, cy - decalage, true);
        dessinerSens(toile, sens[1], cx, cy + decalage, true);
        dessinerSens(toile, sens[2], cx - decalage, cy, false);
        dessinerSens(toile, sens[3], cx + decalage, cy, false);

        toile.drawCircle(cx, cy, r, contour);

        dessinerFleche(toile, cx, cy, r, 0f, -1f);
        dessinerFleche(toile, cx, cy, r, 0f, 1f);
        dessinerFleche(toile, cx, cy, r, -1f, 0f);
        dessinerFleche(toile, cx, cy, r, 1f, 0f);

        // Moving the centre by px·(r - rb) keeps the knob inside the disc: at full deflection its
        // edge touches the outline.
        float rb = r * 0.28f;
        float bx = cx + px * (r - rb);
        float by = cy + py * (r - rb);
        toile.drawCircle(bx, by, rb, bouton);
    }

    /** Dessine un mot (haut/bas) en vertical, lettre par lettre, ou (gauche/droite) en horizontal. */
    private void dessinerSens(Canvas toile, String mot, float cx, float cy, boolean vertical) {
        Paint.FontMetrics metriques = texte.getFontMetrics();
        float pad = 4f * getResources().getDisplayMetrics().density;
        float hauteur = metriques.descent - metriques.ascent;
        // Offset from the vertical centre to the baseline, so each glyph sits centred on the
        // requested y.
        float centrage = -(metriques.ascent + metriques.descent) / 2f;

        if (!vertical) {
            float largeur = texte.measureText(mot);
            cadre.set(cx - largeur / 2f - pad, cy - hauteur / 2f,
                    cx + largeur / 2f + pad, cy + hauteur / 2f);
            toile.drawRoundRect(cadre, pad, pad, fond);
            toile.drawText(mot, cx, cy + centrage, texte);
        } else {
            // Each letter takes 80% of a line height, reduced so the whole word fits in
            // placeVerticale: with height 20, space 62 and 6 letters, min(16, 10.33) = 10.33.
            // Math.max guards against an empty word.
            float pasLettre = Math.min(hauteur * 0.8f, placeVerticale / Math.max(1, mot.length()));
            float largeurMax = 0f;
            for (int k = 0; k < mot.length(); k++) {
                largeurMax = Math.max(largeurMax, texte.measureText(mot, k, k + 1));
            }
            // Top of the column, so the stacked letters are centred on cy; each letter is drawn at
            // the middle of its slot.
            float debutY = cy - (pasLettre * mot.length()) / 2f;
            cadre.set(cx - largeurMax / 2f - pad, debutY - pad / 2f,
                    cx + largeurMax / 2f + pad, debutY + pasLettre * mot.length() + pad / 2f);
            toile.drawRoundRect(cadre, pad, pad, fond);
            for (int k = 0; k < mot.length(); k++) {
                toile.drawText(mot, k, k + 1, cx, debutY + pasLettre * (k + 0.5f) + centrage, texte);
            }
        }
    }

    /** Dessine un triangle pointant dans la direction unitaire (dx, dy) — ordre : pointe, base×2. */
    private void dessinerFleche(Canvas toile, float cx, float cy, float rayon, float dx, float dy) {
        float tf = tailleFleche();
        float h = tf * 0.75f;
        // (bx, by) is on the circle edge: the tip goes tf further outward and the two base corners
        // sit ±h along the perpendicular (-dy, dx). For the upward arrow (0, -1) the tip is (bx,
        // by - tf) and the corners are (bx + h, by) and (bx - h, by).
        float bx = cx + dx * rayon;
        float by = cy + dy * rayon;
        triangle.reset();
        triangle.moveTo(bx + dx * tf, by + dy * tf);
        triangle.lineTo(bx - dy * h, by + dx * h);
        triangle.lineTo(bx + dy * h, by - dx * h);
        triangle.close();
        toile.drawPath(triangle, fleche);
    }

    @Override
    public boolean onTouchEvent(MotionEvent e) {
        // Returning false leaves inactive-state touches to other views.
        if (!active) return false;
        float cx = getWidth() / 2f, cy = getHeight() / 2f, r = rayon();
        switch (e.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_MOVE:
                // Finger offset in radius units; a touch past the edge is clamped back onto the
                // unit circle.
                float dx = (e.getX() - cx) / r;
                float dy = (e.getY() - cy) / r;
                float mag = (float) Math.sqrt(dx * dx + dy * dy);
                if (mag > 1f) { dx /= mag; dy /= mag; }
                px = dx; py = dy;
                signaler(true);
                // Keeps a parent such as a scroll container from taking over the gesture mid-drag.
                getParent().requestDisallowInterceptTouchEvent(true);
                invalidate();
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // Release recentres the knob and reports zero speed and rotation with enfonce
                // false.
                px = 0; py = 0;
                signaler(false);
                invalidate();
                // Counts the release as a click, so click and accessibility handling still run.
                performClick();
                return true;
        }
        // Other actions, such as extra pointers, go to the default handling.
        return super.onTouchEvent(e);
    }

    @Override
    public boolean performClick() {
        return super.performClick();
    }

    private void signaler(boolean enfonce) {
        if (ecouteur == null) return;
        // py grows downward on screen, so it is negated: a knob at py = -0.5 reports speed 0.5.
        float vitesse = Math.abs(py) < ZONE_MORTE ? 0f : -py;   // haut = vitesse positive
        float rotation = Math.abs(px) < ZONE_MORTE ? 0f : px;
        ecouteur.positionChangee(vitesse, rotation, enfonce);
    }
}
