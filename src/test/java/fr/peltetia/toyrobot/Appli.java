/*
 * Shared helpers for the Robolectric tests. brancher resets the fake devices and the static
 * settings an earlier test may have changed, ouvrir builds and records every activity, and fermer
 * closes all recorded activities after each test. suivante follows the intent an activity has just
 * started into a new recorded activity, and attendre drives the main looper until a condition
 * holds. The view helpers collect clickable views and screen text in layout order.
 */
package fr.peltetia.toyrobot;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import fr.peltetia.toyrobot.stubs.Demarrage;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Aides des tests : l'appli démarrée sur les appareils factices, fermée après chaque test. */
final class Appli {

    /**
     * Holds every controller ouvrir creates so fermer can close them. The list is static, so
     * fermer must run after each test or it carries over into the next one.
     */
    private static final List<ActivityController<?>> ouvertes = new ArrayList<>();

    private Appli() {
    }

    /** Le téléphone de Demarrage, sans les réglages d'une course précédente. */
    static void brancher() {
        // The static fields of LangueActivity and SortieIrIntegree outlive a single test, so they
        // are reset here to the defaults the tests expect: bench not requested, porteuse 38 000,
        // flash off.
        Demarrage.brancher();
        LangueActivity.bancDemande = false;
        SortieIrIntegree.porteuse = 38_000;
        SortieIrIntegree.flash = false;
    }

    static <T extends Activity> T ouvrir(Class<T> classe, Intent intention) {
        // setup takes the activity through create, start and resume, so the activity returned is
        // already showing.
        ActivityController<T> c = Robolectric.buildActivity(classe, intention).setup();
        ouvertes.add(c);
        return c.get();
    }

    /** L'écran principal, tel que LiaisonActivity le démarre. */
    static MainActivity piloter(Jouet jouet, Liaison liaison) {
        return ouvrir(MainActivity.class, new Intent(RuntimeEnvironment.getApplication(), MainActivity.class)
                .putExtra(ChoixActivity.EXTRA_JOUET, jouet.name())
                .putExtra(MainActivity.EXTRA_LIAISON, liaison.name()));
    }

    /** L'activité que celle-ci vient de démarrer. */
    static Activity suivante(Activity a) {
        // Robolectric records started intents instead of launching them. Reading one consumes it,
        // so a second call sees the next intent or fails.
        Intent i = shadowOf(a).getNextStartedActivity();
        assertTrue("aucune activité démarrée", i != null);
        try {
            @SuppressWarnings("unchecked")
            Class<? extends Activity> classe = (Class<? extends Activity>) Class.forName(i.getComponent().getClassName());
            return ouvrir(classe, i);
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    static void fermer() {
        for (ActivityController<?> c : ouvertes) {
            try {
                // A test may already have destroyed one of the activities. The exception that
                // causes is swallowed so the remaining activities still close.
                c.pause().stop().destroy();
            } catch (RuntimeException dejaFermee) {
                // activité déjà fermée par le test
            }
        }
        ouvertes.clear();
    }

    /** Fait tourner le fil principal jusqu'à ce que la condition tienne (5 s au plus). */
    static void attendre(BooleanSupplier condition) {
        // Wall-clock time bounds the wait. Each pass idles the looper, checks the condition and
        // sleeps 10 ms, and the test fails with "condition non atteinte" once 5000 ms have gone
        // by.
        long fin = System.currentTimeMillis() + 5000;
        while (true) {
            // Idling first runs the work already posted, so a condition satisfied by queued tasks
            // passes on the first pass without sleeping.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            assertTrue("condition non atteinte", System.currentTimeMillis() < fin);
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    static String texte(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /** Les vues cliquables, dans l'ordre de l'écran. */
    static List<View> cliquables(View v) {
        List<View> liste = new ArrayList<>();
        // Walks depth-first, parent before children, so the list follows the order views were
        // added; LiaisonActivity's cards come out in Liaison order.
        if (v.hasOnClickListeners()) liste.add(v);
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) liste.addAll(cliquables(((ViewGroup) v).getChildAt(i)));
        return liste;
    }

    static String textes(Activity a) {
        StringBuilder s = new StringBuilder();
        Demarrage.textes(a.getWindow().getDecorView(), s);
        return s.toString();
    }
}
