package it.dortalin.nasosantemp;

public final class R {
    private R() {
    }

    public static final class drawable {
        public static int icon = 0x7f07005d;

        public static int icona_notifica = 0x7f07005e;

        public static int logo_dortalin = 0x7f07005f;

        private drawable() {
        }
    }

    public static final class xml {
        public static int percorsi_provider = 0x7f0f0000;

        private xml() {
        }
    }

    public static final class style {
        public static int Theme_DortaLinTemp = 0x7f0d010a;

        private style() {
        }
    }

    public static final class string {
        public static int imp_anteprima = 0x7f0c0023;

        public static int imp_colore_bordo = 0x7f0c0024;

        public static int imp_colore_giallo = 0x7f0c0025;

        public static int imp_colore_rosso = 0x7f0c0026;

        public static int imp_colore_verde = 0x7f0c0027;

        public static int imp_credito = 0x7f0c0028;

        public static int imp_dimensione_testo = 0x7f0c0029;

        public static int imp_gruppo_permessi = 0x7f0c002a;

        public static int imp_gruppo_soglie = 0x7f0c002b;

        public static int imp_gruppo_testo_colori = 0x7f0c002c;

        public static int imp_indicatore_altre = 0x7f0c002d;

        public static int imp_opacita_sfondo = 0x7f0c002e;

        public static int imp_perm_avvio = 0x7f0c002f;

        public static int imp_perm_avvio_nota_confermato = 0x7f0c0030;

        public static int imp_perm_avvio_nota_da_confermare = 0x7f0c0031;

        public static int imp_perm_avvio_nota_fissa = 0x7f0c0032;

        public static int imp_perm_batteria = 0x7f0c0033;

        public static int imp_perm_batteria_nota = 0x7f0c0034;

        public static int imp_perm_notifiche = 0x7f0c0035;

        public static int imp_perm_notifiche_nota = 0x7f0c0036;

        public static int imp_perm_overlay = 0x7f0c0037;

        public static int imp_perm_overlay_nota = 0x7f0c0038;

        public static int imp_ripristina = 0x7f0c0039;

        public static int imp_ripristinato = 0x7f0c003a;

        public static int imp_salva = 0x7f0c003b;

        public static int imp_salvato = 0x7f0c003c;

        public static int imp_soglia_corretta = 0x7f0c003d;

        public static int imp_soglia_giallo_batteria = 0x7f0c003e;

        public static int imp_soglia_giallo_cpu = 0x7f0c003f;

        public static int imp_soglia_rosso_batteria = 0x7f0c0040;

        public static int imp_soglia_rosso_cpu = 0x7f0c0041;

        public static int impostazioni_titolo = 0x7f0c0042;

        public static int log_annulla = 0x7f0c0043;

        public static int log_cartella_non_valida = 0x7f0c0044;

        public static int log_condividi = 0x7f0c0045;

        public static int log_continua = 0x7f0c0046;

        public static int log_ferma = 0x7f0c0047;

        public static int log_finestra_messaggio = 0x7f0c0048;

        public static int log_finestra_titolo = 0x7f0c0049;

        public static int log_nessun_evento = 0x7f0c004a;

        public static int log_salva_cartella = 0x7f0c004b;

        public static int log_suggerimento_continua = 0x7f0c004c;

        public static int log_suggerimento_ferma = 0x7f0c004d;

        public static int nome_app = 0x7f0c004e;

        public static int notifica_impostazioni = 0x7f0c004f;

        public static int notifica_sospendi_riattiva = 0x7f0c0050;

        public static int notifica_sospendi_sospendi = 0x7f0c0051;

        public static int notifica_test_attiva = 0x7f0c0052;

        public static int notifica_test_disattiva = 0x7f0c0053;

        public static int notifica_testo = 0x7f0c0054;

        public static int notifica_titolo = 0x7f0c0055;

        public static int perm_avvio_conferma_messaggio = 0x7f0c0056;

        public static int perm_avvio_conferma_titolo = 0x7f0c0057;

        public static int perm_avvio_desc = 0x7f0c0058;

        public static int perm_avvio_titolo = 0x7f0c0059;

        public static int perm_batteria_desc = 0x7f0c005a;

        public static int perm_batteria_titolo = 0x7f0c005b;

        public static int perm_continua = 0x7f0c005c;

        public static int perm_notifiche_desc = 0x7f0c005d;

        public static int perm_notifiche_titolo = 0x7f0c005e;

        public static int perm_overlay_desc = 0x7f0c005f;

        public static int perm_overlay_errore_desc = 0x7f0c0060;

        public static int perm_overlay_errore_titolo = 0x7f0c0061;

        public static int perm_overlay_titolo = 0x7f0c0062;

        private string() {
        }
    }
}
