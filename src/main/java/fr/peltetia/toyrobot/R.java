package fr.peltetia.toyrobot;

public final class R {
    private R() {
    }

    public static final class drawable {
        public static int cartouche = 0x7f020000;
        public static int jouet_black_widow = 0x7f020001;
        public static int jouet_no301 = 0x7f020002;
        public static int jouet_no303 = 0x7f020003;
        public static int jouet_no305 = 0x7f020004;
        public static int jouet_piranha = 0x7f020005;
        public static int jouet_snake = 0x7f020006;

        private drawable() {
        }
    }

    public static final class mipmap {
        public static int ic_launcher = 0x7f050000;
        public static int ic_launcher_premier_plan = 0x7f050001;

        private mipmap() {
        }
    }

    public static final class layout {
        public static int activity_main = 0x7f040000;

        private layout() {
        }
    }

    public static final class id {
        public static int libelleVitesse = 0x7f030011;
        public static int vitesse = 0x7f030027;
        public static int libelleBancV = 0x7f03000e;
        public static int bancV = 0x7f030005;
        public static int libelleBancW = 0x7f03000f;
        public static int bancW = 0x7f030006;
        public static int bancSens = 0x7f030004;
        public static int bancArriere = 0x7f030002;
        public static int bancArret = 0x7f030001;
        public static int bancAvant = 0x7f030003;
        public static int cartoucheBanc = 0x7f030008;
        public static int retour = 0x7f03001b;
        public static int bancActif = 0x7f030000;
        public static int son = 0x7f03001d;
        public static int sortieSon = 0x7f030022;
        public static int sonTout = 0x7f030021;
        public static int sonMusique = 0x7f030020;
        public static int sonAnnonces = 0x7f03001e;
        public static int sonAucun = 0x7f03001f;
        public static int inverserPolarite = 0x7f03000d;
        public static int inverserAvant = 0x7f03000b;
        public static int inverserDroite = 0x7f03000c;
        public static int rotationAuto = 0x7f03001c;
        public static int orientationPaysage = 0x7f030015;
        public static int orientationPortrait = 0x7f030017;
        public static int orientationPaysageInverse = 0x7f030016;
        public static int orientationPortraitInverse = 0x7f030018;
        public static int exporter = 0x7f03000a;
        public static int ouvrirBanc = 0x7f030019;
        public static int trimGauche = 0x7f030026;
        public static int trimDroite = 0x7f030025;
        public static int libelleTrim = 0x7f030010;
        public static int barreTrim = 0x7f030007;
        public static int etat = 0x7f030009;
        public static int mouvement = 0x7f030013;
        public static int orientation = 0x7f030014;
        public static int manette = 0x7f030012;
        public static int trame = 0x7f030024;
        public static int panneauReglages = 0x7f03001a;
        public static int titreReglages = 0x7f030023;

        private id() {
        }
    }

