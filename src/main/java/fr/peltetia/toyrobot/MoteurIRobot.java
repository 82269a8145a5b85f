package fr.peltetia.toyrobot;

/**
 * Moteur de commande IR : à chaque {@link #tick()}, calcule la trame de 5 octets à moduler,
 * ou renvoie {@code null} quand rien n'émet.
 *
 * Les modèles 0 à 2 sont pilotés par gaz et direction ; les modèles I-OS (à partir de 3)
 * sont pilotés par touches directionnelles et une vitesse, et s'arrêtent par une courte
 * séquence de trames à vitesse nulle.
 */
public final class MoteurIRobot {

    // --- format de trame ---

    static final int CANAL_IOS = 128;
    /** Nombre de trames émises pendant l'arrêt I-OS. */
    static final int TRAMES_ARRET = 4;

    // --- modèles ---
    public static final int MODELE_DEUX_ROUES = 3;
    public static final int MODELE_IOS_NO301  = 4;
    public static final int MODELE_IOS_NO305  = 5;
    public static final int NB_MODELES        = 6;
    /** Nombre de crans de la valeur VITESSE. */
    public static final int NB_CRANS_VITESSE = 33;
    // --- vitesse et trim des modèles I-OS ---
    public static final int VITESSE_IOS_MIN = 9;
    public static final int VITESSE_IOS_MAX = 31;
    public static final int TRIM_IOS_CENTRE = 31;
    public static final int TRIM_IOS_MAX = 63;

    // --- sens de marche ---
    public static final int SENS_ARRET   = 0;
    public static final int SENS_AVANT   = 1;
    public static final int SENS_ARRIERE = 2;
    public static final int TOUCHE_DROITE     = 4;

    private static final int[][] VITESSES_MAX = {
        {47,47,47,47,47,47, 65,65,65,65,65,65, 83,83,83,83,83,83,
         101,101,101,101,101,101, 119,119,119,119,119,119, 127,127,127},
        {32,35,38,41,44,47,50,53,56,59,62,65,68,71,74,77,80,83,
         86,89,92,95,98,101,104,107,110,113,116,119,122,125,127},
        {32,35,38,41,44,47,50,53,56,59,62,65,68,71,74,77,80,83,
         86,89,92,95,98,101,104,107,110,113,116,119,122,125,127},
        {9,10,10,11,12,12,13,14,14,15,16,17,17,18,19,19,20,21,
         21,22,23,24,24,25,26,26,27,28,28,29,30,30,31},
        {9,10,10,11,12,12,13,14,14,15,16,17,17,18,19,19,20,21,
         21,22,23,24,24,25,26,26,27,28,28,29,30,30,31},
        {9,10,10,11,12,12,13,14,14,15,16,17,17,18,19,19,20,21,
         21,22,23,24,24,25,26,26,27,28,28,29,30,30,31},
    };

    // --- table de réglages par modèle (direction max, direction centre, trim max, trim centre) ---
    // steering-max, steering-center, trim-max, trim-center.
    private static final int[][] REGLAGES = new int[][] {
        {32, 16, 192, 96},
        {32, 16, 32,  16},
        {16, 8,  128, 64},
        {32, 16, 63,  31},
        {32, 16, 63,  31},
        {32, 16, 63,  31},
    };

    // --- modèle ---
    private int modele = 0;

    // --- steering ---
    private int directionMax = 32;
    private int directionCentre = 16;
    private int trimCentre = 96;       // center steering trim
    private int trimCentre0 = 96;
    private int trimCentre1 = 96;
    private int trimCentre2 = 96;

    // --- gaz (throttle) ---
    private int gazMax = 254;
    private int gazCentre = 127;
    private int gazCourant = 127;
    private int directionCourante = 16;

    // --- derived IR command (before checksum) ---
    private int commandeGauche = 0;
    private int commandeDroite = 0;

    private boolean sansAmplification = false;
    private boolean modeRapide = false;
    private boolean phaseLongue = true;
    private boolean actif = false;

    // --- gestion du rythme et des phases ---
    private int phaseTrame = 4;
    private int compteur = 0;
    private int periode = 9;
    private int periodeLongue = 9;

