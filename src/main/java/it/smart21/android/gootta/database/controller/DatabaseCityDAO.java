package it.smart21.android.gootta.database.controller;

/*
 * The database is shipped as the asset src/main/assets/comuni.db, made with the sqlite3 CLI from:
 *
 * CREATE TABLE comuni (id INTEGER PRIMARY KEY, nome TEXT NOT NULL, sigla_provincia TEXT NOT NULL);
 * INSERT INTO comuni (nome, sigla_provincia) VALUES
 *  ('Bari', 'BA'), ('Bergamo', 'BG'), ('Bologna', 'BO'), ('Brescia', 'BS'), ('Cagliari', 'CA'),
 *  ('Catania', 'CT'), ('Firenze', 'FI'), ('Genova', 'GE'), ('Lecce', 'LE'), ('Messina', 'ME'),
 *  ('Milano', 'MI'), ('Modena', 'MO'), ('Monza', 'MB'), ('Napoli', 'NA'), ('Padova', 'PD'),
 *  ('Palermo', 'PA'), ('Parma', 'PR'), ('Perugia', 'PG'), ('Pescara', 'PE'), ('Roma', 'RM'),
 *  ('Salerno', 'SA'), ('Sesto San Giovanni', 'MI'), ('Torino', 'TO'), ('Trieste', 'TS'),
 *  ('Venezia', 'VE'), ('Verona', 'VR');
 * CREATE INDEX comuni_nome ON comuni (nome);
 */

import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.util.Log;

import it.smart21.android.gootta.database.models.Ente;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;

/**
 * Reads the municipalities (comuni) of the database shipped as an asset. openDataBase copies
 * the asset into the app's database folder on first use and opens it; get looks up the cities
 * whose name starts with a prefix, off the UI thread.
 */
public class DatabaseCityDAO {

    private static final String TAG = DatabaseCityDAO.class.getName();

    private static final String QUERY_BY_PREFIX =
            "SELECT nome, sigla_provincia FROM comuni WHERE nome LIKE ? ORDER BY nome LIMIT 50";

    // the interface used to send the query result to the caller, on the UI thread
    public interface OnQueryPerformListener {
        void onQueryPerformed(ArrayList<Ente> entiArray);
    }

    private Context context;
    private String dbName;
    private SQLiteDatabase database;

    public DatabaseCityDAO(Context context, String dbName) {
        this.context = context;
        this.dbName = dbName;
    }

    /**
     * Copies the asset dbName into the database folder if it is not there yet, then opens it
     * read-only.
     */
    public void openDataBase() throws SQLException {
        File dbFile = context.getDatabasePath(dbName);
        if (!dbFile.exists()) {
            try {
                copyDataBase(dbFile);
            } catch (IOException e) {
                dbFile.delete();
                Log.e(TAG, "cannot copy the database " + dbName + ". " + e.getMessage());
                throw new SQLException("cannot copy the database " + dbName, e);
            }
        }
        database = SQLiteDatabase.openDatabase(dbFile.getPath(), null,
                SQLiteDatabase.OPEN_READONLY | SQLiteDatabase.NO_LOCALIZED_COLLATORS);
        Log.i(TAG, "database opened: " + dbFile.getPath());
    }

    private void copyDataBase(File dbFile) throws IOException {
        dbFile.getParentFile().mkdirs();
        InputStream in = context.getAssets().open(dbName);
        OutputStream out = new FileOutputStream(dbFile);
        try {
            byte[] buffer = new byte[4096];
            int length;
            while ((length = in.read(buffer)) > 0) {
                out.write(buffer, 0, length);
            }
            out.flush();
        } finally {
            out.close();
            in.close();
        }
    }

    /**
     * Looks up the cities whose name starts with cityPrefix (any letter case) and hands them to
     * the listener. The database must have been opened with openDataBase.
     */
    public void get(String cityPrefix, final OnQueryPerformListener listener) {
        new AsyncTask<String, Void, ArrayList<Ente>>() {
            @Override
            protected ArrayList<Ente> doInBackground(String... params) {
                return queryByPrefix(params[0]);
            }

            @Override
            protected void onPostExecute(ArrayList<Ente> entiArray) {
                listener.onQueryPerformed(entiArray);
            }
        }.execute(cityPrefix != null ? cityPrefix : "");
    }

    private ArrayList<Ente> queryByPrefix(String cityPrefix) {
        ArrayList<Ente> entiArray = new ArrayList<Ente>();
        if (database == null) {
            Log.e(TAG, "database not opened");
            return entiArray;
        }
        Cursor cursor = null;
        try {
            cursor = database.rawQuery(QUERY_BY_PREFIX, new String[]{cityPrefix + "%"});
            while (cursor.moveToNext()) {
                entiArray.add(new Ente(cursor.getString(0), cursor.getString(1)));
            }
        } catch (Exception e) {
            Log.e(TAG, "cannot query the cities. " + e.getMessage());
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return entiArray;
    }
}
