package fr.peltetia.toyrobot;

/**
 * La voie par laquelle les trames quittent l'appareil.
 */
interface Sortie {

    /**
     * Must succeed before emettre. A null trame in emettre still keeps the period's timing.
     */
    void ouvrir() throws Exception;

    /** Émet une trame, sur une période du format donné. */
    void emettre(byte[] trame, boolean inverser, SignalAudio.Format f) throws Exception;

    void fermer();

    /** Nom lisible de la voie, pour l'interface. */
    String description();
}