    // --- vitesse et touche ---
    private int vitesseAnimal = 0;             // vitesse courante
    private int touche = TOUCHE_AUCUNE;
    private int vitesseIos = VITESSE_IOS_MIN;    // vitesse en cours (IOS)
    private boolean marche;

    // --- dernière trame émise ---
    private final byte[] derniereTrame = new byte[5];

    // --- trame imposée par le banc ---
    private boolean banc;
    private int bancV;
    private int bancW;
    /** Sens imposé pour la trame banc (SENS_AVANT, SENS_ARRIERE ou SENS_ARRET). */
    private int bancSens = SENS_ARRET;
    /** Bits imposés dans l'octet de contrôle de la trame banc (masque 0xE3). */
    private int bancB5 = 0;
    /** Drapeau du bit 4 imposé pour la trame banc. */
    private boolean bancDrapeau = true;

    // --- arrêt des modèles I-OS ---
    private boolean arret;
    private int compteurArret;

    public MoteurIRobot() {
        // choisirModele leaves the lowest speed step, then the middle step 16 is taken. On model 1
        // that is 80, giving throttle over [0, 160] centred on 80.
        choisirModele(1);
        setVitesseMax(NB_CRANS_VITESSE / 2);
    }

    // --- modèles ---

    public void choisirModele(int numero) {
        if (numero < 0 || numero >= NB_MODELES) {
            throw new IllegalArgumentException("modèle " + numero);
        }
        modele = numero;
        int[] r = REGLAGES[numero];
        directionMax = r[0];
        directionCourante = directionCentre = r[1];
        trimCentre = r[3];
        // Selecting a model resets its stored trim and trimIos to the table centre, so an earlier
        // trim for that model is lost. Model 0 trim lives in periodeLongue and is kept.
        if (numero == 2) trimCentre2 = r[3];
        else if (numero == 1) trimCentre1 = r[3];
        else if (numero == 0) trimCentre0 = r[3];

        periode = 9;
        marche = false;
        arret = false;
        compteurArret = 0;
        touche = TOUCHE_AUCUNE;
        trimIos = TRIM_IOS_CENTRE;
        // This must follow the assignment of modele, since setVitesseMax indexes VITESSES_MAX by
        // model. It leaves the lowest step: 47 or 32 on throttle models, 9 on I-OS.
        setVitesseMax(0);
    }

    // --- I-OS ---

    /** Les modèles I-OS ont un format de trame différent. */
    public boolean estIos() {
        return modele >= MODELE_DEUX_ROUES;
    }

    /**
     * NO301 gives 0, NO305 gives 2, and every other model gives 1.
     */
    int indexIos() { return modele == MODELE_IOS_NO301 ? 0 : modele == MODELE_IOS_NO305 ? 2 : 1; }

    /** Sélectionne la forme de signal à émettre au lecteur audio. */
    public SignalAudio.Format getFormat() {
        return estIos() ? SignalAudio.Format.IROBOT : SignalAudio.Format.ANIMAL;
    }

    // --- touches ---

    /** Codes de touche. */
    public static final int TOUCHE_ARRIERE = 2;
    public static final int TOUCHE_GAUCHE  = 3;
    public static final int TOUCHE_AUCUNE  = 0;
    public static final int TOUCHE_AVANT   = 1;


    public void setTouche(int touche) {
        if (touche < TOUCHE_AUCUNE || touche > TOUCHE_DROITE) {
            throw new IllegalArgumentException("touche " + touche);
        }
        this.touche = touche;
        // Only the first key after a stop resets the speed; keys pressed while running keep it.
        if (touche != TOUCHE_AUCUNE && !marche) {
            marche = true;
            vitesseIos = VITESSE_IOS_MIN; // première touche : démarre lentement
        }
    }

    /** Démarre le moteur I-OS sans modifier la vitesse en cours. */
    public void demarrer() { marche = true; }


