package fr.peltetia.toyrobot;

import android.hardware.SensorManager;

/**
 * Émetteur du robot. Il cadence le {@link MoteurIRobot} à la période d'une trame et pousse
 * chaque période sur une {@link Sortie}.
 */
public final class Emetteur {

    /** Réception des informations d'émission, appelée depuis le thread d'émission. */
    public interface Ecouteur {
        /** La sortie est ouverte et prête (libellé de la sortie). */
        void ouverte(String description);
        /** Une trame est partie sur la sortie. */
        void trameEmise(byte[] trame);
        /** L'émission a échoué, avec son motif. */
        void erreur(String message);
    }

    private final MoteurIRobot moteur = new MoteurIRobot();
    private final Object verrou = new Object();

    private volatile boolean enMarche;
    private volatile Ecouteur ecouteur;
    private volatile boolean polariteInversee;
    private Thread fil;

    /** Établit (ou retire) l'écouteur des informations d'émission. */
    public void setEcouteur(Ecouteur ecouteur) {
        this.ecouteur = ecouteur;
    }

    /** Inverse ou non la polarité du signal émis. */
    public void setPolariteInversee(boolean polariteInversee) {
        this.polariteInversee = polariteInversee;
    }

    // ---------------------------------------------------------------- transport pour l'UI

    public void choisirModele(int modele) { synchronized (verrou) { moteur.choisirModele(modele); } }

    public void setVitesseMax(int vitesseMax) { synchronized (verrou) { moteur.setVitesseMax(vitesseMax); } }

    public void commander(float reculAvance, float gaucheDroite, boolean actif) {
        synchronized (verrou) { moteur.commander(reculAvance, gaucheDroite, actif); }
    }

    /** Banc de réglage : valeurs brutes transmises au moteur, voir {@link MoteurIRobot#setBancBrut}. */
    public void setBancBrut(boolean actif, int v, int w, int sens45, int sens1_0, boolean b4) {
        synchronized (verrou) { moteur.setBancBrut(actif, v, w, sens45, sens1_0, b4); }
    }

    /** Banc de réglage, voir {@link MoteurIRobot#setBanc}. */
    public void setBanc(boolean actif, int v, int w, int sens) {
        synchronized (verrou) { moteur.setBanc(actif, v, w, sens); }
    }

    public void setTouche(int touche) { synchronized (verrou) { moteur.setTouche(touche); } }

    /** Inclinaison reçue d'un accéléromètre : en déduit la touche, l'applique au moteur et
     *  la renvoie. */
    public int inclinaisonIos(float ax, float ay) {
        int touche = MoteurIRobot.toucheInclinaison(
            (int) (-ay / SensorManager.GRAVITY_EARTH * 10f),
            (int) (ax / SensorManager.GRAVITY_EARTH * 10f));
        synchronized (verrou) { moteur.appliquerTouche(touche); }
        return touche;
    }

    public int getVitesseIos() { synchronized (verrou) { return moteur.getVitesseIos(); } }

    public void setVitesseIos(int cran) { synchronized (verrou) { moteur.setVitesseIos(cran); } }

    public void marcheArret(boolean marche) {
        synchronized (verrou) { if (marche) moteur.demarrer(); else moteur.arreter(); }
    }

    public void ajusterTrim(int delta) { synchronized (verrou) { moteur.ajusterTrim(delta); } }

    public void setTrim(int trim) { synchronized (verrou) { moteur.setTrim(trim); } }

    /** {@code { trim courant, centre, max, pas }}. */
    public int[] getTrim() {
        synchronized (verrou) {
            return new int[] { moteur.getTrim(), moteur.getTrimCentre(),
                moteur.getTrimMax(), moteur.getPasTrim() };
        }
    }

    // ---------------------------------------------------------------- cycle de vie

    public boolean estEnMarche() { return enMarche; }

    /** Lance la boucle d'émission sur un fil prioritaire. */
    public synchronized void demarrer(final Sortie sortie) {
        if (enMarche) return;
        enMarche = true;
        fil = new Thread(() -> boucle(sortie), "emission-toy-robot");
        fil.setPriority(Thread.MAX_PRIORITY);
        fil.start();
    }

    public synchronized void arreter() {
        if (fil != null) {
            // demande l'arrêt au moteur puis attend la fin du fil
            synchronized (verrou) { moteur.arreter(); }
            enMarche = false;
            try {
                fil.join(1500);
                if (fil.isAlive()) {
                    fil.interrupt();
                    fil.join(1000);
                }
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            fil = null;
        }
        enMarche = false;
    }

    /** Boucle d'émission : les trames sont clonées sous le verrou, puis poussées sur la sortie
     *  hors verrou. */
    private void boucle(Sortie sortie) {
        try {
            sortie.ouvrir();
            Ecouteur ecouteur = this.ecouteur;
            if (ecouteur != null) ecouteur.ouverte(sortie.description());
            while (true) {
                final byte[] trame;
                final SignalAudio.Format format;
                synchronized (verrou) {
                    // après l'arrêt, continue tant que le moteur termine sa séquence d'arrêt
                    if (!enMarche && !moteur.arretEnCours()) break;
                    byte[] brut = moteur.tick();
                    trame = (brut == null) ? null : brut.clone();
                    format = moteur.getFormat();
                }
                sortie.emettre(trame, polariteInversee, format);
                Ecouteur courant = this.ecouteur;
                if (courant != null && trame != null) courant.trameEmise(trame);
            }
        } catch (InterruptedException arretDemande) {
            // arrêt demandé : sortie fermée ci-dessous
        } catch (Exception e) {
            Ecouteur ecouteur = this.ecouteur;
            if (enMarche && ecouteur != null) {
                String motif = e.getMessage();
                ecouteur.erreur(motif != null ? motif : e.getClass().getSimpleName());
            }
        } finally {
            sortie.fermer();
            enMarche = false;
        }
    }
}
