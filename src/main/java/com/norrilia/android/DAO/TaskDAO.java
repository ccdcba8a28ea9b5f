/*
 * Stores checklist tasks in one SQLite table. Each row points to its parent by id, top-level rows
 * have parent 0, and siblings are ordered by an integer position column. The static members define
 * the schema and migrate it. Most public methods build a fresh SQLiteOpenHelper, run one statement
 * (writes inside their own transaction) and close the helper before returning; only the cursor
 * from the keyword search outlives its call. Rows whose status is -1 are left out of most reads,
 * and inserts or moves are built from separate position-shifting, count-updating and row-updating
 * calls that each commit on their own. Instance methods catch exceptions and report failure
 * through values such as null, false, -1 or 0.
 */
package com.norrilia.android.DAO;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.CursorWrapper;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.norrilia.android.config.AppConfig;
import com.norrilia.android.log.ChecklistLogger;
import com.norrilia.android.models.Task;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

public class TaskDAO {
	
	public static String TABLE_NAME = "task";

	public static final String ID = "id";
	public static final String EXT_ID = "extId";
	public static final String OWNER_ID = "ownerId";
	public static final String PARENT_ID = "parentId";
	public static final String TOP_ID = "topId";
	public static final String NAME = "name";
	public static final String CREATED = "created";
	public static final String TIMESTAMP = "timestamp";
	public static final String STATUS = "status";
	public static final String IMPORTANCE = "importance";
	public static final String DUE_DATE = "dueDate";
	public static final String DUE_TIME = "dueTime";
	public static final String REMINDER_TYPE = "reminderType";
	public static final String REMINDER_VALUE = "reminderValue";
	public static final String REMINDER_WHEN = "reminderWhen";
	public static final String REMINDER_TERM = "reminderTerm";
	public static final String POSITION = "position";
	public static final String NOTES = "notes";
	public static final String EXCERPT = "excerpt";
	public static final String TIPS = "tips";
	public static final String MEDIAS = "medias";
	public static final String PICTURE = "picture";
	public static final String IS_PUBLIC = "isPublic";
	public static final String EXPERT_NAME = "expertName";
	public static final String EXPERT_URL = "expertURL";
	public static final String URL = "url";
	public static final String SHARE_CODE = "shareCode";
	public static final String TAGS = "tags";
	public static final String LANGUAGE = "language";
	public static final String ASSIGNED_TO = "assignedTo";
	public static final String ASSIGNED_TO_AVATAR = "assignedToAvatar";
	public static final String SHARED_CONTACTS = "sharedContacts";
	public static final String SHARED_ACCOUNTS = "sharedAccounts";
	public static final String ORIGINAL_ID = "originalId";
	public static final String SYNC = "sync";
	/**
	 * Holds a stored count of a task's direct children. It is changed only by addTask and the two
	 * updateSubtasksCount overloads; nothing in this class recounts it from the rows.
	 */
	public static final String SUBTASKS_COUNT = "subtasks_count";
	
	/**
	 * Used as a column expression, this counts rows and names the result column count;
	 * countChildren reads it by index 0.
	 */
	public static final String COUNT = "count(*) count";
	
	/**
	 * Used by createDB for a new database, so it already has every column the upgrade steps add.
	 * id is INTEGER PRIMARY KEY, so SQLite fills it in when addTask leaves it out; sync defaults
	 * to 1 and isPublic has no default.
	 */
	public static final String CREATE_STATEMENT = 			
			"CREATE TABLE " + TABLE_NAME + 
			"(" +
			ID +" INTEGER PRIMARY KEY  NOT NULL ," + 
			OWNER_ID + " INTEGER DEFAULT (0) ," + 
			PARENT_ID + " INTEGER DEFAULT (0) ," +
			TOP_ID + " INTEGER DEFAULT (0) ," +
			NAME + " VARCHAR," +
			CREATED + " VARCHAR," +
			TIMESTAMP + " VARCHAR," +
			STATUS + " INTEGER DEFAULT (0) ," +
			IMPORTANCE + " INTEGER DEFAULT (0) ," +
			DUE_DATE + " VARCHAR," +
			DUE_TIME + " VARCHAR," +
			REMINDER_TYPE + " VARCHAR," +
			REMINDER_VALUE + " VARCHAR," +
			REMINDER_WHEN + " VARCHAR," +
			REMINDER_TERM + " VARCHAR," +
			POSITION + " INTEGER DEFAULT (0) ," +
			NOTES + " VARCHAR," +
			EXCERPT + " VARCHAR," +
			TIPS + " VARCHAR," +
			MEDIAS + " VARCHAR," +
			PICTURE + " VARCHAR," +
			IS_PUBLIC + " INTEGER," +
			EXPERT_NAME + " VARCHAR," +
			EXPERT_URL + " VARCHAR," +
			URL + " VARCHAR," +
			SHARE_CODE + " VARCHAR," +
			TAGS + " VARCHAR," +
			LANGUAGE + " VARCHAR," +
			ASSIGNED_TO + " INTEGER DEFAULT(0)," +
			ASSIGNED_TO_AVATAR + " VARCHAR," +
			SHARED_CONTACTS + " VARCHAR," +
			SHARED_ACCOUNTS + " VARCHAR," +
			ORIGINAL_ID + " VARCHAR, " +
			EXT_ID + " VARCHAR," +
			SYNC + " INTEGER DEFAULT(1)," +
			SUBTASKS_COUNT + " INTEGER DEFAULT (0)" +
			")";
	
    /**
     * Creates the task table with its indexes.
     */
    public static void createDB(SQLiteDatabase db) {
    	// Each index is named after its column, so the parent index becomes task_parentId_ID;
    	// together they cover the columns the queries below filter or sort on. The plain CREATE
    	// TABLE throws if the table already exists.
    	if (AppConfig.isDebug()) Log.d("TaskDAO.createDB", "TaskDAO:" + CREATE_STATEMENT);
		db.execSQL(CREATE_STATEMENT);
		
		db.execSQL("Create Index " + TABLE_NAME + "_" +  PARENT_ID + "_ID ON " + TABLE_NAME + "(" + PARENT_ID + ")");
		db.execSQL("Create Index " + TABLE_NAME + "_" +  POSITION + "_ID ON " + TABLE_NAME + "(" + POSITION + ")");
		db.execSQL("Create Index " + TABLE_NAME + "_" +  STATUS + "_ID ON " + TABLE_NAME + "(" + STATUS + ")");
		db.execSQL("Create Index " + TABLE_NAME + "_" +  IMPORTANCE + "_ID ON " + TABLE_NAME + "(" + IMPORTANCE + ")");
		db.execSQL("Create Index " + TABLE_NAME + "_" +  DUE_DATE + "_ID ON " + TABLE_NAME + "(" + DUE_DATE + ")");
		db.execSQL("Create Index " + TABLE_NAME + "_" +  NAME + "_ID ON " + TABLE_NAME + "(" + NAME + ")");
		db.execSQL("Create Index " + TABLE_NAME + "_" +  SYNC + "_ID ON " + TABLE_NAME + "(" + SYNC + ")");
	}
	
    /**
     * The steps are cumulative: each runs when oldVersion is below its threshold. A database at
     * version 1 gets all three in order, one at version 9 only the shared-accounts column, and one
     * at 10 or higher none. Each step has its own try, so a failing ALTER, for instance on a
     * column that already exists, is logged and the later steps still run; newVersion is only
     * logged.
     */
    public static void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {    	
    	if (AppConfig.isDebug()) Log.d("TaskDAO.onUpgrade", oldVersion  + ":" + newVersion  + ":" + db);
    	if(oldVersion < 2){
    		// Add the sync column and its index
    	    try{
    	    	// Existing rows take the default 1 and read back with sync true.
    	    	db.execSQL("ALTER TABLE "+ TABLE_NAME + " ADD COLUMN " + SYNC + " INTEGER DEFAULT (1)");
    	    	db.execSQL("Create Index " + TABLE_NAME + "_" +  SYNC + "_ID ON " + TABLE_NAME + "(" + SYNC + ")");
    	    }
        	catch(Exception e){
        		ChecklistLogger.log(Log.ERROR, "TaskDAO.onUpgrade.Sync", "oldVersion:" +oldVersion+":newVersion:"+newVersion+":" + e.getMessage());
        	}
    	}
    	
    	// Add reminder when/term columns and move the old reminder value into reminderWhen
    	if(oldVersion < 9){
    		// The two ALTERs and the copy share one try, so if the first ALTER throws, neither the
    		// second column nor the copy happens. The UPDATE moves every row's reminderValue into
    		// reminderWhen and then clears reminderValue, which addTask and loadTask neither write
    		// nor read.
    		try{
    			db.execSQL("ALTER TABLE "+ TABLE_NAME + " ADD COLUMN " + REMINDER_WHEN + " VARCHAR ");
    			db.execSQL("ALTER TABLE "+ TABLE_NAME + " ADD COLUMN " + REMINDER_TERM + " VARCHAR ");
    			String rawQuery = "UPDATE " + TABLE_NAME + " SET " + 
    					REMINDER_WHEN + "=" + REMINDER_VALUE + ", " +
    					REMINDER_VALUE + "=null";
    			db.execSQL(rawQuery);
    		}
    		catch(Exception e){
    			ChecklistLogger.log(Log.ERROR, "TaskDAO.onUpgrade.RepeatReminders", "oldVersion:" +oldVersion+":newVersion:"+newVersion+":" + e.getMessage());
    		}
    	}

    	// Add the shared accounts column
    	if(oldVersion < 10){
    		try{
    			db.execSQL("ALTER TABLE "+ TABLE_NAME + " ADD COLUMN " + SHARED_ACCOUNTS + " VARCHAR ");
    		}
    		catch(Exception e){
    			ChecklistLogger.log(Log.ERROR, "TaskDAO.onUpgrade.Shared_Accounts", "oldVersion:" +oldVersion+":newVersion:"+newVersion+":" + e.getMessage());
    		}
    	}
    }