    /**
     * Convertit une inclinaison en touche : le frontal est borné à [-8,2], le latéral à [-5,5] ;
     * près du centre, aucune touche n'est commandée.
     */
    public static int toucheInclinaison(int yUp, int xRight) {
        // Both axes map to 0..10. yUp of 1 or more gives TOUCHE_AVANT and -7 or less gives
        // TOUCHE_ARRIERE, and these win over the lateral axis. Otherwise xRight of 4 or more gives
        // TOUCHE_GAUCHE and -4 or less gives TOUCHE_DROITE.
        int oe = 5 - Math.max(-5, Math.min(5, xRight));
        int dir = 2 - Math.max(-8, Math.min(2, yUp));
        if (dir <= 1) return TOUCHE_AVANT;
        if (dir >= 9) return TOUCHE_ARRIERE;
        if (oe <= 1) return TOUCHE_GAUCHE;
        if (oe >= 9) return TOUCHE_DROITE;
        return TOUCHE_AUCUNE;
    }

    /** Applique une touche sans changer la vitesse en cours ; aucune touche arrête le moteur. */
    public void appliquerTouche(int t) {
        if (t == TOUCHE_AUCUNE) { arreter(); return; }
        int v = vitesseIos;        // setTouche fixe VITESSE_IOS_MIN au premier appui : on l’évite
        setTouche(t);
        vitesseIos = v;
    }

    /** Coupe le moteur I-OS par une courte séquence de trames à vitesse nulle. */
    public void arreter() {
        // This has no effect on throttle models or when already stopped, so a repeated call does
        // not restart the stop sequence.
        if (estIos() && marche) {
            marche = false;
            arret = true;
            compteurArret = 0;
            touche = TOUCHE_AUCUNE;
        }
    }

    /** Vrai pendant la séquence d’arrêt I-OS. */
    public boolean arretEnCours() { return arret; }

    public boolean estEnMarche() { return marche; }

    public int getVitesseIos() { return vitesseIos; }

    public void setVitesseIos(int v) {
        vitesseIos = Math.max(VITESSE_IOS_MIN, Math.min(VITESSE_IOS_MAX, v));
    }

    // --- vitesse maximale ---

    /** Règle la vitesse maximale d'après le cran donné. */
    public void setVitesseMax(int vitesse) {
        if (vitesse < 0) vitesse = 0;
        if (vitesse >= NB_CRANS_VITESSE) vitesse = NB_CRANS_VITESSE - 1;
        int v = VITESSES_MAX[modele][vitesse];
        if (estIos()) {
            setVitesseIos(v);
        } else {
            if (v < 10) v = 0; // stop en dessous de 10
            vitesseAnimal = v;
            // Throttle runs over [0, 2v] with v as neutral: step 16 on model 1 gives v = 80 and
            // gazMax 160.
            gazMax = 2 * v;
            gazCentre = v;
            gazCourant = v;
        }
    }

    // --- trim ---
    private int trimIos = TRIM_IOS_CENTRE;

    /**
     * Model 0 trim is the long-phase period, 0..18, with neutral 9 matching the short phase.
     */
    public int getTrimMax() { return modele == 0 ? 18 : REGLAGES[modele][2]; }
    public int getTrimCentre() { return modele == 0 ? 9 : trimCentre; }

    /** Pas du trim selon le modèle. */
    public int getPasTrim() { return modele == 0 || estIos() ? 1 : (modele == 2 ? 4 : 2); }

    public int getTrim() {
        switch (modele) {
            case 0: return periodeLongue;
            case 1: return trimCentre1;
            case 2: return trimCentre2;
            default: return trimIos;
        }
    }

    public void setTrim(int t) {
        if (t < 0) t = 0;
        if (t > getTrimMax()) t = getTrimMax();
        switch (modele) {
            case 0: periodeLongue = t; break;
            case 1: trimCentre1 = t; break;
            case 2: trimCentre2 = t; break;
            default: trimIos = t; break;
        }
    }

    /** Ajuste le trim d'un pas du modèle, dans le sens du signe donné. */
    public void ajusterTrim(int signe) {
        setTrim(getTrim() + (signe < 0 ? -1 : 1) * getPasTrim());
    }

    public int getGazMax() { return gazMax; }
    public int getGazCentre() { return gazCentre; }

