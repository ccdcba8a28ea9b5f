/*
 * Stores queued commands in the command table and hands them back one at a time for processing.
 * Each public method opens its own connection through a private helper on the shared database
 * file, works inside a transaction where it writes, and closes the helper in finally, so no
 * connection outlives a call. A row counts as pending while its processed column is NULL or 0;
 * getNextCommand returns the oldest pending row built through CommandFactory, and setProcessed
 * stamps a time on it so later calls skip it. Failures are printed and reported as null or false
 * rather than thrown.
 */
package com.norrilia.android.DAO;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.norrilia.android.api.commands.Command;
import com.norrilia.android.api.commands.CommandFactory;
import com.norrilia.android.api.parsers.MapJsonConverter;
import com.norrilia.android.config.AppConfig;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Command DAO  for local storage
 */
public class CommandDAO {

	static public String TABLE_NAME = "command";
	
	//column names (table fields)
	static public final String ID = "id";
	static public final String OBJECT_ID = "objectId";
	static public final String COMMAND = "command";
	static public final String CREATED = "created";
	static public final String PROCESSED = "processed";
	static public final String EXT = "ext";

	
	/**
	 * created and processed hold milliseconds from Date.getTime, with 0 as the default; ext holds
	 * a JSON object as text.
	 */
	public static final String CREATE_STATEMENT =
		"CREATE TABLE " + TABLE_NAME + 
			"(" + 
				ID + " INTEGER PRIMARY KEY  NOT NULL ," +
				COMMAND + " VARCHAR," + 
				OBJECT_ID + " VARCHAR," +
				CREATED + " INTEGER DEFAULT (0) ," +
				PROCESSED + " INTEGER DEFAULT (0) ," +
				EXT + " VARCHAR" +
			")";
	
	
    private final Context mCtx;
    private SQLiteDatabase mDb;
    private DatabaseHelper mDbHelper;


