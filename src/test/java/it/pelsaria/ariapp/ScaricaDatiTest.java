package it.pelsaria.ariapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;

import com.android.volley.NetworkDispatcher;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.net.Socket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.function.BooleanSupplier;

/**
 * ScaricaDati contro lo stand-in del server (stubs/server/AppServer.java) sulla porta di APP_URL, che il pom
 * imposta prima che Utilities sia caricata. Le risposte di Volley arrivano sul main looper solo quando il test
 * lo fa girare: cosi' il timer, che si ferma al primo controllo se non c'e' nulla da scaricare, resta
 * deterministico.
 */
@RunWith(RobolectricTestRunner.class)
public class ScaricaDatiTest {

    private static Process server;

    @BeforeClass
    public static void avviaServer() throws Exception {
        Path dati = Files.createTempFile("dati", ".tsv");
        Files.write(dati, Arrays.asList(
                "evento\t1\ta,b\tSagra del paese",
                "evento\t2\tb\tConcerto in piazza",
                "elemento\t3\ta\tFarmacia di turno"), StandardCharsets.UTF_8);
        int porta = new URL(System.getProperty("APP_URL")).getPort();
        server = new ProcessBuilder(Paths.get(System.getProperty("java.home"), "bin", "java").toString(),
                "stubs/server/AppServer.java", String.valueOf(porta), dati.toString())
                .redirectErrorStream(true).redirectOutput(new File("target/app-server.log")).start();
        aspetta(() -> {
            try (Socket prova = new Socket("127.0.0.1", porta)) {
                return true;
            } catch (IOException e) {
                return false;
            }
        });
    }

    @AfterClass
    public static void fermaServer() {
        server.destroy();
    }

    private static void aspetta(BooleanSupplier condizione) throws InterruptedException {
        for (int i = 0; !condizione.getAsBoolean(); i++) {
            assertTrue("tempo scaduto", i < 1500);
            Thread.sleep(20);
        }
    }

    /** Consegna le risposte arrivate, poi conta con la connessione del servizio. */
    private static long conta(ScaricaDati servizio, String sql) {
        shadowOf(Looper.getMainLooper()).idle();
        return DatabaseUtils.longForQuery(servizio.db, sql, null);
    }

    /** Aspetta che il timer del servizio si sia fermato da solo. */
    private static void aspettaFineTimer(ScaricaDati servizio) throws Exception {
        Field timer = ScaricaDati.class.getDeclaredField("timerScaricoDati");
        timer.setAccessible(true);
        aspetta(() -> {
            try {
                return timer.get(servizio) == null;
            } catch (IllegalAccessException e) {
                throw new AssertionError(e);
            }
        });
    }

    /** Crea il servizio come Android: onCreate, poi il main looper gira solo quando il test lo fa girare. */
    private static ScaricaDati avvia(Intent intent) {
        ScaricaDati servizio = Robolectric.buildService(ScaricaDati.class, intent).get();
        servizio.onCreate();
        return servizio;
    }

    /** Thread di rete di Volley vivi: una coda ne avvia 4. */
    private static long threadDiRete() {
        return Thread.getAllStackTraces().keySet().stream().filter(t -> t instanceof NetworkDispatcher).count();
    }

    private static String testo(ScaricaDati servizio, String tabella, String id) {
        return DatabaseUtils.stringForQuery(servizio.db, "SELECT txt FROM " + tabella + " WHERE id = ?", new String[] {id});
    }

    @Test
    public void contenutiOffline() throws Exception {
        Home home = HomeTest.apriHome();
        Intent avvio = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        long threadPrima = threadDiRete();

        // primo avvio: il timer trova le tabelle vuote e si ferma, poi arrivano gli id
        ScaricaDati primo = avvia(avvio);
        aspettaFineTimer(primo);
        aspetta(() -> conta(primo, "SELECT (SELECT count(*) FROM Eventi) * 10 + (SELECT count(*) FROM ElenchiDinamici)") == 21);
        primo.onDestroy();
        aspetta(() -> threadDiRete() == threadPrima);

        // quando Android ricrea il servizio, scarica ogni elemento; il secondo resta avviato, come sul telefono
        ScaricaDati secondo = avvia(avvio);
        aspetta(() -> conta(secondo, "SELECT (SELECT count(*) FROM Eventi WHERE txt = '') + (SELECT count(*) FROM ElenchiDinamici WHERE txt = '')") == 0);
        aspettaFineTimer(secondo);
        assertEquals(threadPrima + 4, threadDiRete());
        assertTrue(testo(secondo, "Eventi", "1").contains("Sagra del paese"));
        assertTrue(testo(secondo, "Eventi", "2").contains("Concerto in piazza"));
        assertTrue(testo(secondo, "ElenchiDinamici", "3").contains("Farmacia di turno"));

        HomeTest.chiamaPonte(home, "salvaElementoOffline", "Eventi", "1");
        assertEquals(testo(secondo, "Eventi", "1"), home.getSharedPreferences(Utilities.PREFS, Context.MODE_PRIVATE).getString("elementoOffline", ""));
    }

    private static void riga(SQLiteDatabase db, String tabella, String id, long time, String txt) {
        ContentValues valori = new ContentValues();
        valori.put("id", id);
        valori.put("time_aggiornamento", time);
        valori.put("txt", txt);
        db.insert(tabella, null, valori);
    }

    @Test
    public void righeScaduteRisposteSenzaMarcatoreENuovoElencoId() throws Exception {
        long adesso = Utilities.time();
        SQLiteDatabase db = new DBHelper(RuntimeEnvironment.getApplication()).getWritableDatabase();
        riga(db, "Eventi", "1", adesso - 7200, "vecchio");      // contenuto di 2 ore: fresco
        riga(db, "Eventi", "5", adesso, "tolto");               // non piu' sul server
        riga(db, "ElenchiDinamici", "8", adesso, "tolto");      // non piu' sul server
        riga(db, "ListaEventi", "*a*1", adesso - 7200, "");     // lista di 2 ore: da riscaricare
        riga(db, "ListaEventi", "*a*9", adesso - 7300, "");     // pagina che il server non ha
        db.close();

        ScaricaDati servizio = avvia(null);
        aspettaFineTimer(servizio);
        aspetta(() -> conta(servizio, "SELECT count(*) FROM Eventi WHERE id = 5") == 0
                && conta(servizio, "SELECT count(*) FROM ElenchiDinamici WHERE id = 8") == 0
                && conta(servizio, "SELECT count(*) FROM ListaEventi WHERE txt != '' OR time_aggiornamento = 0") == 2);

        assertEquals("vecchio", testo(servizio, "Eventi", "1"));
        String pagina = testo(servizio, "ListaEventi", "*a*1");
        assertTrue(pagina.contains("Sagra del paese"));
        assertFalse(pagina.contains("Concerto in piazza"));
        assertEquals(0, DatabaseUtils.longForQuery(servizio.db, "SELECT time_aggiornamento FROM ListaEventi WHERE id = '*a*9'", null));
        assertEquals("", testo(servizio, "ListaEventi", "*a*9"));
        servizio.onDestroy();
    }
}