	/**
	 * Context from which open() builds a new helper on every call.
	 */
	private final Context mCtx;
    /**
     * Uses the database name and version from BaseDAO. Both callbacks are empty, so opening
     * through this helper creates and migrates no tables; that work sits in the static createDB
     * and onUpgrade above.
     */
    public static class DatabaseHelper extends SQLiteOpenHelper {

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
     * open() replaces these fields on every call and close() closes the helper. No method calls
     * another database method while its own connection is open, since the nested call would
     * overwrite these fields and close the helper underneath it.
     */
    private DatabaseHelper mDbHelper;
    private SQLiteDatabase mDb;
    
    /**
     * Only keeps the context; the database is not touched until a method runs.
     */
    public TaskDAO(Context ctx) {
        this.mCtx = ctx;
    }
    
    /**
     * Opens for writing even when the caller only reads. If getWritableDatabase throws, mDb keeps
     * whatever the previous call left, or null on the first call, which is why the finally blocks
     * test it before ending a transaction.
     */
    private void open() throws Exception {
        mDbHelper = new DatabaseHelper(mCtx);
        mDb = mDbHelper.getWritableDatabase();
    }
    
    /**
     * Closing the helper also closes the database it handed out, so any cursor from that database
     * must be read before this runs.
     */
    private void close() {
        mDbHelper.close();
    }
    
    /**
     * Builds a bare Task with no external id and passes it to addTask, which shifts the siblings
     * at or after position to make room.
     */
    public Task insert(long parentId, String name, int position, boolean sync){
    	Task task = new Task();
    	task.setParentId(parentId);
		task.setName(name);
		task.setPosition(position);
		task.setSync(sync);
    	return addTask(task, false);
    }

    /**
     * Same as the overload above, but also records the external id that loadExt and getExtId read
     * back.
     */
    public Task insert(String extId, long parentId, String name, int position, boolean sync){
    	Task task = new Task();
    	task.setExtId(extId);
    	task.setParentId(parentId);
		task.setName(name);
		task.setPosition(position);
		task.setSync(sync);
    	return addTask(task, false);
    }    
    
    /**
     * Always lets addTask shift siblings; to insert at a position without shifting, call addTask
     * with true instead.
     */
    public Task insert(Task task){
    	return addTask(task, false);    	
    }
    
    /**
     * When positionSetCorrectly is false, siblings at or after the new position are pushed back
     * first. With siblings at 0, 1 and 2 and a new task at 1, the old 1 and 2 become 2 and 3 and
     * the insert fills 1. If that shift fails, the method returns null and inserts nothing; if it
     * succeeds and the parent is not 0, the parent's subtask count goes up by one. The shift, the
     * count update and the insert each commit in their own open/close cycle.
     */
    public Task addTask(Task task, boolean positionSetCorrectly){
    	if(!positionSetCorrectly){
	    	boolean positionChanged = increasePositionSiblingsAfter(task.getParentId(), task.getPosition());	    	
	    	if(positionChanged){
    			// Update subTask count
    			if(task.getParentId() != 0) updateSubtasksCount(task.getParentId(), "+1");
    		}
    		else{
    			return null;
    		}
    	}
		try{
			open();
			mDb.beginTransaction();
		    // Columns not put here, such as created, timestamp, excerpt, tips, picture, isPublic
		    // and reminderValue, take the table default, or null where there is none.
		    ContentValues initialValues = new ContentValues();
		    // Id autogenerated
		    initialValues.put(EXT_ID, task.getExtId());
		    initialValues.put(OWNER_ID, task.getOwnerId());
		    initialValues.put(PARENT_ID, task.getParentId());
		    initialValues.put(TOP_ID, task.getTopId());
		    initialValues.put(STATUS, task.getStatus());
		    initialValues.put(IMPORTANCE, task.getImportance());
		    initialValues.put(POSITION, task.getPosition());
		    initialValues.put(SUBTASKS_COUNT, task.getSubtasksCount());
		    initialValues.put(DUE_DATE, task.getDueDate());
		    initialValues.put(DUE_TIME, task.getDueDateTime());
		    initialValues.put(NAME, task.getName() );
		    initialValues.put(NOTES, task.getNotes() );
		    initialValues.put(MEDIAS, task.getCommaSeparatedMediaIds());
		    initialValues.put(ASSIGNED_TO, task.getAssignedTo());
		    initialValues.put(ASSIGNED_TO_AVATAR, task.getAssignedToAvatar());
		    initialValues.put(SHARED_CONTACTS, task.getCommaSeparatedShareContactIds());
		    initialValues.put(SHARED_ACCOUNTS, task.getCommaSeparatedShareAccountIds());
		    initialValues.put(ORIGINAL_ID, task.getOriginalId());
		    initialValues.put(REMINDER_TYPE, task.getReminderType());
		    initialValues.put(REMINDER_WHEN, task.getReminderWhen());
		    initialValues.put(SYNC, task.isSync()?1:0);
		    
		    // SQLiteDatabase.insert returns -1 instead of throwing when the row cannot be written,
		    // and that value is stored as the task's id as it is.
		    long id = mDb.insert(TABLE_NAME,null,initialValues);
		    task.setId(id);
		    
		    mDb.setTransactionSuccessful();
		}
		catch(Exception e){
			e.printStackTrace();
			return null;
		}
		finally{
			// mDb is null if the very first open() failed and a leftover closed database if a
			// later one did, so both cases are checked. Without setTransactionSuccessful,
			// endTransaction rolls the insert back.
			if(mDb != null && mDb.isOpen()){
				mDb.endTransaction();
			}
			close();
		}
		return task;
    }

    /**
     * Frees a slot by adding one to the position of every sibling under parentId whose position is
     * at least position: for position 2, siblings at 2, 3 and 4 move to 3, 4 and 5. Returns false
     * only if the update throws; zero matching rows still count as success.
     */
    public boolean increasePositionSiblingsAfter(long parentId, int position){
    	try{
			open();
			mDb.beginTransaction();
			StringBuilder query;
			/*
			 Increasing positions of subsequent tasks
			 */
			query = new StringBuilder();
			query.append("update " + TABLE_NAME);
			query.append(" set " + POSITION  + "=" + POSITION + "+1");
			query.append(" where " + PARENT_ID + "=" + parentId);
			query.append(" and " + POSITION + ">=" + position);
			if (AppConfig.isDebug()) Log.d("TaskDAO", "increasePositionSiblingsAfter:" + query.toString());
			mDb.execSQL(query.toString());
	    
		    mDb.setTransactionSuccessful();
		}
		catch(Exception e){
			e.printStackTrace();
			return false;		
		}
		finally{
			if(mDb != null && mDb.isOpen()){
				mDb.endTransaction();
			}
			close();
		}
		return true;
    }
    /**
     * Same shift, but the row with excludedTaskId keeps its position. With A at 1, B at 2 and
     * excluded C at 3, position 1 leaves A at 2, B at 3 and C still at 3, so two rows share 3
     * until C gets a new position.
     */
    public boolean increasePositionSiblingsAfterAndExclude(long parentId, int position, long excludedTaskId){
    	try{
			open();
			mDb.beginTransaction();
			StringBuilder query;
			/*
			 Increasing positions of subsequent tasks
			 */
			query = new StringBuilder();
			query.append("update " + TABLE_NAME);
			query.append(" set " + POSITION  + "=" + POSITION + "+1");
			query.append(" where " + PARENT_ID + "=" + parentId);
			query.append(" and " + POSITION + ">=" + position);
			query.append(" and " + ID +"<>" + excludedTaskId);
			if (AppConfig.isDebug()) Log.d("TaskDAO", "increasePositionSiblingsAfterAndExclude:" + query.toString());
			mDb.execSQL(query.toString());
	    
		    mDb.setTransactionSuccessful();
		}
		catch(Exception e){
			e.printStackTrace();
			return false;		
		}
		finally{
			if(mDb != null && mDb.isOpen()){
				mDb.endTransaction();
			}
			close();
		}
		return true;
    }
    