    public int getDirectionMax() { return directionMax; }
    public int getDirectionCentre() { return directionCentre; }

    // --- commande de gaz / direction ---

    public void setGazDirection(int gaz, int direction, boolean actif) {
        this.gazCourant = gaz;
        this.directionCourante = direction;
        this.actif = actif;
    }

    // --- commande par axes (-1..1) ---
    public void commander(float axeY, float axeX, boolean actif) {
        if (estIos()) {
            // I-OS : un axe latéral marqué choisit gauche ou droite, sinon le signe frontal avant ou arrière.
            int t = TOUCHE_AUCUNE;
            if (axeX != 0f || axeY != 0f) {
                // The lateral axis wins only beyond 0.5 in magnitude. Otherwise any axeY not above
                // zero, including 0, selects TOUCHE_ARRIERE.
                if (Math.abs(axeX) > 0.5f) {
                    t = axeX > 0f ? TOUCHE_DROITE : TOUCHE_GAUCHE;
                } else {
                    t = axeY > 0f ? TOUCHE_AVANT : TOUCHE_ARRIERE;
                }
            }
            appliquerTouche(t);
            return;
        }
        // The -1..1 axis maps around the centre: gazCentre 80 and axeY 0.5 give 120, clamped to
        // [0, gazMax].
        int g = Math.max(0, Math.min(gazMax, Math.round(gazCentre + axeY * gazCentre)));
        int d = Math.max(0, Math.min(directionMax, Math.round(directionCentre + axeX * directionCentre)));
        setGazDirection(g, d, actif);
    }

    // --- banc ---
    /** Impose la trame du banc : v et w remplacent les commandes gauche et droite. */
    public void setBanc(boolean actif, int v, int w, int sens) {
        this.banc = actif;
        this.bancV = Math.max(0, Math.min(255, v));
        this.bancW = Math.max(0, Math.min(255, w));
        this.bancSens = sens;
        this.bancSensBrut = -1;
        this.bancB5 = 0;
        this.bancDrapeau = true;
    }

    /** Bits de sens bruts imposés pour la trame banc, ou -1. */
    private int bancSensBrut = -1;

    /** Comme {@link #setBanc}, avec les bits de sens et de contrôle fournis bruts. */
    public void setBancBrut(boolean actif, int v, int w, int sens45, int sens1_0, boolean b4) {
        // setBanc resets the raw fields, so it must run before they are assigned here.
        setBanc(actif, v, w, SENS_ARRET);
        this.bancSensBrut = sens45 < 0 ? -1 : sens45 & 0xF0;
        // 0xE3 clears bits 2 to 4, which tick reserves for cu1 and the bit-4 flag.
        this.bancB5 = sens1_0 & 0xE3;
        this.bancDrapeau = b4;
    }

    // ----------------------------------------------------------------- génération de trames

