package it.pelsaria.ariapp;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.webkit.GeolocationPermissions;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import com.google.firebase.messaging.FirebaseMessaging;

import java.util.Arrays;
import java.util.List;

public class Home extends Activity {

	WebView webview;
	SharedPreferences prefs;
	Activity activity;

	private static final List<String> TABELLE_OFFLINE = Arrays.asList("Eventi", "ElenchiDinamici", "ListaEventi", "ListaElenchiDinamici");

	private class JavaScriptInterface {

		@JavascriptInterface
		public void setItem(String key, String value){
			SharedPreferences.Editor editor = prefs.edit();
			if (key.equals("elencoCategorie"))
				aggiornaSottoscrizioniTopic(value);
			else if (key.equals("ulang"))
				aggiornaSottoscrizioneUlang(value);
			editor.putString(key, value);
			editor.commit();
		}

		@JavascriptInterface
		public String getItem(String key){
			return prefs.getString(key, "");   
		}

		@JavascriptInterface
		public void salvaElementoOffline(String nomeTabella, String id) {
			String ret_txt = "";
			if (TABELLE_OFFLINE.contains(nomeTabella)) {
				SQLiteOpenHelper helper = new DBHelper(activity);
				SQLiteDatabase db = helper.getWritableDatabase();
				Cursor c = db.rawQuery("SELECT txt FROM "+nomeTabella+" WHERE id = ?;",new String[] {id});
				if (c.getCount() == 1) {
					c.moveToFirst();
					ret_txt += c.getString(c.getColumnIndex("txt"));
				}
				c.close();
				db.close();
			}
			SharedPreferences.Editor editor = prefs.edit();
			editor.putString("elementoOffline", ret_txt);
			editor.commit();
		}

		@JavascriptInterface
		public void shortToast(String text) {
			Toast.makeText(activity, text, Toast.LENGTH_SHORT).show();
		}

		@JavascriptInterface
		public void longToast(String text) {
			Toast.makeText(activity, text, Toast.LENGTH_LONG).show();
		}

	}

	/**
	 * Aggiorna le sottoscrizioni mediante FCM in base all'elenco categorie passato in ingresso
	 * e in base all'elenco categorie attualmente in memoria (vecchie sottoscrizioni).
	 * @param elencoCategorieNew - L'elenco delle categorie di cui si vuole ricevere aggiornamento
	 */
	private void aggiornaSottoscrizioniTopic(String elencoCategorieNew){

		List<String> listElencoCategorieNew;
		if (elencoCategorieNew.equals("")) listElencoCategorieNew = null;
		else listElencoCategorieNew = Arrays.asList(elencoCategorieNew.substring(0,elencoCategorieNew.length()-1).split(","));

		String elencoCategorieOld = prefs.getString("elencoCategorie", "");
		List<String> listElencoCategorieOld;
		if (elencoCategorieOld.equals("")) listElencoCategorieOld = null;
		else listElencoCategorieOld = Arrays.asList(elencoCategorieOld.substring(0,elencoCategorieOld.length()-1).split(","));

		boolean primoUtilizzoFCM = prefs.getBoolean("primoUtilizzoFCM", true);

		// se il nuovo elenco categorie non e' nullo, sottoscrivi alle nuove categorie
		if (listElencoCategorieNew != null) 
			for (int i = 0; i < listElencoCategorieNew.size(); i++) {
				String topicNew = listElencoCategorieNew.get(i);
				// se e' il primo utilizzo di FCM OPPURE non e' il primo utilizzo ma non erano all'interno del vecchio elenco categorie
				if (primoUtilizzoFCM || listElencoCategorieOld == null || !listElencoCategorieOld.contains(topicNew))
					FirebaseMessaging.getInstance().subscribeToTopic(topicNew);
			}
		// altrimenti se il vecchio elenco categorie non e' nullo e il nuovo elenco categorie e' nullo, de-sottoscrivi tutto (tutta la memoria)
		else if (listElencoCategorieOld != null) {
			for (int i = 0; i < listElencoCategorieOld.size(); i++) {
				String topicOld = listElencoCategorieOld.get(i);
				FirebaseMessaging.getInstance().unsubscribeFromTopic(topicOld);
			}
			listElencoCategorieOld = null;
		}

		// se non e' il primo utilizzo di FCM
		if (!primoUtilizzoFCM)
		{
			// prima esegui questa 'sezione' di codice se il vecchio elenco categorie era pieno
			if (listElencoCategorieOld != null) {
				for (int i = 0; i < listElencoCategorieOld.size(); i++) {
					String topicOld = listElencoCategorieOld.get(i);
					// de-sottoscrivi a quella topic se non era all'interno del nuovo elenco di categorie
					if (listElencoCategorieNew == null || !listElencoCategorieNew.contains(topicOld)) {
						FirebaseMessaging.getInstance().unsubscribeFromTopic(topicOld);
					}
				}
			}
			// altrimenti se era nullo il vecchio elenco e il nuovo e' pieno (di almeno 2 elementi)
			else if (listElencoCategorieNew != null && listElencoCategorieNew.size() > 1) 
				for (int i = 0; i < listElencoCategorieNew.size(); i++) {
					String topicNew = listElencoCategorieNew.get(i);
					FirebaseMessaging.getInstance().subscribeToTopic(topicNew);
				}
		}
		else // primo utilizzo: segna che c'e' stato
		{
			SharedPreferences.Editor editor = prefs.edit();
			editor.putBoolean("primoUtilizzoFCM", false);
			editor.commit();
		}

	}