    /**
     * Called from BaseDAO's helper when the file is first built; the two indexes back the pending
     * filter and the created ordering used by getNextCommand.
     */
    public static void createDB(SQLiteDatabase db) {
        Log.d("CommandDAO.createDB", CREATE_STATEMENT);
        db.execSQL(CREATE_STATEMENT);
        db.execSQL("Create Index " + TABLE_NAME + "_created_ID ON " + TABLE_NAME + "(created)");
        db.execSQL("Create Index " + TABLE_NAME + "_processed_ID ON " + TABLE_NAME + "(processed)");
    }
    
    
    /**
     * Only logs the versions; the command table is left unchanged on an upgrade.
     */
    public static void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        Log.d("CommandDAO.onUpgrade", oldVersion + ":" + newVersion  + ":" + db);
    }

    /**
     * Its create and upgrade hooks do nothing, so the command table exists only once BaseDAO's
     * helper has run createDB on the same file name and version.
     */
    private static class DatabaseHelper extends SQLiteOpenHelper {

        DatabaseHelper(Context context) {
            super(context, BaseDAO.DATABASE_NAME, null, BaseDAO.DATABASE_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        }
    }

    	
    public CommandDAO(Context ctx) {
        this.mCtx = ctx;
    }

    /**
     * A new helper is built on every call and close releases it, so each method pairs open with
     * close.
     */
    private void open() throws SQLException {
        mDbHelper = new DatabaseHelper(mCtx);
        mDb = mDbHelper.getWritableDatabase();
    }

    
    private void close() {
        mDbHelper.close();
    }

    
    /**
     * insert command to db
     * @return command, or null on failure
     */
    public Command insert(Command command) {
        try {
            open();
	    	mDb.beginTransaction();
	    	
	    	if (AppConfig.isDebug())
	    		Log.d("CommandDAO.insert", command.toString());
	    		    	
	        ContentValues values = new ContentValues();
	        values.put(OBJECT_ID, command.getObjectId());
	        values.put(COMMAND, command.getCommand());
	        if (command.getCreated()!=null)
	        	values.put(CREATED, command.getCreated().getTime());
	        if (command.getProcessed()!=null)
	        	values.put(PROCESSED, command.getProcessed().getTime());
	        // ext is parsed and serialised again; if parsing throws, sExt stays null and the
	        // column is written as NULL, which getNextCommand reads back as an empty map.
	        if (command.getExt() != null) {
                String sExt = null;
                try {
                    JSONObject json = new JSONObject(command.getExt());
                    sExt = json.toString();
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
	        	values.put(EXT, sExt);
            }
	        
	        // insert returns -1 when the row is not written.
	        long commandId = mDb.insert(TABLE_NAME, null, values);
	        // Returning here skips setTransactionSuccessful, so the finally block ends the
	        // transaction as a rollback.
	        if (commandId == -1) return null;
	        mDb.setTransactionSuccessful();
	        command.setId(commandId);
	        return command;
        } catch (Exception ex) {
        	ex.printStackTrace();
        } finally {
            // inTransaction is checked because open or beginTransaction may have thrown before any
            // transaction started; close then runs in every case.
            if (mDb != null && mDb.isOpen() && mDb.inTransaction())
            	mDb.endTransaction();
        	close();
        }
        
        return null;
    }


    /**
     * set processed
     */
    public void setProcessed(long id, Date processed) {
        try {
            open();
            mDb.beginTransaction();

            StringBuilder sql = new StringBuilder();
            sql.append("update ").append(TABLE_NAME);
            // processed must be non-null; its millisecond value is written, so any non-zero time
            // takes the row out of the pending set.
            sql.append(" set processed=").append(processed.getTime());
            sql.append(" where id=").append(id);

            if (AppConfig.isDebug())
                Log.d("CommandDAO.setProcessed", sql.toString());
            mDb.execSQL(sql.toString());

            mDb.setTransactionSuccessful();

        } catch (SQLiteException ex) {
            ex.printStackTrace();
        } finally {
            // If the update threw, setTransactionSuccessful was skipped and endTransaction rolls
            // it back.
            if (mDb != null && mDb.isOpen()) mDb.endTransaction();
            close();
        }
    }


    /**
     * delete all records from commands
     */
    public boolean deleteAll() {
        try {
            if (AppConfig.isDebug())
                Log.d("CommandDAO.deleteAll","");

            open();
            mDb.beginTransaction();

            String sql = "delete from " + TABLE_NAME;
            mDb.execSQL(sql);
            mDb.setTransactionSuccessful();

        } catch (SQLiteException ex) {
            ex.printStackTrace();
            // The return value is fixed before finally runs, which still ends the transaction and
            // closes the helper.
            return false;
        } finally {
            if (mDb != null && mDb.isOpen()) mDb.endTransaction();
            close();
        }

        return true;
    }


    /**
     * delete command from db
     * @param id to delete
     */
    public boolean delete(int id) {
    	try {
    		open();
    		mDb.beginTransaction();

            if (AppConfig.isDebug())
                Log.d("CommandDAO.delete", "" + id);

    		// An id that matches no row deletes nothing and the method still returns true.
    		String sql = "delete from " + TABLE_NAME + " where id=" + id;
    		mDb.execSQL(sql);

    		mDb.setTransactionSuccessful();

    	} catch (SQLiteException ex) {
    		ex.printStackTrace();
            return false;
    	} finally {
    		if (mDb != null && mDb.isOpen()) mDb.endTransaction();
    		close();
    	}
        return true;
    }

    
    /**
     * get the command that needs processing
     */
    public Command getNextCommand() {
        Command cmd = null;
        Cursor cursor = null;
        try {
            open();
            
            StringBuilder sql = new StringBuilder();
            sql.append("select * from ").append(TABLE_NAME);
            // Rows never processed hold NULL or the default 0 here; ordering by created with Limit
            // 1 picks the oldest, e.g. a row created at 1000 before one at 2000.
            sql.append(" where processed IS NULL OR processed=0");
            sql.append(" order by created asc Limit 1");

            if (AppConfig.isDebug())
                Log.d("CommandDAO", "getNextCommand:" + sql.toString());

            cursor = mDb.rawQuery(sql.toString(), null);
            if (cursor.moveToFirst()) {

                long id = cursor.getLong(cursor.getColumnIndex(ID));
                String command = cursor.getString(cursor.getColumnIndex(COMMAND));
                long objectId = cursor.getLong(cursor.getColumnIndex(OBJECT_ID));
                Long iCreated = cursor.getLong(cursor.getColumnIndex(CREATED));
                Date created = null; if (iCreated != null) created = new Date(iCreated);
                // Left null because the query selects only pending rows.
                Date processed = null;
                String sExt = cursor.getString(cursor.getColumnIndex(EXT));
                Map<String, String> ext = new HashMap<String, String>();
                if (sExt != null)
                {
                	try {
						ext = MapJsonConverter.toMap(new JSONObject(sExt));
					} catch (JSONException e) {
						e.printStackTrace();
					}
                }

                // If CommandFactory throws, cmd stays null and the method returns null although a
                // row was found, leaving that row pending.
                try {
                    cmd = CommandFactory.create(command, id, objectId, created, processed, ext);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                
                if (AppConfig.isDebug())
                	Log.d("CommandDAO.getNextCommand", "got:" + command);
            }

        } catch (Exception ex) {
            ex.printStackTrace();
            return null;
        } finally {
            // The cursor is closed before the helper, so no cursor stays open on a closed
            // database.
            if (cursor != null && !cursor.isClosed()) cursor.close();
            close();
        }
        
        return cmd;
    }
}
