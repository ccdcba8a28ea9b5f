/*
 * Stores contacts in a SQLite table and reads them back as Contact objects. Each instance method
 * that touches data opens a new DatabaseHelper, uses the connection it returns and closes it in
 * its finally block, so no connection outlives a call. Writes run inside a transaction that
 * commits only when setTransactionSuccessful is reached; an exception skips that call, so
 * endTransaction rolls the work back. The static createDB builds the table and indexes, and
 * createContactFromCursor turns each result row into an object. Caught failures are printed and
 * returned as null or false, but several methods catch only SQLiteException, so other runtime
 * errors still leave them.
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
import com.norrilia.android.models.Contact;

import java.util.ArrayList;
import java.util.List;

public class ContactDAO {

	/**
	 * Used by every statement here and by the index names that createDB builds from it.
	 */
	public static String TABLE_NAME = "contact";
	
	public static final String ID = "id";
	public static final String EXT_CONTACT_ID = "extContactId";
	public static final String EXT_ACCOUNT_ID = "extAccountID";
	public static final String NAME = "name";
	public static final String EMAIL = "email";
	public static final String STATUS = "status";
	public static final String AVATAR = "avatar";
	public static final String INVITER = "inviter";

	/**
	 * id is INTEGER PRIMARY KEY, so SQLite assigns it when a row leaves it out, which insert does.
	 * status and inviter become 0 when a row omits them.
	 */
	public static final String CREATE_STATEMENT = "CREATE TABLE "+TABLE_NAME+"("+
			ID+" INTEGER PRIMARY KEY  NOT NULL ,"+
			EXT_CONTACT_ID+" VARCHAR,"+
			EXT_ACCOUNT_ID+" VARCHAR,"+
			NAME+" VARCHAR,"+
			EMAIL+" VARCHAR,"+
			STATUS+" INTEGER DEFAULT (0) ,"+
			AVATAR+" VARCHAR,"+ 
			INVITER+" INTEGER DEFAULT (0))";
	
	/**
	 * Context from the constructor, handed to a new DatabaseHelper on every open.
	 */
	private final Context mCtx;

	// Table creation and upgrades are driven through the static createDB and onUpgrade methods
	private static class DatabaseHelper extends SQLiteOpenHelper {

		/**
		 * Opens the database file and version named in BaseDAO. Because onCreate and onUpgrade
		 * below do nothing, opening through this helper never builds or alters the contact table
		 * itself.
		 */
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
	
	/**
	 * Connection and helper of the current call. open replaces both each time, so they hold one
	 * call's state at a time and carry nothing useful from one call to the next.
	 */
	private SQLiteDatabase mDb;
	private DatabaseHelper mDbHelper;
	
	//Create tables
	public static void createDB(SQLiteDatabase db){
		if (AppConfig.isDebug())
			Log.d("BaseDAO.onCreate", "ContactDAO:"+CREATE_STATEMENT);
		// The table must exist before the indexes that refer to it. Plain CREATE TABLE fails if
		// the table is already there, so this expects a database without it.
		db.execSQL(CREATE_STATEMENT);
		// Index names join table and column, for example contact_extContactId_ID. They cover
		// extContactId, status and email, the columns that several lookups and loadActiveOrPending
		// filter on.
		db.execSQL("Create Index "+TABLE_NAME+"_"+EXT_CONTACT_ID+"_ID ON "+TABLE_NAME+"("+EXT_CONTACT_ID+")");
		db.execSQL("Create Index "+TABLE_NAME+"_"+STATUS+"_ID ON "+TABLE_NAME+"("+STATUS+")");
		db.execSQL("Create Index "+TABLE_NAME+"_"+EMAIL+"_ID ON "+TABLE_NAME+"("+EMAIL+")");
	}
	
	/**
	 * Leaves the schema unchanged for every version pair and only logs both numbers when debug is
	 * on.
	 */
	public static void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion){
		if (AppConfig.isDebug())
			Log.d("ContactDAO.onUpgrade", oldVersion+":"+newVersion+":"+db);
	}
	
	public ContactDAO(Context ctx) {
		this.mCtx = ctx;
	}

	// ---opens the database---
	private void open() throws SQLException {
		// A fresh helper per call. getWritableDatabase can throw here, before any transaction has
		// begun.
		mDbHelper = new DatabaseHelper(mCtx);
		mDb = mDbHelper.getWritableDatabase();
	}

	// ---closes the database----
	private void close() {
		// Closing the helper also closes the connection it handed out, which is why every finally
		// calls this last, after the cursor or transaction is finished.
		mDbHelper.close();
	}
	
	//insert the object and set its new id. Returns null on failure
	public Contact insert(Contact contact){
		try{
			open();
			mDb.beginTransaction();
			ContentValues values = new ContentValues();
			values.put(EXT_CONTACT_ID, contact.getExtContactId());
			values.put(EXT_ACCOUNT_ID, contact.getExtAccountId());
			values.put(NAME, contact.getName());
			values.put(EMAIL, contact.getEmail());
			values.put(STATUS, contact.getStatus());
			values.put(AVATAR, contact.getAvatar());
			// Stored as 1 or 0; createContactFromCursor reads only 1 back as true.
			values.put(INVITER, contact.isInviter()?1:0);
			// SQLiteDatabase.insert reports a failed row by returning -1 instead of throwing. The
			// contact then gets id -1 and is still returned; null comes only from an exception,
			// such as a null contact or a failed open.
			long id = mDb.insert(TABLE_NAME, null, values);
			contact.setId(id);
			mDb.setTransactionSuccessful();
			if (AppConfig.isDebug())
				Log.d("ContactDAO.insert", contact.toString());
		}catch(Exception ex){
			ex.printStackTrace();
			contact = null;
		}finally{
			// If open threw, mDb is null or a connection already closed by an earlier call, and
			// this check keeps endTransaction off it.
			if (mDb != null && mDb.isOpen()){
				mDb.endTransaction();
			}
			// Runs after the transaction ends, so the connection is never closed while a
			// transaction is still open on it.
			close();
		}
		return contact;
	}
	
	//update the object. Make sure object is NOT null and has id.
	public boolean update(Contact contact){
		// Turns false only on a caught exception. The count of changed rows is not checked, so an
		// id with no row still gives true.
		boolean success = true;
		try{
			open();
			mDb.beginTransaction();
			ContentValues values = new ContentValues();
			values.put(EXT_CONTACT_ID, contact.getExtContactId());
			values.put(EXT_ACCOUNT_ID, contact.getExtAccountId());
			values.put(NAME, contact.getName());
			values.put(EMAIL, contact.getEmail());
			values.put(STATUS, contact.getStatus());
			values.put(AVATAR, contact.getAvatar());
			values.put(INVITER, contact.isInviter()?1:0);
			// The where clause is built from the id, for example id 5 gives "id=5". Every listed
			// column is overwritten, and a null getter value stores NULL.
			mDb.update(TABLE_NAME, values, ID+"="+contact.getId(), null);
			mDb.setTransactionSuccessful();
			if (AppConfig.isDebug())
				Log.d("ContactDAO.update", contact.toString());
		}catch(Exception ex){
			success = false;
			ex.printStackTrace();
		}finally{
			if (mDb != null && mDb.isOpen()){
				mDb.endTransaction();
			}
			close();
		}
		
		return success;
	}
	
	//update the status of the contact with the given id
	public boolean updateStatus(long id, int status){
		try{
			open();
			mDb.beginTransaction();
			StringBuilder sb = new StringBuilder();
			sb.append("update ").append(TABLE_NAME);
			// For id 7 and status 2 the statement reads "update contact set status=2 where id=7".
			sb.append(" set ").append(STATUS).append("=").append(status);
			sb.append(" where ").append(ID).append("=").append(id);
			if (AppConfig.isDebug())
				Log.d("ContactDAO.updateStatus", sb.toString());
			mDb.execSQL(sb.toString());
			mDb.setTransactionSuccessful();
		}catch(SQLiteException ex){
			ex.printStackTrace();
			// The return still runs the finally block first, so the transaction is ended without
			// commit and the helper closed.
			return false;
		}finally{
			if (mDb != null && mDb.isOpen()){
				mDb.endTransaction();
			}
			close();
		}
		return true;
	}
	
	//delete all
	public boolean deleteAll(){
		try{
			open();
			mDb.beginTransaction();
			// Without a where clause this removes every row but keeps the table and its indexes.
			String sql = "delete from "+TABLE_NAME;
			if (AppConfig.isDebug())
				Log.d("ContactDAO.deleteAll", sql);
			mDb.execSQL(sql);
			mDb.setTransactionSuccessful();
		}catch(SQLiteException ex){
			ex.printStackTrace();
			return false;
		}finally{
			if (mDb != null && mDb.isOpen()){
				mDb.endTransaction();
			}
			close();
		}
		return true;
	}
	
	//delete the contact with the given id
	public boolean delete(long id){
		try{
			open();
			mDb.beginTransaction();
			// For id 4 this reads "delete from contact where id=4". An id with no row removes
			// nothing and still returns true.
			String sql = "delete from "+TABLE_NAME+" where "+ID+"="+id;
			if (AppConfig.isDebug())
				Log.d("ContactDAO.delete", sql);
			mDb.execSQL(sql);
			mDb.setTransactionSuccessful();
		}catch(SQLiteException ex){
			ex.printStackTrace();
			return false;
		}finally{
			if (mDb != null && mDb.isOpen()){
				mDb.endTransaction();
			}
			close();
		}
		return true;
	}
	
	//load an object from the database
	public Contact load(long id){
		Contact contact = null;
		Cursor cursor = null;
		try{
			open();
			StringBuilder sb = new StringBuilder();
			sb.append("select *").append(" from ").append(TABLE_NAME);
			sb.append(" where ").append(ID).append("=").append(id);
			if (AppConfig.isDebug())
				Log.d("ContactDAO.load", sb.toString());
			cursor = mDb.rawQuery(sb.toString(), null);
			// No matching row gives null. The finally block still closes the cursor and the helper
			// before the return completes.
			if (!cursor.moveToFirst())
				return null;
			contact = createContactFromCursor(cursor);
		}catch (Exception ex){
			// Other errors are only printed, and contact stays null.
			ex.printStackTrace();
		}finally {
			if (cursor!=null && !cursor.isClosed())
				cursor.close();
			close();
		}
		return contact;
	}
	
	//load an object from the database
	public Contact loadByExt(String extId){
		Contact contact = null;
		Cursor cursor = null;
		try{
			open();
			StringBuilder sb = new StringBuilder();
			sb.append("select *").append(" from ").append(TABLE_NAME);
			sb.append(" where ").append(EXT_CONTACT_ID).append("=?");
			if (AppConfig.isDebug())
				Log.d("ContactDAO.loadByExt", sb.toString());
			// The value is bound as an argument. String.valueOf turns a null extId into the text
			// "null", so only a row holding that text would match. Only the first matching row is
			// used.
			cursor = mDb.rawQuery(sb.toString(), new String[]{String.valueOf(extId)});
			if (!cursor.moveToFirst())
				return null;
			contact = createContactFromCursor(cursor);
		}catch (Exception ex){
			ex.printStackTrace();
		}finally {
			if (cursor!=null && !cursor.isClosed())
				cursor.close();
			close();
		}
		return contact;
	}
	
	//build a contact from the cursor's current row
	private Contact createContactFromCursor(Cursor cursor){
		Contact contact;
		try{
			// getColumnIndex returns -1 for a column the cursor lacks, and the getter then throws;
			// the catch turns that into a null result. Callers therefore select all columns.
			long id = cursor.getLong(cursor.getColumnIndex(ID));
			String extContactId = cursor.getString(cursor.getColumnIndex(EXT_CONTACT_ID));
			String extAccountId = cursor.getString(cursor.getColumnIndex(EXT_ACCOUNT_ID));
			String name = cursor.getString(cursor.getColumnIndex(NAME));
			String email = cursor.getString(cursor.getColumnIndex(EMAIL));
			int status = cursor.getInt(cursor.getColumnIndex(STATUS));
			String avatar = cursor.getString(cursor.getColumnIndex(AVATAR));
			// Any stored value other than 1 reads as false.
			boolean inviter = cursor.getInt(cursor.getColumnIndex(INVITER))==1;
			contact = new Contact();
			contact.setId(id);
			contact.setExtContactId(extContactId);
			contact.setExtAccountId(extAccountId);
			contact.setName(name);
			contact.setEmail(email);
			contact.setStatus(status);
			contact.setAvatar(avatar);
			contact.setInviter(inviter);
			// Every contact built here has setChecklistContact(true).
			contact.setChecklistContact(true);
		}catch(Exception ex){
			ex.printStackTrace();
			contact = null;
		}
		
		return contact;
	}
	
	/**
	 * Returns the extContactId of the row with this local id. It returns null when there is no row
	 * or on any exception.
	 */
	public String getContactId(long id){
		Cursor cursor = null;
		try{
			open();
			StringBuilder sb = new StringBuilder();
			sb.append("select ").append(EXT_CONTACT_ID).append(" from ").append(TABLE_NAME);
			sb.append(" where id=").append(id);
			if (AppConfig.isDebug())
				Log.d("ContactDAO.getContactId", sb.toString());
			cursor = mDb.rawQuery(sb.toString(), null);
			if (!cursor.moveToFirst())
				return null;
			String value = cursor.getString(cursor.getColumnIndex(EXT_CONTACT_ID));
			return value;
		}catch(Exception e){
			e.printStackTrace();
			return null;
		}finally{
			if (cursor!=null && !cursor.isClosed())
				cursor.close();
			close();
		}
	}
	
	/**
	 * Looks up the local id for an external contact id. It reads the id with getInt into an
	 * Integer, while getIdByContactId runs the same query and returns a Long.
	 */
	public Integer getContactId(String extContactId){
		Cursor cursor = null;
		try{
			open();
			StringBuilder sb = new StringBuilder();
			sb.append("select ").append(ID).append(" from ").append(TABLE_NAME);
			sb.append(" where ").append(EXT_CONTACT_ID).append("=?");
			if (AppConfig.isDebug())
				Log.d("ContactDAO.getContactId", sb.toString());
			cursor = mDb.rawQuery(sb.toString(), new String[]{String.valueOf(extContactId)});
			if (!cursor.moveToFirst())
				return null;
			Integer value = cursor.getInt(cursor.getColumnIndex(ID));
			return value;
		}catch(Exception e){
			e.printStackTrace();
			return null;
		}finally{
			if (cursor!=null && !cursor.isClosed())
				cursor.close();
			close();
		}
	}
	
	/**
	 * Same lookup as getContactId(long) but returns the extAccountId column.
	 */
	public String getAccountId(long id){
		Cursor cursor = null;
		try{
			open();
			StringBuilder sb = new StringBuilder();
			sb.append("select ").append(EXT_ACCOUNT_ID).append(" from ").append(TABLE_NAME);
			sb.append(" where id=").append(id);
			if (AppConfig.isDebug())
				Log.d("ContactDAO.getAccountId", sb.toString());
			cursor = mDb.rawQuery(sb.toString(), null);
			if (!cursor.moveToFirst())
				return null;
			String value = cursor.getString(cursor.getColumnIndex(EXT_ACCOUNT_ID));
			return value;
		}catch(Exception e){
			e.printStackTrace();
			return null;
		}finally{
			if (cursor!=null && !cursor.isClosed())
				cursor.close();
			close();
		}
	}
	
	/**
	 * Changes only extContactId of the row with this id and leaves its other columns as they are.
	 * An id with no row still returns true.
	 */
	public boolean updateExtContactId(long id, String extContactId){
		try{
			open();
			mDb.beginTransaction();
			if (AppConfig.isDebug())
				Log.d("ContactDAO.updateExtContactId", id+":"+extContactId);
			ContentValues values = new ContentValues();
			values.put(EXT_CONTACT_ID, extContactId);
			mDb.update(TABLE_NAME, values, ID+"="+id, null);
			mDb.setTransactionSuccessful();
		}catch(Exception e){
			e.printStackTrace();
			return false;
		}finally{
			if (mDb!=null && mDb.isOpen()){
				mDb.endTransaction();
			}
			close();
		}
		
		return true;
	}
	
	/**
	 * Returns the id of the first row whose extContactId matches, or null when none matches or any
	 * exception occurs.
	 */
	public Long getIdByContactId(String extContactId){
		Cursor cursor = null;
		try{
			open();
			StringBuilder sb = new StringBuilder();
			sb.append("select ").append(ID).append(" from "+TABLE_NAME);
			sb.append(" where ").append(EXT_CONTACT_ID).append("=?");
			if (AppConfig.isDebug())
				Log.d("ContactDAO.getIdByContactId", sb.toString());
			cursor = mDb.rawQuery(sb.toString(), new String[]{String.valueOf(extContactId)});
			if (!cursor.moveToFirst())
				return null;
			long value = cursor.getLong(cursor.getColumnIndex(ID));
			return value;
		}catch(Exception e){
			e.printStackTrace();
			return null;
		}finally{
			if (cursor!=null && !cursor.isClosed())
				cursor.close();
			close();
		}
	}
	
	/**
	 * Same as getIdByContactId but matches extAccountId, which createDB gives no index.
	 */
	public Long getIdByAccountId(String extAccountId){
		Cursor cursor = null;
		try{
			open();
			StringBuilder sb = new StringBuilder();
			sb.append("select ").append(ID).append(" from "+TABLE_NAME);
			sb.append(" where ").append(EXT_ACCOUNT_ID).append("=?");
			if (AppConfig.isDebug())
				Log.d("ContactDAO", "getIdByAccountId:"+sb.toString());
			cursor = mDb.rawQuery(sb.toString(), new String[]{String.valueOf(extAccountId)});
			if (!cursor.moveToFirst())
				return null;
			long value = cursor.getLong(cursor.getColumnIndex(ID));
			return value;
		}catch(Exception e){
			e.printStackTrace();
			return null;
		}finally{
			if (cursor!=null && !cursor.isClosed())
				cursor.close();
			close();
		}
	}
	
	/**
	 * Returns contacts with status 0 or 1 sorted by name ascending. The list is empty when no row
	 * matches, and the method returns null on a SQLiteException.
	 */
	public List<Contact> loadActiveOrPending(String search){
		List<Contact> contacts = new ArrayList<Contact>();
		Cursor cursor = null;
		try{
			open();
			StringBuilder sb = new StringBuilder();
			sb.append("select * from "+TABLE_NAME);
			// The condition needs no parentheses because nothing else is combined with the OR.
			sb.append(" where "+ContactDAO.STATUS+"=0 OR ");
			sb.append(ContactDAO.STATUS+"=1");
            sb.append(" order by ").append(ContactDAO.NAME+" ASC");
			if (AppConfig.isDebug())
				Log.d("ContactDAO", "loadActiveOrPending:"+sb.toString());
			cursor = mDb.rawQuery(sb.toString(),  null);
			if (cursor.moveToFirst()){
				do{
					Contact contact = createContactFromCursor(cursor);
					contacts.add(contact);
				}while(cursor.moveToNext());
			}
		}catch(SQLiteException e){
			e.printStackTrace();
			return null;
		}finally{
			if (cursor!=null && !cursor.isClosed())
				cursor.close();
			close();
		}
		
		return contacts;
	}
	
	/**
	 * contactIds is placed into the IN list as given, for example "3,5,9" gives "where id  in
	 * (3,5,9)". With no order by, rows come back in SQLite's own order. Any exception returns
	 * null.
	 */
	public List<Contact> loadActiveOrPendingFromContactIds(String contactIds, boolean ignorePending){
		List<Contact> contacts = new ArrayList<Contact>();
		Cursor cursor = null;
		try{
			open();
			StringBuilder sb = new StringBuilder();
			sb.append("select * from "+TABLE_NAME);
			sb.append(" where id  in (" + contactIds + ")");
			if (AppConfig.isDebug())
				Log.d("ContactDAO", "loadActiveOrPendingFromContactsIds:" + sb.toString());
			cursor = mDb.rawQuery(sb.toString(), null);
			if (cursor.moveToFirst()){
				do{
					Contact contact = createContactFromCursor(cursor);
					// A row is kept unless it is both pending and ignorePending is set. With
					// ignorePending false, every row is kept.
					if(!(contact.isPending() && ignorePending)) contacts.add(contact);
				}while(cursor.moveToNext());
			}
		}catch(Exception e){
			e.printStackTrace();
			return null;
		}finally{
			if (cursor!=null && !cursor.isClosed())
				cursor.close();
			close();
		}

		return contacts;
	}
	
	/**
	 * True as soon as any row has this email. A SQLiteException also gives false, the same answer
	 * as no match.
	 */
	public boolean exists(String email){
		Cursor cursor = null;
		try{
			boolean exists = false;
			open();
			StringBuilder sb = new StringBuilder();
			sb.append("select ").append(ID).append(" from "+TABLE_NAME);
			sb.append(" where ").append(ContactDAO.EMAIL).append("=?");
			if (AppConfig.isDebug())
				Log.d("ContactDAO.exists", sb.toString());
			cursor = mDb.rawQuery(sb.toString(), new String[]{String.valueOf(email)});
			if (cursor.moveToFirst()){
				exists = true;
			}
			return exists;
		}catch(SQLiteException e){
			e.printStackTrace();
			return false;
		}finally{
			if (cursor!=null && !cursor.isClosed())
				cursor.close();
			close();
		}
	}
	
	/**
	 * Returns the first contact with this email, or null when none matches or on a
	 * SQLiteException.
	 */
	public Contact loadByEmail(String email){
		Cursor cursor = null;
		try{
			open();
			StringBuilder sb = new StringBuilder();
			sb.append("select * from "+TABLE_NAME);
			sb.append(" where ").append(ContactDAO.EMAIL).append("=?");
			if (AppConfig.isDebug())
				Log.d("ContactDAO.loadByEmail", sb.toString());
			cursor = mDb.rawQuery(sb.toString(), new String[]{String.valueOf(email)});
			if (!cursor.moveToFirst())
				return null;
			Contact contact = createContactFromCursor(cursor);
			return contact;
		}catch(SQLiteException e){
			e.printStackTrace();
			return null;
		}finally{
			if (cursor!=null && !cursor.isClosed())
				cursor.close();
			close();
		}
	}
	
	/**
	 * Returns the first contact whose extAccountId matches, or null when none matches or on a
	 * SQLiteException.
	 */
	public Contact loadByAccountId(String accountId){
		Cursor cursor = null;
		try{
			open();
			StringBuilder sb = new StringBuilder();
			sb.append("select * from "+TABLE_NAME);
			sb.append(" where ").append(ContactDAO.EXT_ACCOUNT_ID).append("=?");
			if (AppConfig.isDebug())
				Log.d("ContactDAO", "loadByAccountId"+sb.toString());
			cursor = mDb.rawQuery(sb.toString(), new String[]{String.valueOf(accountId)});
			if (!cursor.moveToFirst())
				return null;
			Contact contact = createContactFromCursor(cursor);
			return contact;
		}catch(SQLiteException e){
			e.printStackTrace();
			return null;
		}finally{
			if (cursor!=null && !cursor.isClosed())
				cursor.close();
			close();
		}
	}
	
	/**
	 * Takes an int id, while the other id lookups take a long. Only the avatar column is selected,
	 * so it is read by index 0, and no row leaves it null.
	 */
	public String getAvatar(int contactId){
		Cursor cursor = null;
		try{
			open();
			StringBuilder sb = new StringBuilder();
			sb.append("select avatar from "+TABLE_NAME);
			sb.append(" where id=").append(contactId);
			if (AppConfig.isDebug())
				Log.d("ContactDAO.getAvatar", sb.toString());
			cursor = mDb.rawQuery(sb.toString(), null);
			String avatar = null;
			if (cursor.moveToFirst()){
				avatar = cursor.getString(0);
			}
			return avatar;
		}catch(SQLiteException e){
			e.printStackTrace();
			return null;
		}finally{
			if (cursor!=null && !cursor.isClosed())
				cursor.close();
			close();
		}
	}
	
	public String getContactExtId(long contactId){
		Cursor cursor = null;
		try{
			open();
			StringBuilder sb = new StringBuilder();
			sb.append("select "+EXT_CONTACT_ID+" from "+TABLE_NAME);
			// The id is sent as quoted text, for example id='7'. SQLite applies the integer
			// column's affinity to that text, so it matches the row with id 7, the same row
			// getContactId(long) finds.
			sb.append(" where id='").append(contactId+"'");
			if (AppConfig.isDebug())
				Log.d("ContactDAO", "getContactExtId:"+sb.toString());
			cursor = mDb.rawQuery(sb.toString(), null);
			if (!cursor.moveToFirst())
				return null;
			String contactExtId = cursor.getString(cursor.getColumnIndex(ContactDAO.EXT_CONTACT_ID));
			return contactExtId;
		}catch(Exception e){
			e.printStackTrace();
			return null;
		}finally{
			if (cursor!=null && !cursor.isClosed())
				cursor.close();
			close();
		}
	}
	
}
