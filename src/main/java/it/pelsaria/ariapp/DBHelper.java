/*
 * Creates the app's SQLite database with four tables of the same shape: an id, an update timestamp
 * that defaults to 0 and a text column that defaults to empty. SQLiteOpenHelper calls onCreate
 * only when the database file does not yet exist, so the tables and indexes are built once per
 * install.
 */
package it.pelsaria.ariapp;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class DBHelper extends SQLiteOpenHelper {

	/**
	 * SQLiteOpenHelper compares this number with the stored one; raising it makes the framework
	 * call onUpgrade on existing databases instead of onCreate.
	 */
	public static final int VERSIONE_DB = 1;	
	public static final String NOME_DB = "main_db";

	private static final String CREATE_TABLE_EVENTI = 
		"CREATE TABLE Eventi (" +
			"id INTEGER PRIMARY KEY, " +
			"time_aggiornamento INTEGER DEFAULT (0), " +
			"txt TEXT DEFAULT '' " +
		");";

	private static final String CREATE_TABLE_ELENCHI_DINAMICI = 
		"CREATE TABLE ElenchiDinamici (" +
			"id INTEGER PRIMARY KEY, " +
			"time_aggiornamento INTEGER DEFAULT (0), " +
			"txt TEXT DEFAULT '' " +
		");";

	/**
	 * Unlike Eventi and ElenchiDinamici, both Lista tables key their rows by a TEXT id rather than
	 * an INTEGER one.
	 */
	private static final String CREATE_TABLE_LISTA_EVENTI = 
		"CREATE TABLE ListaEventi (" +
			"id TEXT PRIMARY KEY, " +
			"time_aggiornamento INTEGER DEFAULT (0), " +
			"txt TEXT DEFAULT '' " +
		");";

	private static final String CREATE_TABLE_LISTA_ELENCHI_DINAMICI = 
		"CREATE TABLE ListaElenchiDinamici (" +
			"id TEXT PRIMARY KEY, " +
			"time_aggiornamento INTEGER DEFAULT (0), " +
			"txt TEXT DEFAULT '' " +
		");";

	/**
	 * Each index on time_aggiornamento gets its own name because SQLite index names share one
	 * namespace per database.
	 */
	private static final String INDEX_TABLE_EVENTI = "CREATE INDEX time_aggiornamentoE ON Eventi(time_aggiornamento);";

	private static final String INDEX_TABLE_ELENCHI_DINAMICI = "CREATE INDEX time_aggiornamentoED ON ElenchiDinamici(time_aggiornamento);";

	private static final String INDEX_TABLE_LISTA_EVENTI = "CREATE INDEX time_aggiornamentoLE ON ListaEventi(time_aggiornamento);";

	private static final String INDEX_TABLE_LISTA_ELENCHI_DINAMICI = "CREATE INDEX time_aggiornamentoLED ON ListaElenchiDinamici(time_aggiornamento);";

	public DBHelper(Context context) {
		super(context,NOME_DB,null,VERSIONE_DB);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL(CREATE_TABLE_EVENTI);
		db.execSQL(CREATE_TABLE_ELENCHI_DINAMICI);
		db.execSQL(CREATE_TABLE_LISTA_EVENTI);
		db.execSQL(CREATE_TABLE_LISTA_ELENCHI_DINAMICI);
		// Each index has to follow the creation of its table, so these statements run after all
		// CREATE TABLE calls.
		db.execSQL(INDEX_TABLE_EVENTI);
		db.execSQL(INDEX_TABLE_ELENCHI_DINAMICI);
		db.execSQL(INDEX_TABLE_LISTA_EVENTI);
		db.execSQL(INDEX_TABLE_LISTA_ELENCHI_DINAMICI);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) { }
}
