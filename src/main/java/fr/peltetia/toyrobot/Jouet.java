package fr.peltetia.toyrobot;

import java.util.Locale;

/**
 * Jouets des gammes i-Robot et a-Animal, avec leur nom, leur illustration et leur réglage
 * par défaut.
 */
public enum Jouet {

    NO301("No.301", "i-Robot", R.drawable.jouet_no301, 4, true),
    NO303("No.303 – Two wheels", "i-Robot", R.drawable.jouet_no303, 3, true),
    NO305("No.305 – Fluorescent Beetle", "i-Robot", R.drawable.jouet_no305, 5, true),
    SNAKE("Snake", "a-Animal", R.drawable.jouet_snake, 0, true),
    PIRANHA("Electro Piranha", "a-Animal", R.drawable.jouet_piranha, 1, true),
    BLACK_WIDOW("Black Widow", "a-Animal", R.drawable.jouet_black_widow, 2, true);

    /** Nom à l'écran. */
    public final String nom;
    /** Gamme du jouet. */
    public final String gamme;
    /** Illustration (ressource drawable dédiée au jouet). */
    public final int image;
    /** Réglage par défaut. */
    public final int reglageParDefaut;
    /** {@code true} si le réglage du jouet est connu. */
    public final boolean reglageConnu;

    Jouet(String nom, String gamme, int image, int reglageParDefaut, boolean reglageConnu) {
        this.nom = nom;
        this.gamme = gamme;
        this.image = image;
        this.reglageParDefaut = reglageParDefaut;
        this.reglageConnu = reglageConnu;
    }

    /** Nom de fichier associé, en minuscules. */
    public String nomFichier() {
        return name().toLowerCase(Locale.ROOT);
    }
}
