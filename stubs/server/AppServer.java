/*
 * Stand-in for the app's web server (stubs/): the app.php of Utilities.APP_URL, which cannot be reached from
 * here. It serves /app.php on a loopback port from a data file and answers only what ScaricaDati asks, each
 * answer behind the app's "<!-- OK -->" marker; an id or a page that does not exist answers without it.
 *
 * Data file: one element a line, tab-separated "tipo id categorie testo"; tipo is evento (Eventi) or elemento
 * (ElenchiDinamici), categorie a comma-separated list, testo the element's HTML.
 *
 * Start: java stubs/server/AppServer.java <porta> <file dati>
 */

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AppServer {

    static final String OK = "<!-- OK -->";
    static final int ELEMENTI_PER_PAGINA = 10;

    static class Elemento {
        String tipo, id, testo;
        List<String> categorie;
    }

    static List<Elemento> elementi = new ArrayList<>();

    public static void main(String[] args) throws IOException {
        int porta = Integer.parseInt(args[0]);
        for (String riga : Files.readAllLines(Paths.get(args[1]), StandardCharsets.UTF_8)) {
            String[] campi = riga.split("\t", 4);
            if (campi.length < 4) continue;
            Elemento e = new Elemento();
            e.tipo = campi[0];
            e.id = campi[1];
            e.categorie = Arrays.asList(campi[2].split(","));
            e.testo = campi[3];
            elementi.add(e);
        }

        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), porta), 0);
        server.createContext("/app.php", scambio -> {
            byte[] corpo = rispondi(parametri(scambio.getRequestURI().getRawQuery())).getBytes(StandardCharsets.UTF_8);
            scambio.getResponseHeaders().set("Content-Type", "text/html; charset=utf-8");
            scambio.sendResponseHeaders(200, corpo.length);
            try (OutputStream out = scambio.getResponseBody()) {
                out.write(corpo);
            }
        });
        server.start();
        System.out.println("AppServer: http://127.0.0.1:" + porta + "/app.php");
    }

    static Map<String, String> parametri(String query) {
        Map<String, String> parametri = new HashMap<>();
        if (query == null) return parametri;
        for (String coppia : query.split("&")) {
            String[] kv = coppia.split("=", 2);
            parametri.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8),
                    kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
        }
        return parametri;
    }

    static String rispondi(Map<String, String> q) {
        String op = q.getOrDefault("op", "");
        String tipo = op.equals("mostra_lista_eventi") || op.equals("mostra_evento") ? "evento" : "elemento";

        // un elemento
        if (op.equals("mostra_evento") || op.equals("mostra_elemento_dinamico")) {
            for (Elemento e : elementi)
                if (e.tipo.equals(tipo) && e.id.equals(q.get("id"))) return OK + html(e);
            return "elemento non trovato";
        }
        if (!op.equals("mostra_lista_eventi") && !op.equals("mostra_lista_elenchi_dinamici")) return "richiesta sconosciuta";

        if (q.containsKey("scarica_lista_id")) {
            List<String> ids = new ArrayList<>();
            for (Elemento e : elementi)
                if (e.tipo.equals(tipo)) ids.add(e.id);
            return OK + String.join(",", ids);
        }

        // la lista: gli elementi con tutte le categorie AND e almeno una delle categorie OR
        List<String> and = categorie(q.get("elencoCategorieAND"));
        List<String> or = categorie(q.get("elencoCategorie"));
        List<Elemento> trovati = new ArrayList<>();
        for (Elemento e : elementi)
            if (e.tipo.equals(tipo) && e.categorie.containsAll(and)
                    && (or.isEmpty() || or.stream().anyMatch(e.categorie::contains))) trovati.add(e);
        int pagine = Math.max(1, (trovati.size() + ELEMENTI_PER_PAGINA - 1) / ELEMENTI_PER_PAGINA);
        if (q.containsKey("scarica_num_pagine")) return OK + pagine;

        // una pagina della lista
        int pagina = Integer.parseInt(q.getOrDefault("num_pagina", "1"));
        if (pagina < 1 || pagina > pagine) return "pagina non trovata";
        StringBuilder risposta = new StringBuilder(OK);
        int inizio = (pagina - 1) * ELEMENTI_PER_PAGINA;
        for (Elemento e : trovati.subList(inizio, Math.min(trovati.size(), inizio + ELEMENTI_PER_PAGINA)))
            risposta.append(html(e));
        return risposta.toString();
    }

    static List<String> categorie(String elenco) {
        List<String> categorie = new ArrayList<>();
        if (elenco != null)
            for (String c : elenco.split(","))
                if (!c.isEmpty()) categorie.add(c);
        return categorie;
    }

    static String html(Elemento e) {
        return "<div id=\"" + e.id + "\">" + e.testo + "</div>";
    }
}
