/*
 * Robolectric tests that drive the Home activity and check what it does on launch, when opened
 * from a notification, and when the loaded page calls the JavaScript bridge registered as
 * "native". Helpers open Home with the package's launch intent and call bridge methods by
 * reflection, always with String arguments. They also read topic calls back from the log tag
 * "FirebaseMessaging". Shared preferences under Utilities.PREFS are the state the tests share with
 * Home: some tests seed them before opening Home, and most read them after a bridge call.
 */
package it.pelsaria.ariapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.view.KeyEvent;
import android.view.Menu;
import android.webkit.GeolocationPermissions;
import android.webkit.WebView;
import android.widget.Toast;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.fakes.RoboWebSettings;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import java.io.InputStream;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class HomeTest {

    /**
     * The application Home runs in; preferences and granted permissions set through it are the
     * ones Home sees.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    /** Apre Home come il launcher. */
    static Home apriHome() {
        Intent lancio = RuntimeEnvironment.getApplication().getPackageManager().getLaunchIntentForPackage("it.pelsaria.ariapp");
        // setup() takes the activity through creation up to resumed and visible, so the WebView,
        // bridge and first page are in place when this returns.
        return Robolectric.buildActivity(Home.class, lancio).setup().get();
    }

    static ShadowWebView webview(Home home) {
        // The cast picks the WebView overload of shadowOf, which gives back a ShadowWebView rather
        // than a generic view shadow.
        return shadowOf((WebView) home.findViewById(R.id.webview));
    }

    /** Chiama un metodo del ponte `native` come fa la pagina. */
    static Object chiamaPonte(Home home, String metodo, String... argomenti) throws Exception {
        Object ponte = webview(home).getJavascriptInterface("native");
        // One String.class per argument, so getMethod finds the overload taking exactly that many
        // Strings; a bridge method with other parameter types is not reachable this way.
        Class<?>[] tipi = new Class<?>[argomenti.length];
        Arrays.fill(tipi, String.class);
        Method m = ponte.getClass().getMethod(metodo, tipi);
        m.setAccessible(true);
        // The cast passes the strings as the call's separate arguments rather than as one array
        // argument.
        return m.invoke(ponte, (Object[]) argomenti);
    }

    /** Senza richiesta dei permessi, l'unica activity avviata e' quella del test. */
    private void concediPosizione() {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
    }

    private SharedPreferences prefs() {
        return app.getSharedPreferences(Utilities.PREFS, Context.MODE_PRIVATE);
    }

    /** Le chiamate a FCM registrate dallo stand-in, es. "subscribeToTopic a". */
    private static List<String> chiamateFcm() {
        List<String> chiamate = new ArrayList<>();
        for (ShadowLog.LogItem voce : ShadowLog.getLogsForTag("FirebaseMessaging"))
            chiamate.add(voce.msg.split(" -> ")[0]);
        return chiamate;
    }

    @Test
    public void apriApp() throws Exception {
        Home home = apriHome();
        ShadowWebView web = webview(home);
        // The settings are cast to RoboWebSettings so the file-access flags, which the test
        // runtime records, can be read back.
        RoboWebSettings impostazioni = (RoboWebSettings) ((WebView) home.findViewById(R.id.webview)).getSettings();
        assertTrue(impostazioni.getJavaScriptEnabled());
        assertTrue(impostazioni.getDomStorageEnabled());
        assertTrue(impostazioni.getGeolocationEnabled());
        assertTrue(impostazioni.getAllowFileAccessFromFileURLs());
        assertTrue(impostazioni.getAllowUniversalAccessFromFileURLs());
        assertNotNull(web.getJavascriptInterface("native"));
        assertEquals("file:///android_asset/index.html", web.getLastLoadedUrl());
        try (InputStream pagina = home.getAssets().open("index.html")) {
            // A non-zero first byte shows the asset exists and is not empty; an empty file would
            // give -1.
            assertTrue(pagina.read() > 0);
        }
        // On a first launch Home stores a first-activation time greater than zero.
        assertTrue(prefs().getLong("timePrimaAttivazione", 0) > 0);
        ShadowActivity.PermissionsRequest richiesta = shadowOf(home).getLastRequestedPermission();
        assertEquals(101, richiesta.requestCode);
        // The list comparison also fixes the order: fine location first, then coarse, with request
        // code 101.
        assertEquals(Arrays.asList(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION),
                Arrays.asList(richiesta.requestedPermissions));
        // Launching Home also starts the ScaricaDati service.
        assertEquals(ScaricaDati.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
    }

    @Test
    public void primaAttivazioneSoloAlPrimoAvvioEPermessiGiaConcessi() {
        // A stored first-activation time must survive a later launch; with both location
        // permissions already granted, no permission request is made.
        prefs().edit().putLong("timePrimaAttivazione", 1234L).commit();
        concediPosizione();
        Home home = apriHome();
        assertEquals(1234L, prefs().getLong("timePrimaAttivazione", 0));
        assertNull(shadowOf(home).getLastRequestedPermission());
    }

    @Test
    public void apriDaNotifica() {
        concediPosizione();
        Intent intent = new Intent(app, Home.class)
                .putExtra("idEvento", "42")
                .putExtra("idNotifica", "7")
                .putExtra("weblink", "https://esempio.test/notizia")
                .putExtra("apriPaginaCategorie", "si");
        Home home = Robolectric.buildActivity(Home.class, intent).setup().get();
        assertEquals("42", prefs().getString("idEvento", ""));
        // The extra "si" is not stored as given: the test expects the preference to hold "1".
        assertEquals("1", prefs().getString("apriPaginaCategorie", ""));
        // The weblink extra is opened outside the app as an ACTION_VIEW intent on that URL.
        Intent aperto = shadowOf(home).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, aperto.getAction());
        assertEquals(Uri.parse("https://esempio.test/notizia"), aperto.getData());
        // After handling, Home must have removed all four extras from its own intent.
        for (String extra : new String[] {"idEvento", "idNotifica", "weblink", "apriPaginaCategorie"})
            assertFalse(extra, home.getIntent().hasExtra(extra));
    }

    @Test
    public void memoriaDellaPagina() throws Exception {
        Home home = apriHome();
        chiamaPonte(home, "setItem", "preferito", "12");
        assertEquals("12", prefs().getString("preferito", null));
        assertEquals("12", chiamaPonte(home, "getItem", "preferito"));
        // A key never set comes back as an empty string, not null.
        assertEquals("", chiamaPonte(home, "getItem", "sconosciuta"));
    }

    @Test
    public void notificheDelleCategorie() throws Exception {
        Home home = apriHome();
        // The trailing comma in "a,b," yields only topics a and b, with no empty topic; the list
        // is stored as given and primoUtilizzoFCM becomes false.
        chiamaPonte(home, "setItem", "elencoCategorie", "a,b,");
        assertEquals(Arrays.asList("subscribeToTopic a", "subscribeToTopic b"), chiamateFcm());
        assertFalse(prefs().getBoolean("primoUtilizzoFCM", true));
        assertEquals("a,b,", prefs().getString("elencoCategorie", ""));
    }

    @Test
    public void sottoscrizioniPerElencoCambiatoOVuoto() throws Exception {
        Home home = apriHome();
        chiamaPonte(home, "setItem", "elencoCategorie", "a,b,");
        // Clearing the log lets chiamateFcm see only the calls made by the next setItem.
        ShadowLog.clear();
        chiamaPonte(home, "setItem", "elencoCategorie", "b,c,");
        // Moving from "a,b," to "b,c," subscribes only the new topic c and unsubscribes only the
        // dropped a, with subscriptions before unsubscriptions; b gets no call.
        assertEquals(Arrays.asList("subscribeToTopic c", "unsubscribeFromTopic a"), chiamateFcm());
        ShadowLog.clear();
        chiamaPonte(home, "setItem", "elencoCategorie", "");
        // An empty list unsubscribes every topic still followed.
        assertEquals(Arrays.asList("unsubscribeFromTopic b", "unsubscribeFromTopic c"), chiamateFcm());
    }

    @Test
    public void notificheDellaLingua() throws Exception {
        Home home = apriHome();
        chiamaPonte(home, "setItem", "ulang", "it");
        chiamaPonte(home, "setItem", "ulang", "it");
        chiamaPonte(home, "setItem", "ulang", "en");
        chiamaPonte(home, "setItem", "ulang", "");
        // Setting the same language twice makes only one call. Changing from it to en subscribes
        // en before unsubscribing it, and the empty value unsubscribes en without subscribing
        // anything.
        assertEquals(Arrays.asList("subscribeToTopic it", "subscribeToTopic en", "unsubscribeFromTopic it",
                "unsubscribeFromTopic en"), chiamateFcm());
    }

    @Test
    public void elementoOfflinePerLaPagina() throws Exception {
        SQLiteDatabase db = new DBHelper(app).getWritableDatabase();
        ContentValues riga = new ContentValues();
        riga.put("id", 5);
        riga.put("txt", "<!-- OK --><p>Sagra</p>");
        db.insert("Eventi", null, riga);
        // The database is closed before Home opens, so the bridge reads the inserted row through
        // its own connection.
        db.close();
        Home home = apriHome();
        chiamaPonte(home, "salvaElementoOffline", "Eventi", "5");
        // The stored text is copied as is, marker comment included.
        assertEquals("<!-- OK --><p>Sagra</p>", prefs().getString("elementoOffline", null));
    }

    @Test
    public void elementoOfflineSconosciutoDaVuoto() throws Exception {
        Home home = apriHome();
        prefs().edit().putString("elementoOffline", "vecchio").commit();
        chiamaPonte(home, "salvaElementoOffline", "Eventi", "99");
        // An id with no row replaces the old value with an empty string.
        assertEquals("", prefs().getString("elementoOffline", null));
        prefs().edit().putString("elementoOffline", "vecchio").commit();
        chiamaPonte(home, "salvaElementoOffline", "Utenti", "1");
        // A table name the bridge does not handle also gives an empty string.
        assertEquals("", prefs().getString("elementoOffline", null));
    }

    @Test
    public void messaggiDallaPagina() throws Exception {
        Home home = apriHome();
        chiamaPonte(home, "shortToast", "breve");
        assertEquals("breve", ShadowToast.getTextOfLatestToast());
        assertEquals(Toast.LENGTH_SHORT, ShadowToast.getLatestToast().getDuration());
        chiamaPonte(home, "longToast", "lungo");
        assertEquals("lungo", ShadowToast.getTextOfLatestToast());
        assertEquals(Toast.LENGTH_LONG, ShadowToast.getLatestToast().getDuration());
    }

    @Test
    public void tastoIndietro() {
        Home home = apriHome();
        webview(home).pushEntryToHistory("file:///android_asset/index.html");
        webview(home).pushEntryToHistory("file:///android_asset/index.html#dettaglio");
        KeyEvent indietro = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
        // With two history entries, the first Back is consumed by one goBack in the WebView and
        // the activity stays open.
        assertTrue(home.onKeyDown(KeyEvent.KEYCODE_BACK, indietro));
        assertEquals(1, webview(home).getGoBackInvocations());
        assertFalse(home.isFinishing());
        // With only one entry left, the next Back is still consumed but finishes the activity.
        assertTrue(home.onKeyDown(KeyEvent.KEYCODE_BACK, indietro));
        assertTrue(home.isFinishing());
    }

    @Test
    public void menu() {
        Home home = apriHome();
        Menu menu = new RoboMenu(home);
        assertTrue(home.onCreateOptionsMenu(menu));
        // The settings item is reported as handled.
        assertTrue(home.onOptionsItemSelected(menu.findItem(R.id.action_settings)));
    }

    @Test
    public void collegamenti() {
        concediPosizione();
        Home home = apriHome();
        WebView web = home.findViewById(R.id.webview);
        // A URL inside the app's assets stays in the WebView (false) and starts no activity.
        assertFalse(webview(home).getWebViewClient().shouldOverrideUrlLoading(web, "file:///android_asset/index.html"));
        assertNull(shadowOf(home).getNextStartedActivity());
        // An http(s) URL is taken from the WebView (true) and handed to an ACTION_VIEW intent.
        assertTrue(webview(home).getWebViewClient().shouldOverrideUrlLoading(web, "https://esempio.test/mappa"));
        Intent aperto = shadowOf(home).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, aperto.getAction());
        assertEquals(Uri.parse("https://esempio.test/mappa"), aperto.getData());
    }

    @Test
    public void posizionePerLaPagina() {
        Home home = apriHome();
        final List<Object> concesso = new ArrayList<>();
        webview(home).getWebChromeClient().onGeolocationPermissionsShowPrompt("file://", new GeolocationPermissions.Callback() {
            @Override
            public void invoke(String origin, boolean allow, boolean retain) {
                concesso.addAll(Arrays.asList(origin, allow, retain));
            }
        });
        // The page's location prompt is answered at once: allowed for the asking origin, but not
        // retained.
        assertEquals(Arrays.asList("file://", true, false), concesso);
    }
}