    /**
     * Same update as increasePositionSiblingsAfter: every sibling at or after fromPosition moves
     * one place later, with no upper bound.
     */
    public boolean moveUp(long parentId, int fromPosition){

    	try{
			open();
			mDb.beginTransaction();
			StringBuilder query;
			/*
			 Increasing positions of subsequent tasks
			 */
			query = new StringBuilder();
			query.append("update " + TABLE_NAME);
			query.append(" set " + POSITION  + "=" + POSITION + "+1");
			query.append(" where " + PARENT_ID + "=" + parentId);
			query.append(" and " + POSITION + ">=" + fromPosition);
			
			if (AppConfig.isDebug()) Log.d("TaskDAO.updatePositions", query.toString());
			mDb.execSQL(query.toString());
	    
		    mDb.setTransactionSuccessful();
		}
		catch(Exception e){
			e.printStackTrace();
			return false;
		}
		finally{
			if(mDb != null && mDb.isOpen()){
				mDb.endTransaction();
			}
			close();
		}
    	return true;
    }
    /**
     * Limits the shift to the inclusive range fromPosition..toPosition. To open slot 1 for a row
     * now at 4, the range 1..3 turns 1, 2 and 3 into 2, 3 and 4, and updatePosition then moves the
     * row to 1. A range with from above to changes nothing and still returns true.
     */
    public boolean moveUp(long parentId, int fromPosition, int toPosition){

    	try{
			open();
			mDb.beginTransaction();
			StringBuilder query;
			/*
			 Increasing positions of tasks in the range
			 */
			query = new StringBuilder();
			query.append("update " + TABLE_NAME);
			query.append(" set " + POSITION  + "=" + POSITION + "+1");
			query.append(" where " + PARENT_ID + "=" + parentId);
			query.append(" and " + POSITION + "<=" + toPosition);
			query.append(" and " + POSITION + ">=" + fromPosition);

			if (AppConfig.isDebug()) Log.d("TaskDAO.updatePositions", query.toString());
			mDb.execSQL(query.toString());
	    
		    mDb.setTransactionSuccessful();
		}
		catch(Exception e){
			e.printStackTrace();
			return false;
		}
		finally{
			if(mDb != null && mDb.isOpen()){
				mDb.endTransaction();
			}
			close();
		}
    	return true;
    }
    
    /**
     * Closes a gap by taking one off every sibling at or after fromPosition: after the row at 2
     * goes away, 3 and 4 become 2 and 3. A row still at fromPosition is moved as well.
     */
    public boolean moveDown(long parentId, int fromPosition){
    	try{
			open();
			mDb.beginTransaction();
			StringBuilder query;
			/*
			 Decreasing positions of subsequent tasks
			 */
			query = new StringBuilder();
			query.append("update " + TABLE_NAME);
			query.append(" set " + POSITION  + "=" + POSITION + "-1");
			query.append(" where " + PARENT_ID + "=" + parentId);
			query.append(" and " + POSITION + ">=" + fromPosition);
	
			if (AppConfig.isDebug()) Log.d("TaskDAO.moveDown", query.toString());
			mDb.execSQL(query.toString());
	    
		    mDb.setTransactionSuccessful();
		}
		catch(Exception e){
			e.printStackTrace();
			return false;
		}
		finally{
			if(mDb != null && mDb.isOpen()){
				mDb.endTransaction();
			}
			close();
		}
    	return true;
    }
    /**
     * Takes one off each sibling whose position lies in fromPosition..toPosition inclusive. To
     * move a row from 1 to 3, the range 2..3 turns 2 and 3 into 1 and 2 and frees slot 3.
     */
    public boolean moveDown(long parentId, int fromPosition, int toPosition){
    	try{
			open();
			mDb.beginTransaction();
			StringBuilder query;
			/*
			 Decreasing positions of tasks in the range
			 */
			query = new StringBuilder();
			query.append("update " + TABLE_NAME);
			query.append(" set " + POSITION  + "=" + POSITION + "-1");
			query.append(" where " + PARENT_ID + "=" + parentId);
			query.append(" and " + POSITION + ">=" + fromPosition);
			query.append(" and " + POSITION + "<=" + toPosition);
	
			if (AppConfig.isDebug()) Log.d("TaskDAO.moveDown", query.toString());
			mDb.execSQL(query.toString());
	    
		    mDb.setTransactionSuccessful();
		}
		catch(Exception e){
			e.printStackTrace();
			return false;
		}
		finally{
			// inTransaction is also checked here, so endTransaction is skipped when
			// beginTransaction itself threw.
			if(mDb != null && mDb.isOpen()&& mDb.inTransaction()){
				mDb.endTransaction();
			}
			close();
		}
    	return true;
    }

    /**
     * Sets the position of one row without shifting its siblings, so keeping positions distinct
     * depends on running the shift methods as well. Id 0 is refused with false.
     */
    public boolean updatePosition(long taskId, int newPosition){
    	if(taskId == 0) return false;
    	
    	try{
			open();
			mDb.beginTransaction();
			StringBuilder query;
	
			query = new StringBuilder();
			query.append("update " + TABLE_NAME);
			query.append(" set " + POSITION + "=" + newPosition);
			query.append(" where " + ID + "=" + taskId);
	
			if (AppConfig.isDebug()) Log.d("TaskDAO.updatePosition", query.toString());
			mDb.execSQL(query.toString());
	    
		    mDb.setTransactionSuccessful();
		}
		catch(Exception e){
			e.printStackTrace();
			return false;
		}
		finally{
			if(mDb != null && mDb.isOpen()){
				mDb.endTransaction();
			}
			close();
		}
    	return true;
    }
    /**
     * Only the parent column changes. Positions under the old and new parent, and both parents'
     * subtask counts, stay as they were. Id 0 is refused with false.
     */
    public boolean updateParent(long taskId, long newParent){   
    	if(taskId == 0) return false;
    	
    	try{
			open();
			mDb.beginTransaction();
			StringBuilder query;
	
			query = new StringBuilder();
			query.append("update " + TABLE_NAME);
			query.append(" set " + PARENT_ID + "=" + newParent);
			query.append(" where " + ID + "=" + taskId);
	
			if (AppConfig.isDebug()) Log.d("TaskDAO.updateParent", query.toString());
			mDb.execSQL(query.toString());
	    
		    mDb.setTransactionSuccessful();
		}
		catch(Exception e){
			e.printStackTrace();
			return false;
		}
		finally{
			if(mDb != null && mDb.isOpen()){
				mDb.endTransaction();
			}
			close();
		}
    	return true;
    }

    /**
     * change is pasted straight after the column name, so it must carry its own operator: "+1"
     * gives subtasks_count=subtasks_count+1 and "-1" gives subtasks_count=subtasks_count-1. Id 0,
     * the parent value of top-level rows, returns true without running a query.
     */
    public boolean updateSubtasksCount(long taskId, String change){
    	if(taskId == 0) return true;
    	
    	try{
			open();
			mDb.beginTransaction();
			StringBuilder query;
	
			query = new StringBuilder();
			query.append("update " + TABLE_NAME);
			query.append(" set " + SUBTASKS_COUNT + "=" + SUBTASKS_COUNT + change);
			query.append(" where " + ID + "=" + taskId);
	
			if (AppConfig.isDebug()) Log.d("TaskDAO", "updateSubtasksCount:" + query.toString());
			mDb.execSQL(query.toString());
	    
		    mDb.setTransactionSuccessful();
		}
		catch(Exception e){
			e.printStackTrace();
			return false;
		}
		finally{
			if(mDb != null && mDb.isOpen()){
				mDb.endTransaction();
			}
			close();
		}
    	return true;
    }
    
