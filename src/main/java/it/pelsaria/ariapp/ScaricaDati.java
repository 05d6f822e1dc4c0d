/*
 * Keeps four local SQLite tables of downloaded server content up to date while the service runs.
 * onCreate opens the database and a Volley queue, then asks the server which content ids and list
 * pages should exist, inserting them with time_aggiornamento 0 so they count as stale. A Timer
 * then counts stale rows per table and calls popolaTabella for each table that has any, which
 * downloads one row per call. The time_aggiornamento column is the shared state between the timer
 * and the response callbacks: 0 means never downloaded or due for retry, while a current timestamp
 * means in flight or fresh. The timer cancels itself once all four tables are fresh, and onDestroy
 * stops the timer, the queue and the database.
 */
package it.pelsaria.ariapp;

import android.app.Service;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.IBinder;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;

import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

public class ScaricaDati extends Service {
    /**
     * Writable handle opened in onCreate and closed in onDestroy; used both by the timer task and
     * by the Volley response callbacks.
     */
    SQLiteDatabase db;
    /**
     * Set to null once the task cancels it or onDestroy stops it, which is why onDestroy checks
     * for null first.
     */
    private Timer timerScaricoDati;
    // una sola coda di Volley per il servizio, fermata in onDestroy
    private RequestQueue queue;