	/**
	 * Aggiorna la sottoscrizione al topic dell'ulang in base al nuovo ulang passato in ingresso
	 * e in base all'ulang attualmente in memoria (precedente sottoscrizione).
	 * @param ulangNew - L'ulang di cui si vogliono ricevere le notifiche (o stringa vuota per nessuno)
	 */
	private void aggiornaSottoscrizioneUlang(String ulangNew) {
		// prendo il vecchio ulang
		String ulangOld = prefs.getString("ulang", "");

		// se sono diversi devo aggiornare le sottoscrizioni sulla base dell'ulang
		if (!ulangOld.equals(ulangNew))
		{
			// se nuovo ulang sottoscrivo al topic ulang
			if (!ulangNew.equals(""))
				FirebaseMessaging.getInstance().subscribeToTopic(ulangNew);
			// se vecchio ulang de-sottoscrivo al topic ulang
			if (!ulangOld.equals(""))
				FirebaseMessaging.getInstance().unsubscribeFromTopic(ulangOld);
		}

	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_home);

		activity = this;

		prefs = activity.getSharedPreferences(Utilities.PREFS, Context.MODE_PRIVATE);

		SharedPreferences.Editor editor = prefs.edit();

		Bundle extras = getIntent().getExtras();
		if (extras != null)
		{
			String idEvento = extras.getString("idEvento");
			String idNotifica = extras.getString("idNotifica");
			String weblink = extras.getString("weblink");
			if ((idEvento != null) && (!idEvento.equals("")))
			{
				editor.putString("idEvento", idEvento);
				editor.commit();
				getIntent().removeExtra("idEvento");
			}
			if ((idNotifica != null) && (!idNotifica.equals("")) && (weblink != null) && (!weblink.equals("")))
			{
				Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(weblink));
				startActivity(browserIntent);
				getIntent().removeExtra("idNotifica");
				getIntent().removeExtra("weblink");
			}
			String apriPaginaCategorie = extras.getString("apriPaginaCategorie");
			if ((apriPaginaCategorie != null) && (!apriPaginaCategorie.equals("")))
			{
				editor.putString("apriPaginaCategorie", "1");
				editor.commit();
				getIntent().removeExtra("apriPaginaCategorie");
			}
		}

		// se e' la primissima volta, il timePrimaAttivazione e' 0
		if (prefs.getLong("timePrimaAttivazione", 0) == 0) {
			editor.putLong("timePrimaAttivazione", Utilities.time());
			editor.commit();
		}

		webview = findViewById(R.id.webview);
		WebSettings webSettings = webview.getSettings();
		webSettings.setJavaScriptEnabled(true); 
		webSettings.setDomStorageEnabled(true); 
		webview.addJavascriptInterface(new JavaScriptInterface(), "native");
		webview.setWebViewClient(new MyWebViewClient());
		webSettings.setLoadsImagesAutomatically(true);

		int permissionCheckLocationFine = ContextCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_FINE_LOCATION);
		int permissionCheckLocationCoarse = ContextCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_COARSE_LOCATION);
		if ((permissionCheckLocationFine != PackageManager.PERMISSION_GRANTED) || (permissionCheckLocationCoarse != PackageManager.PERMISSION_GRANTED)) 
			ActivityCompat.requestPermissions(this, new String[] {android.Manifest.permission.ACCESS_FINE_LOCATION, android.Manifest.permission.ACCESS_COARSE_LOCATION}, 101);

		webview.setWebChromeClient(new WebChromeClient() {
			@Override
			public void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback) {
				callback.invoke(origin, true, false);
			}
		});
		webSettings.setGeolocationEnabled(true);

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
			webSettings.setAllowUniversalAccessFromFileURLs(true);
			webSettings.setAllowFileAccessFromFileURLs(true);
		}

		webview.loadUrl("file:///android_asset/index.html");

		// avvia il servizio che tiene aggiornati i contenuti offline
		startService(new Intent(this, ScaricaDati.class));

	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		if (event.getAction() == KeyEvent.ACTION_DOWN) {
			switch (keyCode) {
			case KeyEvent.KEYCODE_BACK:
				if (webview.canGoBack() == true){
					webview.goBack();
				} else {
					finish();
				}
				return true;
			}

		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.menu_home, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		if (id == R.id.action_settings) {
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	private class MyWebViewClient extends WebViewClient {

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {

			Uri uri = Uri.parse(url);
			boolean condizioneUscita = uri.toString().equals("file:///android_asset/index.html");
			if (!condizioneUscita) {
				Intent intent = new Intent(Intent.ACTION_VIEW, uri);  
				startActivity(intent);  
			}
			return !condizioneUscita;  
		}

	}  

}
