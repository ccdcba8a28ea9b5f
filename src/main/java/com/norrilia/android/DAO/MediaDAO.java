/*
 * Stores Media rows in a SQLite table and reads them back. The static createDB and onUpgrade build
 * the table and its extId index. Each instance method opens a fresh helper and runs one statement,
 * with writes inside a transaction. It then closes the helper in a finally block, so no connection
 * is held between calls. Reads turn a row into a Media through createMediaFromCursor, and caught
 * failures are printed and reported as null or false rather than thrown.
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

import com.norrilia.android.config.AppConfig;
import com.norrilia.android.models.Media;

public class MediaDAO {
 
	// Database fields
	public static String TABLE_NAME = "media";
	public static final String ID = "id";
	public static final String EXT_ID = "extId";
	public static final String FILENAME = "filename";
	public static final String CREATED = "created";
	public static final String PUBLIC = "public";
	public static final String SIZE = "size";
	public static final String LOCAL_PATH = "local_path";

	/**
	 * public defaults to 1 and size to 0. insert and update never set public or created, so new
	 * rows take public 1 and a NULL created.
	 */
	public static final String CREATE_STATEMENT = "CREATE TABLE " + TABLE_NAME
			+ "(" + ID + " INTEGER PRIMARY KEY  NOT NULL ," + EXT_ID
			+ " VARCHAR," + FILENAME + " VARCHAR," + CREATED + " VARCHAR,"
			+ PUBLIC + " INTEGER DEFAULT(1)," + SIZE + " INTEGER DEFAULT (0),"
			+ LOCAL_PATH + " VARCHAR " + ")";

	public static void createDB(SQLiteDatabase db) {
		if (AppConfig.isDebug())
			Log.d("BaseDAO.onCreate", "MediaDAO:" + CREATE_STATEMENT);
		db.execSQL(CREATE_STATEMENT);
		// The index on extId serves loadExt and getId, which look rows up by that column.
		db.execSQL("Create Index " + TABLE_NAME + "_" + EXT_ID + "_ID"
				+ " ON " + TABLE_NAME + "(" + EXT_ID + ")");
	}

	public static void onUpgrade(SQLiteDatabase db, int oldVersion,
			int newVersion) {
		if (AppConfig.isDebug())
			Log.d("MediaDAO.onUpgrade", oldVersion + ":" + newVersion + ":" + db);

		// Any database older than version 11 gets the table here. For example, upgrading from 10
		// to 12 runs createDB once, while upgrading from 11 or later changes nothing.
		if (oldVersion < 11) {
			createDB(db);
		}
	}
	
	private DatabaseHelper mDbHelper;
	private SQLiteDatabase mDb;
	private final Context mCtx;

	public MediaDAO(Context ctx) {
		this.mCtx = ctx;
	}

	/**
	 * Each call builds a new helper and writable handle, and every public method pairs it with
	 * close() in its finally block.
	 */
	private void open() throws SQLException {
		mDbHelper = new DatabaseHelper(mCtx);
		mDb = mDbHelper.getWritableDatabase();
	}

	private void close() {
		mDbHelper.close();
	}

	public Media insert(Media media) {
		try {
			open();
			mDb.beginTransaction();

			ContentValues initialValues = new ContentValues();
			initialValues.put(EXT_ID, media.getExtId());
			initialValues.put(FILENAME, media.getFilename());
			initialValues.put(SIZE, media.getSize());
			initialValues.put(LOCAL_PATH, media.getLocalPath());
			
			// SQLiteDatabase.insert returns the new row id, or -1 when the row could not be
			// inserted. That value is stored on media either way.
			long id = mDb.insert(TABLE_NAME, null, initialValues);
			media.setId(id);

			mDb.setTransactionSuccessful();
			if (AppConfig.isDebug())
				Log.d("MediaDAO.insert", media.toString());
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		} finally {
			// endTransaction commits only if setTransactionSuccessful was reached, so an exception
			// before it rolls the insert back. The isOpen check covers open() failing before a
			// usable handle exists.
			if (mDb != null && mDb.isOpen())
				mDb.endTransaction();
			this.close();
		}
		return media;
	}
	
	public boolean update(Media media) {		
		try {
			open();
			mDb.beginTransaction();

			ContentValues initialValues = new ContentValues();
			initialValues.put(EXT_ID, media.getExtId());
			initialValues.put(FILENAME, media.getFilename());
			initialValues.put(SIZE, media.getSize());
			initialValues.put(LOCAL_PATH, media.getLocalPath());
			
			// Rows are matched on id, so media must carry the id set by insert. When no row
			// matches, nothing changes and the method still returns true.
			mDb.update(TABLE_NAME, initialValues, ID + "=" + media.getId(), null);

			mDb.setTransactionSuccessful();
			if (AppConfig.isDebug())
				Log.d("MediaDAO.update", media.toString());
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		} finally {
			if (mDb != null && mDb.isOpen())
				mDb.endTransaction();
			this.close();
		}
		return true;		
	}
	
	/**
	 * Removes every media row. Only SQLiteException is caught, so other runtime errors propagate
	 * after the finally block closes the helper.
	 */
	public boolean deleteAll() {
		try {
			open();
			mDb.beginTransaction();
			String query = "delete from " + TABLE_NAME;
			if (AppConfig.isDebug())
				Log.d("MediaDAO.deleteAll", query);
			
			mDb.execSQL(query);
			mDb.setTransactionSuccessful();
		} catch (SQLiteException e) {
			e.printStackTrace();
			return false;
		} finally {
			if (mDb != null && mDb.isOpen())
				mDb.endTransaction();
			this.close();
		}
		return true;
	}
	
	public boolean delete(long id) {
		try {
			open();
			mDb.beginTransaction();
			String query = "delete from " + TABLE_NAME
					+ " where "+ID+"="+id;
			if (AppConfig.isDebug())
				Log.d("MediaDAO.delete", query);
			
			mDb.execSQL(query);
			mDb.setTransactionSuccessful();
		} catch (SQLiteException e) {
			e.printStackTrace();
			return false;
		} finally {
			if (mDb != null && mDb.isOpen())
				mDb.endTransaction();
			this.close();
		}
		return true;
	}	
		
	/**
	 * Returns null both when no row has this id and when the query fails.
	 */
	public Media load(long id) {
		Media media = null;
		Cursor c = null;
		try {
			open();

			StringBuilder query = new StringBuilder();
			query.append("select * from ").append(TABLE_NAME);
			query.append(" where " + ID + "="+id);

			if (AppConfig.isDebug())
				Log.d("MediaDAO.load", query.toString());
			c = mDb.rawQuery(query.toString(), null);

			if (c.moveToFirst()) {
				media = createMediaFromCursor(c);
			}

		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (c != null && !c.isClosed())
				c.close();
			this.close();
		}
		return media;
	}
	
	public Media loadExt(String extId) {
		Media media = null;
		Cursor c = null;
		try {
			open();

			StringBuilder query = new StringBuilder();
			query.append("select * from ").append(TABLE_NAME);
			query.append(" where " + EXT_ID + "=?");

			if (AppConfig.isDebug())
				Log.d("MediaDAO", "loadExt:" + query.toString());
			// extId is bound as an argument. String.valueOf turns a null extId into the text
			// "null", which is then the value searched for.
			c = mDb.rawQuery(query.toString(), new String[] { String.valueOf(extId) });

			if (c.moveToFirst()) {
				media = createMediaFromCursor(c);
			}

		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (c != null && !c.isClosed())
				c.close();
			this.close();
		}
		return media;
	}
	
	public Long getId(String extId) {
		Long id = null;
		Cursor c = null;
		try {
			open();

			StringBuilder query = new StringBuilder();
			query.append("select ").append("id").append(" from ").append(TABLE_NAME);
			query.append(" where " + EXT_ID + "=?");

			if (AppConfig.isDebug())
				Log.d("MediaDAO", "getId:" + query.toString());
			c = mDb.rawQuery(query.toString(), new String[] { String.valueOf(extId) });

			if (c.moveToFirst()) {
				// If several rows share the extId, only the first row's id is returned.
				id = c.getLong(c.getColumnIndex("id"));
			}

		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (c != null && !c.isClosed())
				c.close();
			this.close();
		}
		return id;
	}
	
	/**
	 * Columns are read by name, so this works with any select * row from this table. It returns
	 * null if any column lookup or read throws.
	 */
	private Media createMediaFromCursor(Cursor c) {
		Media media = null;
		try {
			long id = c.getLong(c.getColumnIndex(ID));
			String externalId = c.getString(c.getColumnIndex(EXT_ID));
			String created = c.getString(c.getColumnIndex(CREATED));
			String filename = c.getString(c.getColumnIndex(FILENAME));
			int size = c.getInt(c.getColumnIndex(SIZE));
			String localPath = c.getString(c.getColumnIndex(LOCAL_PATH));
			
			media = new Media();
			media.setId(id);
			media.setExtId(externalId);
			media.setFilename(filename);			
			media.setSize(size);
			media.setLocalPath(localPath);
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
		return media;
	}
	
	/**
	 * Opens the database named and versioned by BaseDAO's constants. Its create and upgrade hooks
	 * do nothing, so the table comes only from createDB.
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

}