    /**
     * Writes topId on this one row only; rows below it keep their own topId. There is no id 0
     * check.
     */
    public boolean updateTopId(long taskId, long topId){   
    	try{
			open();
			mDb.beginTransaction();
			StringBuilder query;
	
			query = new StringBuilder();
			query.append("update " + TABLE_NAME);
			query.append(" set " + TOP_ID + "=" + topId);
			query.append(" where " + ID + "=" + taskId);
	
			if (AppConfig.isDebug()) Log.d("TaskDAO.updateTopId", query.toString());
			mDb.execSQL(query.toString());
	    
		    mDb.setTransactionSuccessful();
		}
		catch(Exception e){
			e.printStackTrace();
			return false;
		}
		finally{
			if(mDb != null && mDb.isOpen()){
				mDb.endTransaction();
			}
			close();
		}
    	return true;
    }
    
    /**
     * The name is bound through ContentValues and the id goes into the where clause as text.
     * Returns true even when no row has that id, because the row count from update is ignored.
     */
    public boolean updateTaskName(long taskId, String newName){

    	try{
			open();
			mDb.beginTransaction();
			ContentValues args = new ContentValues();
			args.put(NAME, newName);
			mDb.update(TABLE_NAME, args, ID + "=" + taskId, null);
	    
		    mDb.setTransactionSuccessful();
		}
		catch(Exception e){
			e.printStackTrace();
			return false;
		}
		finally{
			if(mDb != null && mDb.isOpen()){
				mDb.endTransaction();
			}
			close();
		}
    	return true;
    }

	/**
	 * Writes contact id and avatar together in one update and returns true whether or not a row
	 * matched.
	 */
	public boolean updateAssignedTo(long taskId, long contactId,
			String avatar) {
    	try{
			open();
			mDb.beginTransaction();
			ContentValues args = new ContentValues();
			args.put(ASSIGNED_TO, contactId);
			args.put(ASSIGNED_TO_AVATAR, avatar);
			mDb.update(TABLE_NAME, args, ID + "=" + taskId, null);
	    
		    mDb.setTransactionSuccessful();
		}
		catch(Exception e){
			e.printStackTrace();
			return false;
		}
		finally{
			if(mDb != null && mDb.isOpen()){
				mDb.endTransaction();
			}
			close();
		}
    	return true;
	}

	/**
	 * The only update here whose result reflects a match: it returns true only when at least one
	 * row took the new values. Both id lists are stored as given, and close runs only if the
	 * database is still open.
	 */
	public boolean updateShare(long taskId, String shareAccountIds, String shareContactIds) {
    	try{
			open();
			mDb.beginTransaction();
			ContentValues args = new ContentValues();
			args.put(SHARED_CONTACTS, shareContactIds);
			args.put(SHARED_ACCOUNTS, shareAccountIds);
			int rowCount = mDb.update(TABLE_NAME, args, ID + "=" + taskId, null);
	    
		    mDb.setTransactionSuccessful();
		    return rowCount>0;
		}
		catch(Exception e){
			e.printStackTrace();
			return false;
		}
		finally{
			if(mDb != null && mDb.isOpen()){
				mDb.endTransaction();
				close();
			}
		}
	}

	/**
	 * Returns true after any update that does not throw, including one that matched no row.
	 */
	public boolean updateTaskNotes(long taskId, String newNotes){   
    	try{
			open();
			mDb.beginTransaction();
			ContentValues args = new ContentValues();
			args.put(NOTES, newNotes);
			mDb.update(TABLE_NAME, args, ID + "=" + taskId, null);
	    
		    mDb.setTransactionSuccessful();
		}
		catch(Exception e){
			e.printStackTrace();
			return false;
		}
		finally{
			if(mDb != null && mDb.isOpen()){
				mDb.endTransaction();
			}
			close();
		}
    	return true;
    }

    /**
     * Returns null when the id is unknown, when the row has status -1, or when the query throws;
     * otherwise a Task filled by loadTask from the single row.
     */
    public Task load(long taskId){
		Cursor c = null;
    	try{
    		open();
		    StringBuilder query = new StringBuilder();
		    query.append("select * from " + TABLE_NAME);
		    query.append(" where " + ID + "=" + taskId);
		    query.append(" and " + STATUS + "!=-1");
			
		    if (AppConfig.isDebug()) Log.d("TaskDAO.load", query.toString());
		    c = mDb.rawQuery(query.toString(), null );
		  
		    if (c.moveToFirst()){
				// Checklist level fields
				Task task = new Task();
				// Load db info into node
				loadTask(task, c);
				
				return task;
		    }
    	
		    return null;
    	}
    	catch(Exception e){
    		e.printStackTrace();
    		return null;
    	}
    	finally{
    		if(c != null && !c.isClosed()) c.close();
    		close();
    	}
    }

	/**
	 * The external id is bound as a parameter. Unlike load, this does not filter out status -1, so
	 * it can return such a row; with several matches it returns the first one the cursor yields.
	 */
	public Task loadExt(String extTaskId){
		Cursor c = null;
    	try{
    		open();
		    StringBuilder query = new StringBuilder();
		    query.append("select * from " + TABLE_NAME);
		    query.append(" where " + EXT_ID + "=?");
			
		    if (AppConfig.isDebug()) Log.d("TaskDAO.load", query.toString());
		    c = mDb.rawQuery(query.toString(), new String[]{ extTaskId });
		  
		    if (c.moveToFirst()){
				// Checklist level fields
				Task task = new Task();
				// Load db info into node
				loadTask(task, c);
				
				return task;
		    }
    	
		    return null;
    	}
    	catch(Exception e){
    		e.printStackTrace();
    		return null;
    	}
    	finally{
    		if(c != null && !c.isClosed()) c.close();
    		close();
    	}
	}	    
    /**
     * Picks the top-level row, not at status -1, with the lowest position that is at least
     * checklistPosition. With top-level positions 0, 2 and 5, asking for 3 returns the row at 5
     * and asking for 6 returns null.
     */
    public Task loadChecklist(int checklistPosition){
    	Cursor c = null;
    	try{
    		open();

		  // Cursor stuff
		    StringBuilder query = new StringBuilder();
		    query.append("select * from " + TABLE_NAME);
		    query.append(" where " + PARENT_ID + "=0");
		    query.append(" and " + POSITION + ">=" + checklistPosition);
		    query.append(" and " + STATUS + "!=-1");
		    query.append(" order by " + POSITION + " asc");
		    query.append(" limit 1");
			
		    if (AppConfig.isDebug()) Log.d("TaskDAO.loadChecklist", query.toString());
		    c = mDb.rawQuery(query.toString(), null );
		  
		    if (c.moveToFirst()){
				// Checklist level fields
				Task missingChklist = new Task();
				// Load db info into node
				loadTask(missingChklist, c);
				
				return missingChklist;
		    }
    	
		    return null;
    	}
    	catch(Exception e){
    		e.printStackTrace();
    		return null;
    	}
    	finally{
    		if(c != null && !c.isClosed()) c.close();
    		close();
    	}
		
    }
   
    /**
     * Reads each column by name, so the cursor must come from a select * over this table. created,
     * timestamp, reminderValue and the other unlisted columns are not copied. sync becomes true
     * only when the stored value is exactly 1.
     */
    private void loadTask(Task task, Cursor c){
		// Checklist level fields
		task.setId(c.getLong(c.getColumnIndex(ID)));
		task.setExtId(c.getString(c.getColumnIndex(EXT_ID)));
		task.setOwnerId(c.getLong(c.getColumnIndex(OWNER_ID)));
		task.setParentId((c.getLong(c.getColumnIndex(PARENT_ID))));
		task.setTopId(c.getInt(c.getColumnIndex(TOP_ID)));
		task.setStatus(c.getInt(c.getColumnIndex(STATUS)));
		task.setImportance(c.getInt(c.getColumnIndex(IMPORTANCE)));
		task.setPosition(c.getInt(c.getColumnIndex(POSITION)));
		task.setPublic(c.getInt(c.getColumnIndex(IS_PUBLIC)));
		task.setSubtasksCount(c.getInt(c.getColumnIndex(SUBTASKS_COUNT)));
		task.setDueDate(c.getString(c.getColumnIndex(DUE_DATE)));
		task.setDueDateTime(c.getString(c.getColumnIndex(DUE_TIME)));
		task.setName(c.getString(c.getColumnIndex(NAME)));
		task.setMediaIds(c.getString(c.getColumnIndex(MEDIAS)));
		task.setNotes(c.getString(c.getColumnIndex(NOTES)));
	    task.setAssignedTo(c.getLong(c.getColumnIndex(ASSIGNED_TO)));
	    task.setAssignedToAvatar(c.getString(c.getColumnIndex(ASSIGNED_TO_AVATAR)));
	    task.setShareAccountIds(c.getString(c.getColumnIndex(SHARED_ACCOUNTS)));
	    task.setShareContactIds(c.getString(c.getColumnIndex(SHARED_CONTACTS)));
	    task.setReminderType(c.getString(c.getColumnIndex(REMINDER_TYPE)));
	    task.setReminderWhen(c.getString(c.getColumnIndex(REMINDER_WHEN)));
	    task.setSync((c.getInt(c.getColumnIndex(SYNC)))==1);
    }
    
