package it.pelsaria.ariapp;

public class Utilities {
    // la proprieta' di sistema APP_URL punta l'app a un altro server
    static final String APP_URL = System.getProperty("APP_URL", "https://service.example/app.php?os=1");
    static final String PREFS = "prefs";

    /**
     * 604800 seconds, compared with time(), which is also in seconds.
     */
    static final int OFFLINE_CONTENUTI_MAX_LIFETIME = 60*60*24*7; // 1 settimana (in secondi)
    static final boolean OFFLINE_EVENTI = false;
    static final boolean OFFLINE_ELENCHI_DINAMICI = false;
    /**
     * 3600 seconds.
     */
    static final int OFFLINE_LISTE_MAX_LIFETIME = 60*60*1; // 1 ora (in secondi)

    /**
     * 200 ms between checks.
     */
    static final int SERVICE_INTERVALLO_MS = 200; // ciclo tra un controllo e l'altro degli aggiornamenti
    static final int SPLASH_TIME_OUT = 3000; // millisecondi

    // seleziona (elenco di categorie in AND)*(elenco di categorie OR) OPPURE (elenco di categorie OR)
    static final String[] prefetchListaEventi = new String[0];
    /**
     * Empty arrays make the list prefetch add no rows.
     */
    static final String[] prefetchListaElenchiDinamici = new String[0];

    /**
     * Seconds since the epoch, the unit of time_aggiornamento and of the lifetimes.
     */
    static long time() {
        return System.currentTimeMillis() / 1000L;
    }
}
