/*
 * Owns the shared SQLite database file and its version, and builds or migrates every table by
 * handing the database to the TaskDAO, ContactDAO, CommandDAO and MediaDAO static hooks. A caller
 * constructs the object, calls open to get a writable connection that is kept for later calls, and
 * calls close when done. The first getWritableDatabase call is what makes SQLiteOpenHelper run
 * onCreate or onUpgrade.
 */
package com.norrilia.android.DAO;

import android.content.Context;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

public class BaseDAO {
    public static final String DATABASE_NAME = "checklist_db.sqlite";
    /**
     * Raising this number makes SQLiteOpenHelper call onUpgrade with the old and new numbers on
     * the next open; CommandDAO's own helper reuses it so both helpers agree on the file's
     * version.
     */
    protected static final int DATABASE_VERSION = 11;
    private final Context context;

    private DatabaseHelper dBHelper;
    private SQLiteDatabase db;

    public BaseDAO(Context ctx) {
        this.context = ctx;
        dBHelper = new DatabaseHelper(context);
    }

    /**
     * Open the db connection. If the db is not open, it creates/opens it.
     *
     * @throws android.database.SQLException if the database cannot be opened for writing
     */
    public BaseDAO open() throws SQLException {
        // Only the first call opens the connection; later calls return the same object with the
        // cached handle.
        if (db == null) {
            db = dBHelper.getWritableDatabase();
        }

        return this;
    }

    public void close() {
        dBHelper.close();
    }

    private class DatabaseHelper extends SQLiteOpenHelper {

        DatabaseHelper(Context context) {
            super(context, DATABASE_NAME, null, DATABASE_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            Log.d("BaseDAO.onCreate", "");

            // Runs once, when the file has no schema yet; each DAO adds its own tables.
            TaskDAO.createDB(db);
            ContactDAO.createDB(db);
            CommandDAO.createDB(db);
            MediaDAO.createDB(db);
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            Log.d("BaseDAO.onUpgrade", "");

            TaskDAO.onUpgrade(db, oldVersion, newVersion);
            ContactDAO.onUpgrade(db, oldVersion, newVersion);
            CommandDAO.onUpgrade(db, oldVersion, newVersion);
            MediaDAO.onUpgrade(db, oldVersion, newVersion);
        }
    }
}