    /**
     * One query returns the root row and its direct children, ordered by position; grandchildren
     * are not loaded. The root row can appear anywhere in that order, so children seen before it
     * go into the list set up first. When the root row arrives, its fresh Task takes over that
     * list and becomes the returned node.
     */
    public Task loadList(Task rootNode){
		Cursor c = null;
		// Set before the query so that children are collected even if the root row never turns up.
		rootNode.setSubtasks(new ArrayList<Task>());
    	try{
    		open();
    		
		  // Cursor stuff
		    StringBuilder query = new StringBuilder();
		    query.append("select * from " + TABLE_NAME);
		    query.append(" where (" + PARENT_ID + "=" + rootNode.getId());
		    query.append(" or " + ID + "=" + rootNode.getId() + ") ");
		    query.append(" and " + STATUS + "!=-1");
		    query.append(" order by " + POSITION + " asc");
			
		    if (AppConfig.isDebug()) Log.d("TaskDAO.loadList", query.toString());
		    c = mDb.rawQuery(query.toString(), null );
		  
		    if (c.moveToFirst()){
		    	do{
		    		Task task = new Task();
		    		loadTask(task, c);
		    		// A root row at status -1 never matches here, so the passed-in object comes
		    		// back with its old fields and the freshly loaded children. With an id of 0,
		    		// the query gathers every top-level row not at status -1 as a child.
		    		if(task.getId() == rootNode.getId()){
		    			// assign loaded node info to all tree
		    			task.setSubtasks(rootNode.getSubTasks());
		    			rootNode = task;
		    		}
		    		else{
		    			rootNode.getSubTasks().add(task);
		    		}
		    	} while (c.moveToNext());
		    }
		    return rootNode;
    	}
    	catch(Exception e){
    		e.printStackTrace();
    		// By the time this null is returned, the passed node has already had its subtask list
    		// replaced.
    		return null;
    	}
    	finally{
    		if(c != null && !c.isClosed()) c.close();
    		close();
    	}
    }    
    
    /**
     * Returns the names of top-level rows not at status -1 in position order. The list is empty
     * when there are none, and the method returns null if the query throws.
     */
    public List<String> getChecklistNames(){
		Cursor c = null;
    	try{
    		open();
    		List<String> output = new ArrayList<String>();
    		
		    StringBuilder query = new StringBuilder();
		    query.append("SELECT " + NAME + " from " + TABLE_NAME);
		    query.append(" WHERE " + PARENT_ID + "=0");
		    query.append(" AND " + STATUS + "!=-1");
		    query.append(" ORDER BY " + POSITION + " ASC");
		    if (AppConfig.isDebug()) Log.d("TaskDAO", "getChecklistNames:" + query.toString());
		    c = mDb.rawQuery(query.toString(), null );
		  
		    if (c.moveToFirst()){
		    	do{
		    		String checklist = c.getString(c.getColumnIndex(NAME));
		    		output.add(checklist);
		    	} while (c.moveToNext());
		    }
		    return output;
    	}
    	catch(Exception e){
    		e.printStackTrace();
    		return null;
    	}
    	finally{
    		if(c != null && !c.isClosed()) c.close();
    		close();
    	}
    }
    
    /**
     * Returns only direct children not at status -1. On an error it returns whatever ids were read
     * before the error, so the result is never null.
     */
    public List<Long> getSubsList(long checklistId){
		Cursor c = null;
		List<Long> result = new ArrayList<Long>();
    	try{
    		open();
		    StringBuilder query = new StringBuilder();
		    query.append("select " + ID + " from " + TABLE_NAME);
		    query.append(" where " + PARENT_ID + "=" + checklistId);
		    query.append(" and " + STATUS + "!=-1");
			
			if (AppConfig.isDebug()) Log.d("TaskDAO.getSubsList", query.toString());
		    c = mDb.rawQuery(query.toString(), null );
		  
		    if (c.moveToFirst()){
		    	do{
		    		result.add(c.getLong(c.getColumnIndex(ID)));
		    	} while (c.moveToNext());
		    }
		    return result;
    	}
    	catch(Exception e){
    		e.printStackTrace();
    		return result;
    	}
    	finally{
    		if(c != null && !c.isClosed()) c.close();
    		close();
    	}
    }
    
    /**
     * Direct children with status -1, such as those a delete of the task took with it.
     */
    public List<Long> getDeletedSubsList(long taskId){
		// Reads the id by column index 0, the only selected column. Errors are printed and the ids
		// gathered so far are returned, so the list is never null.
		Cursor c = null;
		List<Long> result = new ArrayList<Long>();
    	try{
    		open();
		    c = mDb.rawQuery("select " + ID + " from " + TABLE_NAME + " where " + PARENT_ID + "=? and " + STATUS + "=-1", new String[]{ String.valueOf(taskId) });
		    if (c.moveToFirst()){
		    	do{
		    		result.add(c.getLong(0));
		    	} while (c.moveToNext());
		    }
    	}
    	catch(Exception e){
    		e.printStackTrace();
    	}
    	finally{
    		if(c != null && !c.isClosed()) c.close();
    		close();
    	}
    	return result;
    }

    /**
     * Builds the same root-plus-children shape as loadList, but the node starts as a blank Task
     * and every row must have status 0. If the root row is not at status 0, the blank node comes
     * back holding the matching children.
     */
    public Task loadListForWidget(long checklistId){
		Cursor c = null;
    	try{
    		open();
    		
    		Task rootNode = new Task();
		  // Cursor stuff
		    StringBuilder query = new StringBuilder();
		    query.append("select * from " + TABLE_NAME);
		    query.append(" where ( " + PARENT_ID + "=" + checklistId);
		    query.append(" or " + ID + "=" + checklistId + " )");
		    query.append(" and " + STATUS + "=0");
		    query.append(" order by " + POSITION + " asc");
			
		    if (AppConfig.isDebug()) Log.d("TaskDAO.loadListForWidget", query.toString());
		    c = mDb.rawQuery(query.toString(), null );
		  
		    if (c.moveToFirst()){
		    	do{
		    		Task node = new Task();
		    		loadTask(node, c);
		    		if(node.getId() == checklistId){
		    			// assign loaded node info to all tree
		    			node.setSubtasks(rootNode.getSubTasks());
		    			rootNode = node;
		    		}
		    		else{
		    			rootNode.getSubTasks().add(node);
		    		}
		    	} while (c.moveToNext());
		    }
		    return rootNode;
    	}
    	catch(Exception e){
    		e.printStackTrace();
    		return null;
    	}
    	finally{
    		if(c != null && !c.isClosed()) c.close();
    		close();
    	}
    }

    /**
     * Sets the status on taskId, then, after that connection is closed, repeats for each direct
     * child not at status -1, so the change reaches the whole subtree. The result counts every row
     * an update was issued for without error, matched or not: a task with two children, one of
     * which has a child of its own, gives 1 + 1 + (1 + 1) = 4. Each row commits on its own, so a
     * failure partway leaves earlier rows changed.
     */
    public int updateStatus(long taskId, int newStatus){
		int count = 0;
    	try{
			open();
			mDb.beginTransaction();
			
			ContentValues args = new ContentValues();
			args.put(STATUS, newStatus);
			mDb.update(TABLE_NAME, args, ID + "=" + taskId, null);
		    count++;
		    
		    mDb.setTransactionSuccessful();
		}
		catch(Exception e){
			// On failure the count is not raised, but the recursion below still runs for the
			// children.
			e.printStackTrace();
		}
		finally{
			if(mDb != null && mDb.isOpen()&& mDb.inTransaction()){
				mDb.endTransaction();
			}
			close();
		}
		
		// Recursively update subs
		List<Long> subsIds = getSubsList(taskId);
		if(subsIds != null){
			for(Long subsId: subsIds){
				count += updateStatus(subsId, newStatus);
			}
		}
    	return count;
    }

    /**
     * Stores the media string as given. addTask writes the Task's comma-separated media ids into
     * the same column, and loadTask passes the column back to setMediaIds.
     */
    public boolean updateMedias(long taskId, String medias){
    	try{
			open();
			mDb.beginTransaction();
			ContentValues args = new ContentValues();
			args.put(MEDIAS, medias);
			mDb.update(TABLE_NAME, args, ID + "=" + taskId, null);
	    
		    mDb.setTransactionSuccessful();
		}
		catch(Exception e){
			e.printStackTrace();
			return false;
		}
		finally{
			if(mDb != null && mDb.isOpen()){
				mDb.endTransaction();
			}
			close();
		}
    	return true;
    }