    public static final class string {
        public static int app_name = 0x7f070002;
        public static int etat_demarrage = 0x7f070013;
        public static int liaison_titre = 0x7f07002f;
        public static int pilotage_titre = 0x7f070036;
        public static int vitesse = 0x7f070053;
        public static int sens_gauche = 0x7f07003f;
        public static int sens_droite = 0x7f07003e;
        public static int sens_avant = 0x7f07003d;
        public static int sens_arriere = 0x7f07003c;
        public static int trim = 0x7f070051;
        public static int fleche_gauche = 0x7f070020;
        public static int fleche_droite = 0x7f07001f;
        public static int son_titre = 0x7f070043;
        public static int choix_titre = 0x7f07000e;
        public static int son_annonces = 0x7f070040;
        public static int son_musique = 0x7f070042;
        public static int son_tout = 0x7f070044;
        public static int son_aucun = 0x7f070041;
        public static int choix_sortie_musique = 0x7f07000d;
        public static int sortie_defaut = 0x7f070046;
        public static int reglages_ouverts = 0x7f070039;
        public static int reglages_fermes = 0x7f070038;
        public static int reglages_bt = 0x7f070037;
        public static int etat_bt_absent = 0x7f070011;
        public static int etat_connecte = 0x7f070012;
        public static int etat_erreur = 0x7f070015;
        public static int etat_emission = 0x7f070014;
        public static int etat_jack_absent = 0x7f070018;
        public static int etat_usb_tiqiaa = 0x7f07001b;
        public static int etat_usb_inconnu = 0x7f07001a;
        public static int etat_usb_absent = 0x7f070019;
        public static int etat_ir_present = 0x7f070017;
        public static int etat_ir_absent = 0x7f070016;
        public static int gamme_aanimal = 0x7f070021;
        public static int gamme_irobot = 0x7f070022;
        public static int liaison_origine = 0x7f07002d;
        public static int liaison_origine_detail = 0x7f07002e;
        public static int liaison_bt = 0x7f070027;
        public static int liaison_bt_detail = 0x7f070028;
        public static int liaison_ir_usb = 0x7f07002b;
        public static int liaison_ir_usb_detail = 0x7f07002c;
        public static int liaison_ir = 0x7f070029;
        public static int liaison_ir_detail = 0x7f07002a;
        public static int affichage_titre = 0x7f070000;
        public static int orientation_portrait = 0x7f070033;
        public static int orientation_portrait_inverse = 0x7f070034;
        public static int orientation_paysage = 0x7f070031;
        public static int orientation_paysage_inverse = 0x7f070032;
        public static int rotation_auto = 0x7f07003b;
        public static int inversions_titre = 0x7f070026;
        public static int inverser_polarite = 0x7f070025;
        public static int inverser_avant = 0x7f070023;
        public static int inverser_droite = 0x7f070024;
        public static int audio_refusee = 0x7f070003;
        public static int trame = 0x7f070050;
        public static int exporter_wav = 0x7f07001e;
        public static int sortie_son = 0x7f07004a;
        public static int retour = 0x7f07003a;
        public static int mouvement_detail = 0x7f070030;
        public static int pas_de_capteur = 0x7f070035;
        public static int vitesse_ios = 0x7f070054;
        public static int annuler = 0x7f070001;
        public static int erreur_pas_ir = 0x7f070010;
        public static int export_fait = 0x7f07001d;
        public static int export_erreur = 0x7f07001c;
        public static int sortie_ir = 0x7f070048;
        public static int usb_refuse = 0x7f070052;
        public static int tiqiaa_pas_de_reponse = 0x7f07004d;
        public static int tiqiaa_points_acces = 0x7f07004e;
        public static int tiqiaa_refus_emission = 0x7f07004f;
        public static int sortie_tiqiaa = 0x7f07004b;
        public static int sortie_haut_parleur = 0x7f070047;
        public static int sortie_jack = 0x7f070049;
        public static int sortie_usb = 0x7f07004c;
        public static int sortie_bt = 0x7f070045;
        public static int banc_titre = 0x7f07000a;
        public static int banc_active = 0x7f070004;
        public static int banc_v = 0x7f07000b;
        public static int banc_w = 0x7f07000c;
        public static int banc_avant = 0x7f070007;
        public static int banc_arriere = 0x7f070006;
        public static int banc_arret = 0x7f070005;
        public static int banc_ouvrir = 0x7f070009;
        public static int banc_envoyer = 0x7f070008;
        public static int continuer = 0x7f07000f;

        private string() {
        }
    }

    public static final class color {
        public static int fond = 0x7f090000;
        public static int icone_fond = 0x7f090001;

        private color() {
        }
    }

    public static final class raw {
        public static int back = 0x7f060000;
        public static int canon = 0x7f060001;
        public static int front = 0x7f060002;
        public static int left = 0x7f060003;
        public static int right = 0x7f060004;

        private raw() {
        }
    }

    public static final class style {
        public static int Theme_ToyRobot = 0x7f080005;
        public static int Cartouche = 0x7f080002;
        public static int Etiquette = 0x7f080003;
        public static int BoutonSansCapitales = 0x7f080001;
        public static int BoutonBasculeSansCapitales = 0x7f080000;
        public static int Texte = 0x7f080004;

        private style() {
        }
    }
}
