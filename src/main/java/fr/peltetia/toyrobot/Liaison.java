package fr.peltetia.toyrobot;

/**
 * Moyen de liaison proposé pour commander un jouet.
 */
public enum Liaison {

    DONGLE_ORIGINE(R.string.liaison_origine, R.string.liaison_origine_detail, true),
    BLUETOOTH(R.string.liaison_bt, R.string.liaison_bt_detail, true),
    IR_INTEGRE(R.string.liaison_ir, R.string.liaison_ir_detail, false),
    DONGLE_IR_USB(R.string.liaison_ir_usb, R.string.liaison_ir_usb_detail, false);

    /** Libellé (ressource chaîne). */
    public final int nom;
    /** Description (ressource chaîne). */
    public final int detail;
    /** {@code true} pour une liaison par signal audio. */
    public final boolean audio;

    Liaison(int nom, int detail, boolean audio) {
        this.nom = nom;
        this.detail = detail;
        this.audio = audio;
    }
}