	/**
	 * Sets importance on one row; getImportantCount and getImportantTasks pick rows whose value is
	 * 10.
	 */
	public boolean updateImportance(long taskId, int newImportance) {
    	try{
			open();
			mDb.beginTransaction();
			ContentValues args = new ContentValues();
			args.put(IMPORTANCE, newImportance);
			mDb.update(TABLE_NAME, args, ID + "=" + taskId, null);
	    
		    mDb.setTransactionSuccessful();
		}
		catch(Exception e){
			e.printStackTrace();
			return false;
		}
		finally{
			if(mDb != null && mDb.isOpen()){
				mDb.endTransaction();
			}
			close();
		}
    	return true;
	}
	
    /**
     * Writes date and time together, so passing null for either clears that column. The today and
     * week queries take the year from characters 1 to 4 of dueDate, the month from 6 to 7 and the
     * day from 9 to 10, so other layouts will not compare correctly.
     */
    public boolean updateDueDate(long taskId, String newDueDate, String newDueTime){
    	try{
			open();
			mDb.beginTransaction();
			ContentValues args = new ContentValues();
			args.put(DUE_DATE, newDueDate);
			args.put(DUE_TIME, newDueTime);
			mDb.update(TABLE_NAME, args, ID + "=" + taskId, null);
	    
		    mDb.setTransactionSuccessful();
		}
		catch(Exception e){
			e.printStackTrace();
			return false;
		}
		finally{
			if(mDb != null && mDb.isOpen()){
				mDb.endTransaction();
			}
			close();
		}
    	return true;
    }
    
    /**
     * Only the type and when columns change; reminderValue is left as it is.
     */
    public boolean updateReminderRepeat(long taskId, String reminderType, String reminderWhen){
    	try{
			open();
			mDb.beginTransaction();
			ContentValues args = new ContentValues();
			args.put(REMINDER_TYPE, reminderType);
			args.put(REMINDER_WHEN, reminderWhen);
			mDb.update(TABLE_NAME, args, ID + "=" + taskId, null);
	    
		    mDb.setTransactionSuccessful();
		}
		catch(Exception e){
			e.printStackTrace();
			return false;
		}
		finally{
			if(mDb != null && mDb.isOpen()){
				mDb.endTransaction();
			}
			close();
		}
    	return true;    	
    }

    /**
     * True only when a row with this id exists and is not at status -1. Errors also give false.
     */
    public boolean exists(long taskId){
    	boolean result = false;
		Cursor c = null;
    	try{
    		open();

		  // Cursor stuff
		    StringBuilder query = new StringBuilder();
		    query.append("select " + ID + " from " + TABLE_NAME);
		    query.append(" where " + ID + "=" + taskId);
		    query.append(" and " + STATUS + "!=-1");
			
		    if (AppConfig.isDebug()) Log.d("TaskDAO.exists", query.toString());
		    c = mDb.rawQuery(query.toString(), null );
		  
		    if (c.moveToFirst()){
		    	result = true;
		    }
    	
		    return result;
    	}
    	catch(Exception e){
    		e.printStackTrace();
    		return result;
    	}
    	finally{
    		if(c != null && !c.isClosed()) c.close();
    		close();
    	}
    }

	/**
	 * Removes every row at every level in one statement, status -1 rows included; the table and
	 * its indexes stay.
	 */
	public boolean deleteAll() {
    	try{
			open();
			mDb.beginTransaction();
			
			String query = "delete from " + TABLE_NAME;
			mDb.execSQL(query);
	    
		    mDb.setTransactionSuccessful();
		}
		catch(Exception e){
			e.printStackTrace();
			return false;
		}
		finally{
			if(mDb != null && mDb.isOpen()){
				mDb.endTransaction();
			}
			close();
		}
    	return true;
	}
	
	/**
	 * Returns null unless the row exists with sync equal to 1, so a row with sync off reports no
	 * external id even if one is stored. Status is not checked.
	 */
	public String getExtId(long taskId){
		String result = null;
		Cursor c = null;
    	try{
    		open();
		    StringBuilder query = new StringBuilder();
		    query.append("select " + EXT_ID + " from " + TABLE_NAME);
		    query.append(" where " + ID + "=" + taskId + " AND "+ SYNC + "=1");
			
		    if (AppConfig.isDebug()) Log.d("TaskDAO.getExtId", query.toString());
		    c = mDb.rawQuery(query.toString(), null );
		  
		    if (c.moveToFirst()){
		    	result = c.getString(c.getColumnIndex(EXT_ID));
		    }
    	
		    return result;
    	}
    	catch(Exception e){
    		e.printStackTrace();
    		return result;
    	}
    	finally{
    		if(c != null && !c.isClosed()) c.close();
    		close();
    	}
	}

	/**
	 * Writes the external id whatever the sync flag is, although getExtId reads it back only for
	 * rows with sync 1.
	 */
	public boolean updateExtId(long id, String newExtId){
    	try{
			open();
			mDb.beginTransaction();
			ContentValues args = new ContentValues();
		    args.put(EXT_ID, newExtId);
			mDb.update(TABLE_NAME, args, ID + "=" + id, null);
	    
		    mDb.setTransactionSuccessful();
		}
		catch(Exception e){
			e.printStackTrace();
			return false;
		}
		finally{
			if(mDb != null && mDb.isOpen()){
				mDb.endTransaction();
			}
			close();
		}
    	return true;
	}    
	
    /**
     * Counts top-level rows not at status -1. Returns 0 when there are none or when the query
     * throws.
     */
    public int getChecklistsCount(){
		Cursor c = null;
		int output = 0;
    	try{
    		open();
    		
		    StringBuilder query = new StringBuilder();
		    query.append("select count(" + ID + ") from " + TABLE_NAME);
		    query.append(" where " + PARENT_ID + "=0");
		    query.append(" and " + STATUS + "!=-1");
		    if (AppConfig.isDebug()) Log.d("TaskDAO.getChecklistsCount", query.toString());
		    c = mDb.rawQuery(query.toString(), null );
		  
		    if (c.moveToFirst()){
		    	output= c.getInt(0);
		    }
    	}
    	catch(Exception e){
    		Log.e("TaskDAO.getChecklistsCount", "Exception:" + e.getStackTrace());
    		return output;
    	}
    	finally{
    		if(c != null && !c.isClosed()) c.close();
    		close();
    	}
    	
    	return output;
    }    
    
    /**
     * Counts rows at any depth with importance 10 and status 0, regardless of parent.
     */
    public int getImportantCount(){
		Cursor c = null;
		int output = 0;
    	try{
    		open();    		
    		
		  // Cursor stuff
		    StringBuilder query = new StringBuilder();
		    query.append("select count(" + ID + ") from " + TABLE_NAME);
		    query.append(" where " + IMPORTANCE + "=10");
		    query.append(" and " + STATUS + "=0");
		    if (AppConfig.isDebug()) Log.d("TaskDAO.getImportantCount", query.toString());
		    c = mDb.rawQuery(query.toString(), null );
		  
		    if (c.moveToFirst()){
		    	output= c.getInt(0);
		    }
    	}
    	catch(Exception e){
    		Log.e("TaskDAO.getImportantCount", "Exception:" + e.getStackTrace());
    		return output;
    	}
    	finally{
    		if(c != null && !c.isClosed()) c.close();
    		close();
    	}
    	
    	return output;
    }
    
    /**
     * Returns a blank Task used only as a container, with the matching rows in its subtask list as
     * a flat list. Sorting by position alone makes rows from different parents interleave by their
     * position numbers. Returns null if the query throws.
     */
    public Task getImportantTasks(){
		Cursor c = null;
		Task output = new Task();
    	try{
    		open();
    		
		    StringBuilder query = new StringBuilder();
		    query.append("select * from " + TABLE_NAME);
		    query.append(" where " + IMPORTANCE + "=10");
		    query.append(" and " + STATUS + "=0");
		    query.append(" order by " + POSITION + " asc");
			
		    if (AppConfig.isDebug()) Log.d("TaskDAO", ".getImportantTasks" + query.toString());
		    c = mDb.rawQuery(query.toString(), null );
		  
		    if (c.moveToFirst()){
		    	do{
		    		Task node = new Task();
		    		loadTask(node, c);
		    		output.getSubTasks().add(node);
		    	} while (c.moveToNext());
		    }
		    return output;
    	}
    	catch(Exception e){
    		Log.e("TaskDAO.getImportantTasks", "Exception:" + e.getStackTrace());
    		return null;
    	}
    	finally{
    		if(c != null && !c.isClosed()) c.close();
    		close();
    	}
    	
    }
    