    /**
     * Renvoie la trame courante prête à moduler, ou {@code null} lorsque rien ne doit émettre
     * (modèle I-OS à l'arrêt ou séquence d'arrêt terminée).
     */
    public byte[] tick() {
        // bit 4 : drapeau du banc, ou indicateur d'activité de la commande
        int b4 = banc ? (bancDrapeau ? 16 : 0) : (actif ? 16 : 0);
        int direction;
        if (!banc) {
            // I-OS : la touche donne les bits de sens, la vitesse et le trim les deux octets de commande.
            if (estIos()) {
                int vitesse = vitesseIos;
                if (arret) {
                    // The stop sequence emits exactly TRAMES_ARRET frames at speed zero. The next
                    // call clears arret and returns null, as do later calls while the engine is
                    // not running.
                    if (compteurArret >= TRAMES_ARRET) { arret = false; return null; }
                    compteurArret++;
                    vitesse = 0; // trames d'arrêt : vitesse nulle
                } else if (!marche) {
                    return null;
                }
                b4 = 16; // les modèles I-OS portent toujours le bit 4
                // Bit 7 is set on every I-OS left byte, so a stop frame carries 0x80 there.
                commandeGauche = CANAL_IOS | vitesse;
                commandeDroite = trimIos;
                // On NO305 the left and right sense bits are swapped.
                boolean permute = indexIos() == 2;
                direction = switch (touche) {
                    case TOUCHE_AVANT -> 0x80;
                    case TOUCHE_ARRIERE -> 0x40;
                    case TOUCHE_GAUCHE -> permute ? 0x20 : 0x10;
                    case TOUCHE_DROITE  -> permute ? 0x10 : 0x20;
                    default -> 0x00;
                };
            } else {
            int s = sens();
            // Sense comes from the raw throttle compared with its centre, before amplification.
            direction = s == SENS_AVANT ? 0x80 : (s == SENS_ARRIERE ? 0x40 : 0x00);
            calculerVitesses();
            }
        } else {
            // The raw bits replace bancSens only when setBancBrut was given a non-negative sens45.
            direction = bancSensBrut >= 0 ? bancSensBrut
                    : (bancSens == SENS_AVANT ? 0x80 : (bancSens == SENS_ARRIERE ? 0x40 : 0x00));
            commandeGauche = bancV; // roue gauche = v
            commandeDroite = bancW; // roue droite = w
        }

        byte vg = (byte) commandeGauche;
        byte vd = (byte) commandeDroite;
        byte cs;
        int gLo = vg & 0x0F, dLo = vd & 0x0F;
        // somme de contrôle : quartets hauts inversés et quartets bas des commandes, puis du sens
        cs = (byte) (((~vg & 0xF0) >> 4) + gLo + ((~vd & 0xF0) >> 4) + dLo);
        // The 4-bit sum is finished with the inverted high nibble of the sense byte, and only its
        // low nibble is kept; the sense bits fill the high nibble. Example: I-OS model 3 at speed
        // 9, trim 31, TOUCHE_AVANT gives vg 0x89, vd 0x1F and direction 0x80. The sum is 7 + 9 +
        // 14 + 15 = 45, then 45 + 7 = 52, low nibble 4, so cs = 0x84.
        cs = (byte) (direction | (cs + ((~direction & 0xF0) >> 4)) & 0xF);
        // cu1 is the low two bits of the byte sum of b4, both commands and cs. In the example 16 -
        // 119 + 31 - 124 = -196, so cu1 = 0.
        byte cu1 = (byte) (b4 + vg + vd + cs & 3);

        // l'octet de contrôle porte le bit 4, le sélecteur cu1 et les bits imposés du banc ;
        // cu1 choisit le calcul du dernier octet.
        byte ai = (byte) (b4 | (cu1 << 2) | (banc ? bancB5 : 0));
        byte a;
        // cu1 sits in bits 2-3 of ai and b4 in bit 4, which is why the bench bits are masked with
        // 0xE3. In the example ai = 0x10 and case 0 gives -196, stored as 0x3C.
        switch (cu1) {
            case 2 -> a = (byte) ((ai + vd) & (vg + cs));
            case 0 -> a = (byte) (ai + vg + vd + cs);
            case 1 -> a = (byte) ((ai + vg) & (vd + cs));
            case 3 -> a = (byte) ((ai | vg) & (vd | cs));
            default -> a = 0;
        }

        // imbrication des quartets des commandes, du contrôle et de la somme.
        derniereTrame[0] = (byte) (vg & 0x0F | ai & 0xF0);
        derniereTrame[1] = (byte) (vg & 0xF0 | ai & 0x0F);
        derniereTrame[2] = (byte) (vd & 0xF0 | cs & 0x0F);
        derniereTrame[3] = (byte) (vd & 0x0F | cs & 0xF0);
        derniereTrame[4] = a;

        // alternance des phases courte (période 9) et longue (période periodeLongue).
        if (compteur < periode * 2) {
            compteur++;
            return derniereTrame;
        }
        compteur = 0;
        if (phaseTrame == 4) {
            phaseTrame = -4;
            periode = periodeLongue;
            phaseLongue = true;
            return derniereTrame;
        }
        phaseTrame = 4;
        periode = 9;
        phaseLongue = false;
        return derniereTrame;
    }