    /**
     * For the two list tables, inserts the row for page 1 of each prefetch entry at once, then
     * asks the server for the page count and adds the rows for pages 2 to n when the reply
     * arrives; any other table name returns without doing anything.
     */
    private void inizializzaTabellaLista(final String nomeTabella, final SQLiteDatabase db) {
        // verifico quali elementi iniziali della lista devono essere prefetchati
        String[] prefetchArray;
        if (nomeTabella.equals("ListaEventi")) prefetchArray = Utilities.prefetchListaEventi;
        else if (nomeTabella.equals("ListaElenchiDinamici")) prefetchArray = Utilities.prefetchListaElenchiDinamici;
        else return;

        final String lang = Locale.getDefault().getLanguage();
        for (final String elemento : prefetchArray) {
            String url = Utilities.APP_URL+"&ulang="+lang+"&scarica_num_pagine=1";
            if (nomeTabella.equals("ListaEventi")) {
                url = url+"&op=mostra_lista_eventi";
                // Entries have the form "AND*OR"; the star is escaped because split takes a regex.
                // For example "*7" gives ["", "7"], so only &elencoCategorie=7 is added.
                String[] tmpArr = elemento.split("\\*");
                url = url+(tmpArr[0].equals("") ? "" : "&elencoCategorieAND=" + tmpArr[0]);
                url = url+(tmpArr[1].equals("") ? "" : "&elencoCategorie=" + tmpArr[1]);
            } else if (nomeTabella.equals("ListaElenchiDinamici")) {
                url = url+"&op=mostra_lista_elenchi_dinamici";
                String[] tmpArr = elemento.split("\\*");
                url = url+(tmpArr[0].equals("") ? "" : "&elencoCategorie=" + tmpArr[0]);
            }

            // prefetch
            db.execSQL("INSERT OR IGNORE INTO "+nomeTabella+" (id, time_aggiornamento) VALUES (?, 0);", new Object[]{elemento+"*1"});

            StringRequest stringRequest = new StringRequest(Request.Method.GET, url,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        response = response.trim();
                        // Replies without the marker are ignored, so only the page 1 row remains
                        // for that entry.
                        if (response.equals("") || !response.startsWith("<!-- OK -->")) return;
                        response = response.replace("<!-- OK -->", "");

                        // 2 o più pagine
                        short numPagine = Short.parseShort(response);
                        // Starts at 2 because page 1 was inserted before the request. For example,
                        // a count of 3 adds elemento*2 and elemento*3, while 0 or 1 adds nothing;
                        // INSERT OR IGNORE keeps existing rows and their timestamps.
                        for (short i=2; i<=numPagine; i++) {
                            db.execSQL("INSERT OR IGNORE INTO "+nomeTabella+" (id, time_aggiornamento) VALUES (?, 0);", new Object[]{elemento+"*"+i});
                        }
                    }}, new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                        }});
            queue.add(stringRequest);
        }
    }

    /**
     * Binds numeric ids as Long and anything else as the trimmed String, so " 12" becomes 12L and
     * "abc" stays "abc".
     */
    private static Object valoreId(String elemento) {
        String valore = elemento.trim();
        try {
            return Long.parseLong(valore);
        } catch (NumberFormatException e) {
            return valore;
        }
    }

    private void logNumeroElementiTabella(String nomeTabella, SQLiteDatabase db) {
        Cursor c = db.rawQuery("SELECT id FROM "+nomeTabella, null);
        c.close();
    }

    /**
     * Reconciles a content table with the comma-separated id list from the server: it deletes rows
     * whose id is missing from the list and adds new ids with timestamp 0, so the next timer tick
     * downloads them; kept rows retain their text and timestamp.
     */
    private void inizializzaTabella(final String nomeTabella, final SQLiteDatabase db) {
        final String lang = Locale.getDefault().getLanguage();
        String url = Utilities.APP_URL+"&ulang="+lang+"&scarica_lista_id=1";
        if (nomeTabella.equals("Eventi")) url+="&op=mostra_lista_eventi";
        else if (nomeTabella.equals("ElenchiDinamici")) url+="&op=mostra_lista_elenchi_dinamici";

        StringRequest stringRequest = new StringRequest(Request.Method.GET, url,
            new Response.Listener<String>() {
                @Override
                public void onResponse(String response) {
                    response = response.trim();
                    if (response.equals("") || !response.startsWith("<!-- OK -->")) return;
                    String listaElementi = response.replace("<!-- OK -->", "");
                    // The marker followed by nothing means the server lists no ids, so the whole
                    // table is emptied.
                    if (listaElementi.equals("")) {
                        db.execSQL("DELETE FROM " + nomeTabella + ";");
                        return;
                    }

                    String[] elementi = listaElementi.split(",");
                    // Builds one placeholder per id so the ids are bound as arguments rather than
                    // pasted into the SQL. For example, "5,9,abc" gives "?,?,?" bound to 5L, 9L
                    // and "abc".
                    Object[] ids = new Object[elementi.length];
                    StringBuilder segnaposti = new StringBuilder();
                    for (int i = 0; i < elementi.length; i++) {
                        ids[i] = valoreId(elementi[i]);
                        if (i > 0) segnaposti.append(",");
                        segnaposti.append("?");
                    }

                    // rimuovo gli elementi non presenti nella lista
                    db.execSQL("DELETE FROM "+nomeTabella+" WHERE id NOT IN ("+segnaposti+");", ids);

                    // aggiungo i nuovi elementi
                    for (Object elemento : ids) {
                        db.execSQL("INSERT OR IGNORE INTO "+nomeTabella+" (id, time_aggiornamento) VALUES (?, 0);", new Object[]{elemento});
                    }
                }}, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                    }});
        queue.add(stringRequest);
    }

    /**
     * Picks the single row whose timestamp is older than the table's lifetime and has been waiting
     * longest, builds its URL from the id, stamps it with the current time, and on reply stores
     * the response text. On failure the stamp is reset to 0 so the row is picked again.
     */
    private void popolaTabella(final String nomeTabella, final SQLiteDatabase db) {
        final String lang = Locale.getDefault().getLanguage();
        String url = Utilities.APP_URL+"&ulang="+lang+"&scarica_offline=1";
        long time = Utilities.time();
        // Content tables use the one-week lifetime and list tables the one-hour lifetime. With
        // time 1,000,000, Eventi rows must be older than 395,200 and ListaEventi rows older than
        // 996,400.
        long timeMinimoContenuti = time-(nomeTabella.equals("Eventi") || nomeTabella.equals("ElenchiDinamici") ?
                Utilities.OFFLINE_CONTENUTI_MAX_LIFETIME : Utilities.OFFLINE_LISTE_MAX_LIFETIME);
        url = url+(nomeTabella.equals("Eventi") || nomeTabella.equals("ElenchiDinamici") ?
                (nomeTabella.equals("Eventi") ? "&op=mostra_evento" : "&op=mostra_elemento_dinamico") :
                (nomeTabella.equals("ListaEventi") ? "&op=mostra_lista_eventi" : "&op=mostra_lista_elenchi_dinamici"));

        // recupero l'elemento scaricato da piu' tempo tra quelli da aggiornare
        Cursor c = db.rawQuery("SELECT id, time_aggiornamento FROM "+nomeTabella+
                " WHERE time_aggiornamento < "+timeMinimoContenuti+" ORDER BY time_aggiornamento ASC LIMIT 1;", null);
        // With no stale row, nothing is requested and only the cursor is closed.
        if (c.getCount() == 1) {
            c.moveToFirst();
            final String id = c.getString(c.getColumnIndex("id"));
            if (nomeTabella.equals("ListaEventi")) {
                // List ids have the form "AND*OR*page", as written by inizializzaTabellaLista. For
                // example, "*7*2" adds &elencoCategorie=7&num_pagina=2.
                String[] tmpArr = id.split("\\*");
                url = url + (tmpArr[0].equals("") ? "" : "&elencoCategorieAND=" + tmpArr[0]);
                url = url + (tmpArr[1].equals("") ? "" : "&elencoCategorie=" + tmpArr[1]);
                url = url + (tmpArr[2].equals("") ? "" : "&num_pagina=" + tmpArr[2]);
            } else if (nomeTabella.equals("ListaElenchiDinamici")) {
                String[] tmpArr = id.split("\\*");
                url = url + (tmpArr[0].equals("") ? "" : "&elencoCategorie=" + tmpArr[0]);
                url = url + (tmpArr[1].equals("") ? "" : "&num_pagina=" + tmpArr[1]);
            } else if (nomeTabella.equals("Eventi") || nomeTabella.equals("ElenchiDinamici")) {
                url += "&id=" + id;
            }

            // aggiorno il "time_aggiornamento", cosi' comunico che sto gia' scaricando l'elemento
            ContentValues values = new ContentValues();
            values.put("time_aggiornamento", time);
            // Because the row now carries the current time, it no longer matches the stale query,
            // so later ticks skip it while its request is pending.
            db.update(nomeTabella, values, "id = ?", new String[]{id});

            StringRequest stringRequest = new StringRequest(Request.Method.GET, url,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        response = response.trim();
                        // An empty reply leaves the in-flight timestamp in place, so the row is
                        // treated as fresh until its lifetime passes again.
                        if (response.equals("")) return;

                        if (response.startsWith("<!-- OK -->")) {
                            ContentValues values = new ContentValues();
                            values.put("id", id);
                            values.put("time_aggiornamento", time);
                            values.put("txt", response);
                            // replace writes the whole row with id, time and text; the stored txt
                            // still starts with the OK marker, since only trim is applied.
                            db.replace(nomeTabella, null, values);
                        } else {
                            // reset del time_aggiornamento, cosi' l'elemento potra' essere riscaricato
                            ContentValues values = new ContentValues();
                            values.put("time_aggiornamento", 0);
                            db.update(nomeTabella, values, "id = ?", new String[]{id});
                        }
                    }}, new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            // reset del time_aggiornamento, cosi' l'elemento potra' essere riscaricato
                            ContentValues values = new ContentValues();
                            values.put("time_aggiornamento", 0);
                            // A network or HTTP error gets the same reset to 0 as a reply without
                            // the marker.
                            db.update(nomeTabella, values, "id = ?", new String[]{id});
                        }});
            queue.add(stringRequest);
        }
        c.close();
    }

    /* life cycle */
    @Override
    public void onCreate() {
        super.onCreate();

        // database
        final DBHelper databaseHelper = new DBHelper(this);
        db = databaseHelper.getWritableDatabase();

        final ScaricaDati dati = this;
        // The queue must exist before the four initialization calls below, because each of them
        // adds requests to it.
        queue = Volley.newRequestQueue(dati);

        // chiede al server gli elementi e le pagine delle liste da tenere offline
        inizializzaTabella("Eventi", db);
        inizializzaTabella("ElenchiDinamici", db);
        inizializzaTabellaLista("ListaEventi", db);
        inizializzaTabellaLista("ListaElenchiDinamici", db);

        // verifica ogni x ms se ci sono contenuti da scaricare
        TimerTask taskScaricoDati = new TimerTask() {
            @Override
            public void run() {
                // This task downloads the stalest row of each table that has stale rows; once all
                // four tables are fresh, the timer stops itself.
                long time = Utilities.time();

                // conta contenuti da scaricare
                long timeMinimoContenuti = time-Utilities.OFFLINE_CONTENUTI_MAX_LIFETIME;
                // These thresholds match the ones in popolaTabella, so a positive count means that
                // method finds a stale row, unless the only stale rows are still in flight.
                Cursor cE = db.rawQuery("SELECT id FROM Eventi WHERE time_aggiornamento < "+timeMinimoContenuti+";", null);
                short cEnum = (short)cE.getCount();
                cE.close();
                Cursor cED = db.rawQuery("SELECT id FROM ElenchiDinamici WHERE time_aggiornamento < "+timeMinimoContenuti+";", null);
                short cEDnum = (short)cED.getCount();
                cED.close();

                // conta liste statiche da scaricare
                timeMinimoContenuti = time-Utilities.OFFLINE_LISTE_MAX_LIFETIME;
                Cursor cLE = db.rawQuery("SELECT id FROM ListaEventi WHERE time_aggiornamento < "+timeMinimoContenuti+";", null);
                short cLEnum = (short)cLE.getCount();
                cLE.close();
                Cursor cLED = db.rawQuery("SELECT id FROM ListaElenchiDinamici WHERE time_aggiornamento < "+timeMinimoContenuti+";", null);
                short cLEDnum = (short)cLED.getCount();
                cLED.close();

                // scarica un elemento per ogni tabella che ne ha da aggiornare
                if (cEnum > 0) popolaTabella("Eventi", db);
                if (cEDnum > 0) popolaTabella("ElenchiDinamici", db);
                if (cLEnum > 0) popolaTabella("ListaEventi", db);
                if (cLEDnum > 0) popolaTabella("ListaElenchiDinamici", db);

                // nessun dato da scaricare: ferma il Timer
                if ((cEnum+cEDnum+cLEnum+cLEDnum) == 0) {
                    // Timer allows a task to cancel its own timer. Nothing here reschedules it, so
                    // after this point new work is only picked up when the service is created
                    // again.
                    timerScaricoDati.cancel();
                    timerScaricoDati = null;
                }
            }
        };
        timerScaricoDati = new Timer();
        // The first check runs after one interval, then every SERVICE_INTERVALLO_MS (200 ms).
        timerScaricoDati.schedule(taskScaricoDati, Utilities.SERVICE_INTERVALLO_MS, Utilities.SERVICE_INTERVALLO_MS);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // ferma il Timer (se non gia' fermato)
        if (timerScaricoDati != null) {
            timerScaricoDati.cancel();
            timerScaricoDati = null;
        }
        // Stops the queue from dispatching further requests before the database they write to is
        // closed.
        queue.stop();

        db.close();
    }

    @Override
    public IBinder onBind(Intent intent) {
        throw new UnsupportedOperationException("Not yet implemented");
    }
}