    /**
     * The date is built as yyyyMMdd from the device's current time in the default time zone, so
     * the boundary moves at local midnight.
     */
    public int getTodayCount(){
		Cursor c = null;
		int output = 0;
	    
	    SimpleDateFormat dateFormatter = new SimpleDateFormat("yyyyMMdd", Locale.US);
	    Calendar cal = Calendar.getInstance();  
	    String date = dateFormatter.format(cal.getTime());
	    
    	try{
    		open();
    		
		    StringBuilder query = new StringBuilder();
		    query.append("select count(" + ID + ") from " + TABLE_NAME);
		    query.append(" where " + DUE_DATE + "!=''");
		    // The substr calls strip the separators from a dueDate laid out as YYYY?MM?DD, so it
		    // compares as the same fixed-width digit string as today. Every date up to and
		    // including today matches, overdue ones included. A null dueDate fails the != '' test
		    // and is skipped.
		    query.append(" and substr(" + DUE_DATE + " ,1,4)||substr(" + DUE_DATE + " ,6,2)||substr(" + DUE_DATE + " ,9,2)" + " <= '" + date + "'");
		    query.append(" and " + STATUS + "=0");
			
		    if (AppConfig.isDebug()) Log.d("TaskDAO.getTodayCount", query.toString());
		    c = mDb.rawQuery(query.toString(), null );
		  
		    if (c.moveToFirst()){
		    	output= c.getInt(0);
		    }
    	}
    	catch(Exception e){
    		Log.e("TaskDAO.getTodayCount", "Exception:" + e.getStackTrace());
    		return output;
    	}
    	finally{
    		if(c != null && !c.isClosed()) c.close();
    		close();
    	}
    	
    	return output; 	
    }
    
    /**
     * Uses the same filter as getTodayCount and returns the rows in a blank container Task,
     * ordered by the stored dueDate text and then dueTime. Returns null if the query throws.
     */
    public Task getTodayTasks(){
	    SimpleDateFormat dateFormatter = new SimpleDateFormat("yyyyMMdd", Locale.US);
	    Calendar cal = Calendar.getInstance();  
	    String date = dateFormatter.format(cal.getTime());
	    
		Cursor c = null;
		Task output = new Task();
    	try{
    		open();
    		
		    StringBuilder query = new StringBuilder();
		    query.append("select * from " + TABLE_NAME);
		    query.append(" where " + DUE_DATE + "!=''");
		    query.append(" and substr(" + DUE_DATE + " ,1,4)||substr(" + DUE_DATE + " ,6,2)||substr(" + DUE_DATE + " ,9,2)" + " <= '" + date + "'");
		    query.append(" and " + STATUS + "=0");
		    query.append(" order by " + DUE_DATE + " asc");
		    query.append(" , " + DUE_TIME + " asc");
	    	
		    if (AppConfig.isDebug()) Log.d("TaskDAO.getTodayTasks", query.toString());
		    c = mDb.rawQuery(query.toString(), null );
		  
		    if (c.moveToFirst()){
		    	do{
		    		Task task = new Task();
		    		loadTask(task, c);
		    		output.getSubTasks().add(task);
		    	} while (c.moveToNext());
		    }
		    return output;
    	}
    	catch(Exception e){
    		Log.e("TaskDAO.getTodayTasks", "Exception:" + e.getStackTrace());
    		return null;
    	}
    	finally{
    		if(c != null && !c.isClosed()) c.close();
    		close();
    	}
    }

    /**
     * The window runs from tomorrow to seven days from today, and BETWEEN includes both ends. It
     * therefore covers seven dates and never overlaps the today-or-earlier set of getTodayCount.
     */
    public int getThisWeekCount(){
		Cursor c = null;
		int output = 0;
	    
	    SimpleDateFormat dateFormatter = new SimpleDateFormat("yyyyMMdd", Locale.US);
	    Calendar cal = Calendar.getInstance();  
	    // Tomorrow till next week
	    cal.add(Calendar.DATE, 1);
	    String startDate = dateFormatter.format(cal.getTime());
	    // A fresh Calendar is taken so that the end is today plus seven, not tomorrow plus seven.
	    // Calendar.add carries over month and year ends.
	    cal = Calendar.getInstance();
	    cal.add(Calendar.DATE, +7);
	    String endDate = dateFormatter.format(cal.getTime());
	    
    	try{
    		open();
    		
		    StringBuilder query = new StringBuilder();
		    query.append("select count(" + ID + ") from " + TABLE_NAME);
		    query.append(" where " + DUE_DATE + "!=''");
		    query.append(" and substr(" + DUE_DATE + " ,1,4)||substr(" + DUE_DATE + " ,6,2)||substr(" + DUE_DATE + " ,9,2)" + " between '" + startDate + "' and '" + endDate + "'");
		    query.append(" and " + STATUS + "=0");
			
		    if (AppConfig.isDebug()) Log.d("TaskDAO.getThisWeekCount", query.toString());
		    c = mDb.rawQuery(query.toString(), null );
		  
		    if (c.moveToFirst()){
		    	output= c.getInt(0);
		    }
    	}
    	catch(Exception e){
    		Log.e("TaskDAO.getThisWeekCount", "Exception:" + e.getStackTrace());
    		return output;
    	}
    	finally{
    		if(c != null && !c.isClosed()) c.close();
    		close();
    	}
    	
    	return output;
    }
    
    /**
     * Uses the same seven-date window as getThisWeekCount and returns the rows in a blank
     * container Task, ordered by due date and then due time. Returns null if the query throws.
     */
    public Task getThisWeekTasks(){
	    SimpleDateFormat dateFormatter = new SimpleDateFormat("yyyyMMdd", Locale.US);
	    Calendar cal = Calendar.getInstance();
	    // Tomorrow till next week
	    cal.add(Calendar.DATE, 1);
	    String startDate = dateFormatter.format(cal.getTime());
	    cal = Calendar.getInstance();
	    cal.add(Calendar.DATE, +7);
	    String endDate = dateFormatter.format(cal.getTime());

	    Cursor c = null;
		Task output = new Task();
    	try{
    		open();
    		
		    StringBuilder query = new StringBuilder();
		    query.append("select * from " + TABLE_NAME);
		    query.append(" where " + DUE_DATE + "!=''");
		    query.append(" and substr(" + DUE_DATE + " ,1,4)||substr(" + DUE_DATE + " ,6,2)||substr(" + DUE_DATE + " ,9,2)" + " between '" + startDate + "' and '" + endDate + "'");
		    query.append(" and " + STATUS + "=0");
		    query.append(" order by " + DUE_DATE + " asc");
		    query.append(" , " + DUE_TIME + " asc");
	    	
		    if (AppConfig.isDebug()) Log.d("TaskDAO.getThisWeekTasks", query.toString());
		    c = mDb.rawQuery(query.toString(), null );
		  
		    if (c.moveToFirst()){
		    	do{
		    		Task task = new Task();
		    		loadTask(task, c);
		    		output.getSubTasks().add(task);
		    	} while (c.moveToNext());
		    }
		    return output;
    	}
    	catch(Exception e){
    		Log.e("TaskDAO.getThisWeekTasks", "Exception:" + e.getStackTrace());
    		return null;
    	}
    	finally{
    		if(c != null && !c.isClosed()) c.close();
    		close();
    	}
    }
    
    /**
     * idsInString goes into the IN list as it stands, so it must be a comma-separated list of
     * numbers. A null or empty string returns an empty container without opening the database.
     */
    public Task getRecentlyTasks(String idsInString){
		Cursor c = null;
		Task output = new Task();
		if(idsInString == null || "".equals(idsInString)) return output;
    	try{
    		List<Task> tasks = new ArrayList<Task>();
    		
    		open();
		    StringBuilder query = new StringBuilder();
		    query.append("select * from " + TABLE_NAME);
		    query.append(" where " + ID + " in (" + idsInString + ")");
		    query.append(" and " + STATUS + "!=-1");
			
		    if (AppConfig.isDebug()) Log.d("TaskDAO.getRecentlyTasks", query.toString());
		    c = mDb.rawQuery(query.toString(), null );
		  
		    if (c.moveToFirst()){
		    	do{
		    		Task task = new Task();
		    		loadTask(task, c);
		    		tasks.add(task);
		    	} while (c.moveToNext());
		    }
		    
		    // reorder tasks in order to recently list
		    List<String> aIds = Arrays.asList(idsInString.split("\\s*,\\s*"));
		    for(String strId: aIds){
		    	long id = Long.parseLong(strId);
		    	Task task = getTaskFromList(tasks, id);
		    	if(task != null){
		    		output.getSubTasks().add(task);
		    	}
		    }
    	}
    	catch(Exception e){
    		Log.e("TaskDAO", "getRecentlyTasks:Exception:" + e.getStackTrace());
    		return null;
    	}
    	finally{
    		if(c != null && !c.isClosed()) c.close();
    		close();
    	}
    	
    	return output;
    }

    
	/**
	 * Linear search that returns the first task with that id, or null.
	 */
	private Task getTaskFromList(List<Task> tasks, long taskId) {
		for (Task task : tasks) {
			if(task.getId()==taskId) return task;
		}
		return null;
	}