    private int sens() {
        if (gazCourant > gazCentre) return SENS_AVANT;
        if (gazCourant < gazCentre) return SENS_ARRIERE;
        return SENS_ARRET;
    }

    /** Calcule les commandes gauche et droite des modèles non I-OS. */
    private void calculerVitesses() {
        int v = gazCourant;
        int dirCommande;
        int ampli2;

        if (sansAmplification) {
            dirCommande = directionCourante;
            ampli2 = 2;
        } else {
            // This doubles the deviation: with gazCentre 80 and gazMax 160, a throttle of 100
            // becomes 120. That gives diff = 40, and the commands start from diff × 2 = 80.
            v = amplifier(gazCourant, gazCentre, gazMax);
            dirCommande = amplifier(directionCourante, directionCentre, directionMax);
            // Amplified direction already carries twice the deviation, so ampli2 gives raw and
            // amplified direction the same weight.
            ampli2 = 1;
        }

        int diff = v > gazCentre ? v - gazCentre : gazCentre - v;

        switch (modele) {

            case 0:
            {
                this.trimCentre0 = this.trimCentre;
                if (diff <= 0) {
                    // à l'arrêt : rotation sur place selon la direction
                    if (dirCommande < directionCentre) {
                        // A pivot from standstill adds 8 per step of direction deviation, capped
                        // at 255. With centre 16 and amplified direction 4, the left gets 96 while
                        // the right stays at 18.
                        int g = (directionCentre - dirCommande) * 8;
                        commandeGauche = g <= 255 ? g : 255;
                        commandeDroite = 18;
                    } else if (directionCourante <= directionCentre) {
                        commandeDroite = 0;
                        commandeGauche = 0;
                    } else {
                        commandeGauche = 24;
                        int d = (dirCommande - directionCentre) * 8;
                        commandeDroite = d <= 255 ? d : 255;
                    }
                } else if (sansAmplification) {
                    if (dirCommande < directionCentre) {
                        commandeGauche = 255;
                        commandeDroite = 8;
                    } else if (dirCommande > directionCentre) {
                        commandeGauche = 32;
                        commandeDroite = 128 + (dirCommande - directionCentre) * 4;
                    } else if (phaseLongue) {
                        commandeGauche = 0;
                        commandeDroite = gazCentre / 2;
                    } else {
                        commandeGauche = gazCentre / 2;
                        commandeDroite = 128;
                    }
                    if (commandeGauche > 255) commandeGauche = 255; else if (commandeGauche < 24) commandeGauche = 24;
                    if (commandeDroite > 255) commandeDroite = 255; else if (commandeDroite < 18) commandeDroite = 18;
                } else {
                    // en marche : l'écart de direction s'ajoute au côté extérieur, en ligne droite
                    // les deux côtés alternent selon la phase.
                    if (dirCommande < directionCentre) {
                        // Steering adds 4 per step of deviation to the outer side: diff 40 with
                        // direction 4 against centre 16 gives 80 + 48 = 128.
                        commandeGauche = diff == 0 ? (directionCentre - dirCommande) * 8
                                : diff * 2 - (dirCommande - directionCentre) * 4;
                        commandeDroite = 18;
                    } else if (dirCommande > directionCentre) {
                        commandeDroite = diff == 0 ? 8 * (dirCommande - directionCentre)
                                : (dirCommande - directionCentre) * 4 + diff * 2;
                        commandeGauche = 24;
                    } else if (phaseLongue) {
                        // Straight ahead the sides are driven in turn: left during the long phase,
                        // right during the short one. Since model 0 trim sets the long-phase
                        // length, it balances the two.
                        commandeGauche = diff * 2;
                        commandeDroite = modeRapide ? 24 : 18;
                    } else {
                        commandeGauche = modeRapide ? 36 : 24;
                        commandeDroite = diff * 2;
                    }
                    // Floors of 24 on the left and 18 on the right hold even when the computed
                    // value is lower.
                    if (commandeGauche > 255) commandeGauche = 255; else if (commandeGauche < 24) commandeGauche = 24;
                    if (commandeDroite > 255) commandeDroite = 255; else if (commandeDroite < 18) commandeDroite = 18;
                }
                break;
            }
            case 1:
            {
                // Trim deviation from the model centre shifts power between the sides in opposite
                // directions.
                int g = diff * 2 + (directionCentre - dirCommande) * 2 + (trimCentre1 - trimCentre) * 2;
                int d = diff * 2 + (dirCommande - directionCentre) * 2 - (trimCentre1 - trimCentre) * 2;
                commandeGauche = g;
                commandeDroite = d;
                // At standstill d equals -g, so the wheel that turns gets 2 × |g| on either side.
                if (diff <= 0) {
                    // à l'arrêt : une seule roue tourne pour pivoter.
                    if (g >= 0) { commandeGauche = 0; commandeDroite = g - d; }
                    else { commandeDroite = 0; commandeGauche = d - g; }
                } else {
                    if (g > 255) commandeGauche = 255; else if (g < 0) commandeGauche = 0;
                    if (d > 255) commandeDroite = 255; else if (d < 0) commandeDroite = 0;
                }
                break;
            }
            case 2:
            {
                if (diff <= 0) {
                    if (dirCommande < directionCentre) {
                        commandeDroite = 64;
                        // Model 2 pivots at 12 per step, with floors of 128 on the left and 112 on
                        // the right.
                        int g = (directionCentre - dirCommande) * 12 + (trimCentre2 - trimCentre) * 2;
                        commandeGauche = g < 128 ? 128 : g;
                        if (commandeGauche > 255) commandeGauche = 255;
                    } else if (dirCommande > directionCentre) {
                        commandeGauche = 80;
                        int d = (dirCommande - directionCentre) * 12 - (trimCentre2 - trimCentre) * 2;
                        commandeDroite = d < 112 ? 112 : d;
                        if (commandeDroite > 255) commandeDroite = 255;
                    } else {
                        commandeGauche = 0;
                        commandeDroite = 0;
                    }
                } else if (sansAmplification) {
                    if (dirCommande < directionCentre) {
                        commandeDroite = 64;
                        int g = (directionCentre - dirCommande) * ampli2;
                        commandeGauche = g < 148 ? 148 : g;
                    } else if (dirCommande > directionCentre) {
                        commandeGauche = 80;
                        int d = (dirCommande - directionCentre) * ampli2;
                        commandeDroite = d < 112 ? 112 : d;
                    } else {
                        int vc = diff * 2;
                        commandeGauche = vc - (dirCommande - directionCentre) * ampli2;
                        commandeDroite = vc + (dirCommande - directionCentre) * ampli2;
                    }
                    if (commandeGauche > 255) commandeGauche = 255; else if (commandeGauche < 0) commandeGauche = 0;
                    if (commandeDroite > 255) commandeDroite = 255; else if (commandeDroite < 0) commandeDroite = 0;
                } else {
                    // direction et trim répartis à parts opposées entre gauche et droite, plancher 64.
                    int vc = diff * 2;
                    // Both sides are floored at 64. With diff 40, direction on centre and trim at
                    // centre, both get 80.
                    int g = vc - (dirCommande - directionCentre) * ampli2 + (trimCentre2 - trimCentre) * 2;
                    int d = vc + (dirCommande - directionCentre) * ampli2 - (trimCentre2 - trimCentre) * 2;
                    commandeGauche = g;
                    commandeDroite = d;
                    if (g > 255) commandeGauche = 255; else if (g < 64) commandeGauche = 64;
                    if (d > 255) commandeDroite = 255; else if (d < 64) commandeDroite = 64;
                }
                break;
            }
        }
    }

    /** Double l'écart au centre, borné à [0, max]. */
    private static int amplifier(int valeur, int centre, int max) {
        int r;
        if (valeur > centre) {
            // With centre 16 and max 32, 20 gives 24 and 10 gives 4, while 5 would give -6 and is
            // clamped to 0.
            r = centre + (valeur - centre) * 2;
            if (r > max) r = max;
        } else if (valeur < centre) {
            r = centre - (centre - valeur) * 2;
            if (r < 0) r = 0;
        } else {
            r = centre;
        }
        return r;
    }
}