	/**
	 * The name is bound as a parameter and must match exactly. Returns -1 when no top-level row
	 * with that name is outside status -1, or on error. With no ordering, the query does not fix
	 * which id comes back for a duplicated name.
	 */
	public long getChecklistId(String checklistName) {
		Cursor c = null;
    	try{
    		open();
    		long output = -1;
    		
    		StringBuilder query = new StringBuilder();
		    query.append("select " + ID  + " from " + TABLE_NAME);
		    query.append(" where " + PARENT_ID + "=0");
		    query.append(" and " + NAME + " = ?");
		    query.append(" and " + STATUS + "!= '-1'");
		    if (AppConfig.isDebug()) Log.d("TaskDAO", "getChecklistId:" + query.toString());
		    c = mDb.rawQuery(query.toString(), new String[]{ checklistName });
		    
		    if(c.moveToFirst()){
		    	output = c.getLong(c.getColumnIndex(ID));
		    }

		    return output;
    	}
    	catch(Exception e){
    		e.printStackTrace();
    		return -1;
    	}
    	finally{
    		if(c != null && !c.isClosed()) c.close();
    		close();
    	}

	}
	
	/**
	 * Returns false when the row is missing or the query fails, so those cases look the same as a
	 * row with sync off. Status is not checked.
	 */
	public boolean getSync(long taskId){
		Cursor c = null;
    	try{
    		open();
    		boolean output = false;
    		
    		StringBuilder query = new StringBuilder();
		    query.append("select " + SYNC + " from " + TABLE_NAME);
		    query.append(" where " + ID + "=" + taskId);
			
		    if (AppConfig.isDebug()) Log.d("TaskDAO.getSync", query.toString());
		    c = mDb.rawQuery(query.toString(), null );
		    
		    if(c.moveToFirst()){
		    	output = c.getInt(c.getColumnIndex(SYNC))==1;
		    }

		    return output;
    	}
    	catch(Exception e){
    		e.printStackTrace();
    		return false;
    	}
    	finally{
    		if(c != null && !c.isClosed()) c.close();
    		close();
    	}
    	
	}


	/**
	 * position is an index into the top-level rows not at status -1, sorted by position; it is not
	 * a value of the position column. With positions 0, 2 and 5, index 1 gives the row at 2. An
	 * index past the end makes moveToPosition fail, and the method returns 0.
	 */
	public long getChecklistIdAtPosition(int position) {
		Cursor c = null;
    	try{
    		open();

    		long output = 0;
    		StringBuilder query = new StringBuilder();
		    query.append("select " + ID + " from " + TABLE_NAME);
		    query.append(" where " + PARENT_ID + "=0");
		    query.append(" and " + STATUS + "!=-1");
		    query.append(" order by " + POSITION + " asc");

			if (AppConfig.isDebug()) Log.d("TaskDAO", "getChecklistIdAtPosition:" + query.toString());
		    c = mDb.rawQuery(query.toString(), null );
		    
		    if(c.moveToPosition(position)){
		    	output = c.getInt(c.getColumnIndex(ID));
		    }
		    
		    return output;
    	}
    	catch(Exception e){
    		e.printStackTrace();
    		return 0;
    	}
    	finally{
    		if(c != null && !c.isClosed()) c.close();
    		close();
    	}
    	
	}

	/**
	 * Takes decrement off every sibling strictly after fromPosition. With the rows at 3, 4 and 5
	 * gone, fromPosition 2 and decrement 3 move 6 and 7 to 3 and 4.
	 */
	public boolean decreasePosition(long parentId, int fromPosition, int decrement){

    	try{
			open();
			mDb.beginTransaction();
			StringBuilder query;
			/*
			 Decreasing positions of subsequent tasks
			 */
			query = new StringBuilder();
			query.append("update " + TABLE_NAME);
			query.append(" set " + POSITION  + "=" + POSITION + "-" + decrement);
			query.append(" where " + PARENT_ID + "=" + parentId);
			query.append(" AND " + POSITION + ">" + fromPosition);
	
			if (AppConfig.isDebug()) Log.d("TaskDAO", "decreasePosition:" + query.toString());
			mDb.execSQL(query.toString());
	    
		    mDb.setTransactionSuccessful();
		}
		catch(Exception e){
			e.printStackTrace();
			return false;		
		}
		finally{
			// inTransaction stops endTransaction from running when beginTransaction threw.
			if(mDb != null && mDb.inTransaction()){
				mDb.endTransaction();
			}
			close();
		}
    	return true;
    }

	/**
	 * Id 0 is treated as the root, so the answer is the number of top-level rows not at status -1.
	 * Otherwise it counts the direct children not at status -1 from the rows themselves rather
	 * than reading subtasks_count. Errors leave 0.
	 */
	public int countChildren(long taskId) {
		int result = 0;
		
		if(taskId == 0){
			result = getChecklistsCount();
		}
		else{
			Cursor c = null;
	    	try{
	    		open();
	    		
	    		StringBuilder query = new StringBuilder();
			    query.append("select " + COUNT + " from " + TABLE_NAME);
			    query.append(" where " + PARENT_ID + "=" + taskId);
			    query.append(" and " + STATUS + "!=-1");
	
				if (AppConfig.isDebug()) Log.d("TaskDAO", "getChecklistIdAtPosition:" + query.toString());
			    c = mDb.rawQuery(query.toString(), null );
			    
			    if(c.moveToFirst()){
			    	result = c.getInt(0);
			    }
	    	}
	    	catch(Exception e){
	    		e.printStackTrace();
	    	}
	    	finally{
	    		if(c != null && !c.isClosed()) c.close();
	    		close();
	    	}
		}
	    return result;
	}

	/**
	 * Unlike the String overload, the int is added with its sign, so a change of -2 renders as
	 * "subtasks_count=subtasks_count+-2". There is no id 0 check here.
	 */
	public boolean updateSubtasksCount(long taskId, int change){   
    	try{
			open();
			mDb.beginTransaction();
			StringBuilder query;
	
			query = new StringBuilder();
			query.append("update " + TABLE_NAME);
			query.append(" set " + SUBTASKS_COUNT + "=" + SUBTASKS_COUNT + "+" + change);
			query.append(" where " + ID + "=" + taskId);
	
			if (AppConfig.isDebug()) Log.d("TaskDAO", "decreaseSubtasksCount:" + query.toString());
			mDb.execSQL(query.toString());
	    
		    mDb.setTransactionSuccessful();
		}
		catch(Exception e){
			e.printStackTrace();
			return false;
		}
		finally{
			if(mDb != null && mDb.isOpen()){
				mDb.endTransaction();
			}
			close();
		}
    	return true;
	}

	/**
	 * The caller owns the returned cursor, and the helper opened here stays open until the caller
	 * closes it. _id is the column name CursorAdapter requires. The keyword is bound inside %...%, so
	 * it matches anywhere in the name, and any % or _ it contains act as wildcards. Returns null
	 * if the query throws.
	 */
	public Cursor searchTasksCursor(String keyword) {
		Cursor c = null;
		try{
			open();
			
			StringBuilder query = new StringBuilder();
		    query.append("select " + ID + " _id" + ", " + NAME + " from " + TABLE_NAME);
		    query.append(" where " + NAME + " LIKE ?");
		    query.append(" and " + STATUS + "!= '-1'");
		    query.append(" order by " +TIMESTAMP + " ASC");
		    if (AppConfig.isDebug()) Log.d("TaskDAO", ".searchTasksCursor:" + query.toString());
		    // mDbHelper is copied to a local because any later call on this DAO replaces the
		    // field. The wrapper must close the helper that opened this cursor, not whichever one
		    // the field holds at that time.
		    final DatabaseHelper helper = mDbHelper;
		    // Results are ordered by timestamp ascending. addTask sets no timestamp, so rows
		    // inserted through it hold null there, and SQLite sorts nulls first.
		    c = new CursorWrapper(mDb.rawQuery(query.toString(), new String[]{ "%" + keyword + "%" })) {
		    	@Override
		    	public void close() {
		    		super.close();
		    		helper.close();
		    	}
		    };
		}
		catch(Exception e){
    		e.printStackTrace();
    		// On failure, the helper opened above is closed here and null is returned, because no
    		// cursor exists to close it later.
    		close();
    	}
		return c;
	}

}
