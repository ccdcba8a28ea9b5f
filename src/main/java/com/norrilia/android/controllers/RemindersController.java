/*
 * Schedules and delivers reminder notifications through AlarmManager broadcasts that come back to
 * this same receiver. Task reminders start in createDueDateAlarm, which sets a one-shot alarm
 * keyed by the task id when the due time is still ahead, or hands off to createRepeatAlarm, which
 * picks the next daily, weekly, monthly or annual time and keys that alarm by Integer.MAX_VALUE
 * minus the task id. When an alarm fires, onReceive looks the task up again, posts a notification
 * if the task is still open and calls createDueDateAlarm again, so each firing schedules the next
 * occurrence. A separate app-wide daily reminder uses the fixed id DAILY_ALARM_ID and reschedules
 * itself the same way. Times are "HH:mm" strings taken from the task or from
 * getDefaultNotificationTime.
 */
package com.norrilia.android.controllers;

import android.app.AlarmManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.norrilia.android.activities.Checklist;
import com.norrilia.android.activities.Dashboard;
import com.norrilia.android.base.R;
import com.norrilia.android.config.AppConfig;
import com.norrilia.android.config.AppConfigManager;
import com.norrilia.android.globals.Globals;
import com.norrilia.android.log.ChecklistLogger;
import com.norrilia.android.models.Task;
import com.norrilia.android.utils.StringUtils;
import com.norrilia.android.views.TaskDestination;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class RemindersController extends BroadcastReceiver {
	/**
	 * Broadcast action shared by createAlarm, cancelAlarm and onReceive; the receiver ignores any
	 * intent whose action differs.
	 */
	static final String ACTION_NAME="com.norrilia.android.RemindersController";
	static final String EXTRA_TYPE="type";
	static final String EXTRA_TASK_ID="taskId";
	static final String EXTRA_ALARM_ID="alarmId";
	static final String EXTRA_TIME="time";
	
	static final int TYPE_DUE_DATE=1;
	static final int TYPE_REPEAT=2;
	static final int TYPE_DAILY_REPEAT=3;
	
	/**
	 * Sentinels for an absent extra: onReceive reads extras with these as defaults, and
	 * createAlarm maps an INVALID_INT type to TYPE_DUE_DATE.
	 */
	static final int INVALID_INT=-1;
	static final long INVALID_LONG=-1;
	
	/**
	 * Serves as both the request code of the daily reminder alarm and the id of its notification,
	 * so each new daily alarm or notification replaces the previous one.
	 */
	static final int DAILY_ALARM_ID=99999;
	
	/**
	 * Values of a task's reminder type string, matched in createRepeatAlarm; any other non-empty
	 * value is logged as invalid.
	 */
	public static final String REPEAT_NONE_KEY="none"; 
	public static final String REPEAT_DAILY_KEY="daily";
	public static final String REPEAT_WEEKLY_KEY="weekly";
	public static final String REPEAT_MONTHLY_KEY="monthly";
	public static final String REPEAT_ANNUALLY_KEY="annually";
	
	public static final String QUICK_HOUR="hour";
	public static final String QUICK_TOMORROW="tomorrow";
	public static final String QUICK_WEEK="week";
	public static final String QUICK_CLEAR="clear";
	
	
	/**
	 * The display formatters take the default locale for month names, while the task formatters
	 * pin Locale.US so stored "yyyy-MM-dd" and "HH:mm" strings keep ASCII digits in any locale.
	 */
	public static SimpleDateFormat displayDateFormatter=new SimpleDateFormat("dd MMMM");
	public static DateFormat fullDisplayDateFormatter=DateFormat.getDateInstance(DateFormat.FULL);
	public static SimpleDateFormat fullDisplayTimeFormatter=new SimpleDateFormat("HH:mm",Locale.US);
	public static SimpleDateFormat taskDateFormatter=new SimpleDateFormat("yyyy-MM-dd",Locale.US);
	public static SimpleDateFormat taskTimeFormatter=new SimpleDateFormat("HH:mm",Locale.US);
	public static SimpleDateFormat displayAnnuallyDateFormatter=new SimpleDateFormat("MMM dd");
	

	/**
	 * Both arrays are ordered Sunday first, the same order as Calendar.DAY_OF_WEEK values 1 to 7,
	 * so index i pairs with day number i+1 as compared in isInAlarmDays.
	 */
	public static final int[] weekDayIds={R.id.sunday,R.id.monday,R.id.tuesday,R.id.wednesday,R.id.thursday,R.id.friday,R.id.saturday};
	public static final int[] weekDayStringIds={R.string.common_sun,R.string.common_mon,R.string.common_tue,R.string.common_wed,R.string.common_thu,R.string.common_fri,R.string.common_sat};
	
	final int REPEAT_NONE=1;
	final int REPEAT_DAILY=2;
	final int REPEAT_WEEKLY=3;
	final int REPEAT_MONTHLY=4;
	final int REPEAT_ANNUALLY=5;
	int repeatMode=REPEAT_NONE;
	

	@Override
	public void onReceive(Context context, Intent intent)    
	{      
		// Intents built by createAlarm carry ACTION_NAME and the extras read below; broadcasts
		// with any other action are dropped.
		String action = intent.getAction();  
		if( action==null || !action.equals( ACTION_NAME ) )  
		{  
			return;  
		}  
		Bundle extras=intent.getExtras();
		if(extras==null)
		{
			return;
		}
		int type=extras.getInt(EXTRA_TYPE,INVALID_INT);
		
		// The daily reminder has no task: its notification is posted first, then
		// createDailyReminder schedules the next one, which keeps the daily chain going.
		if(type==TYPE_DAILY_REPEAT){
			showDailyReminderNotification(context);
			createDailyReminder(context);
		}else{
			int alarmId=extras.getInt(EXTRA_ALARM_ID,INVALID_INT);
			int taskId=extras.getInt(EXTRA_TASK_ID,INVALID_INT);
			long displayTime=extras.getLong(EXTRA_TIME,INVALID_LONG);
			if(AppConfig.isDebug())
				Log.d("RemindersController", ".onReceive:Type: "+type+":taskId"+taskId);
			// Returns only when all three extras are missing; a missing task id alone still falls
			// through to the lookup with -1.
			if(alarmId==INVALID_INT && taskId==INVALID_INT && type==INVALID_INT)
				return;
			
			TaskController tc=new TaskController(context);
			Task t;
			// The task is looked up by id when the alarm fires rather than carried in the intent,
			// so its current status and dates are used; when no task comes back, nothing is shown
			// or rescheduled.
			t= tc.getTasksList(taskId) ;
			if(t==null){
				return;
			}
			// If reading the status throws, the error is printed and the notification still goes
			// out.
			try {
				int status=t.getStatus();
				if( status!=Task.STATUS_OPEN ){
				// only incomplete tasks (status 0) get a notification
					return;
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			
			// Showing notification
			showNotification(context, t, alarmId,displayTime);
			// Rescheduling comes after the notification: once the due time has passed,
			// createDueDateAlarm falls through to createRepeatAlarm and sets the next repeat, or
			// sets nothing for a non-repeating task.
			createDueDateAlarm(context, t);
		}
	}
		
	/** create alarm type
	 * 	TYPE_DUE_DATE (default)
	 * 	TYPE_REPEAT
	 * */
	public static void createAlarm(Context context,int type,int taskId,int alarmId,long time){
		// Callers pass INVALID_INT for an ordinary due-date alarm.
		if(type==INVALID_INT){
			type=TYPE_DUE_DATE;
		}
		if(AppConfig.isDebug())
			android.util.Log.d("RemindersController", ".createAlarm:Creating alarm Type: "+type);
		// notification
		 Intent intent = new Intent(ACTION_NAME);      
		 intent.putExtra(EXTRA_TASK_ID, taskId);
		 intent.putExtra(EXTRA_ALARM_ID, alarmId);
		 intent.putExtra(EXTRA_TYPE, type);
		 intent.putExtra(EXTRA_TIME, time);
		 
		 // PendingIntents match on request code and intent action, not extras, so
		 // FLAG_UPDATE_CURRENT rewrites the extras of an existing one and AlarmManager.set
		 // replaces its earlier alarm. Due-date alarms use the task id and repeat alarms use
		 // Integer.MAX_VALUE minus it, so one task can hold one of each.
		 PendingIntent pendingIntent = PendingIntent.getBroadcast( context, alarmId, intent, PendingIntent.FLAG_UPDATE_CURRENT);  

		// create alarm
		 // Get the AlarmManager service   
		 AlarmManager m_alarmMgr = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);  
		 // RTC fires at the wall-clock time in milliseconds but does not wake a sleeping device;
		 // delivery waits until it wakes.
		 m_alarmMgr.set(AlarmManager.RTC, time, pendingIntent);
 
	}
	
	/** cancel alarm
	 *  */
	public static void cancelAlarm(Context context,int alarmId){
	    Intent intent = new Intent(ACTION_NAME); 
	    // An intent with the same action and request code matches the PendingIntent made in
	    // createAlarm even without extras, so this cancels that alarm; alarmId must follow
	    // createAlarm's id scheme.
	    PendingIntent pendingIntent = PendingIntent.getBroadcast( context, alarmId, intent, 0);   

	    AlarmManager m_alarmMgr = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);   
	    m_alarmMgr.cancel(pendingIntent);
	}
	
	public static void createDueDateAlarm(Context context,Task t){
		if(t==null){
			return;
		}
		String dueDate=t.getDueDate();
		// Tasks without a due date get no alarm, repeating or not.
		if(dueDate==null || dueDate.trim().length()==0){
			// nothing to do returning
			return;
		}
		String dueDateTime=t.getDueDateTime();
		boolean result=true;
		boolean updateDb=false;
		// A due date with no time takes the default notification time, which is saved on the task
		// and through TaskController before scheduling; if that update fails, no alarm is set.
		if(dueDateTime==null || dueDateTime.trim().length()==0){
			// getting default due date time
			dueDateTime=getDefaultNotificationTime(context);
			t.setDueDateTime(dueDateTime);
			updateDb=true;
		}
		if(updateDb){
			TaskController tc=new TaskController(context);
			result=tc.updateDueDate(t, dueDate, dueDateTime);
		}
		if(!result){
			return;
		}
		SimpleDateFormat df=new SimpleDateFormat("yyyy-MM-dd",Locale.US);
		SimpleDateFormat timeDf=new SimpleDateFormat("HH:mm",Locale.US);
		try {
			// Date and time are parsed separately and merged onto a fresh Calendar, so with due
			// time "18:30" the alarm lands at 18:30:00 local time on the due day.
			Date d=df.parse(dueDate);
			Calendar cal=Calendar.getInstance();
			cal.setTime(d);
			
			Date time=timeDf.parse(dueDateTime);
			Calendar calTime=Calendar.getInstance();
			calTime.setTime(time);
			
			Calendar calAlarm=Calendar.getInstance();
			
			calAlarm.set(Calendar.YEAR, cal.get(Calendar.YEAR));
			calAlarm.set(Calendar.MONTH, cal.get(Calendar.MONTH));
			calAlarm.set(Calendar.DATE, cal.get(Calendar.DATE));
			
			calAlarm.set(Calendar.HOUR_OF_DAY, calTime.get(Calendar.HOUR_OF_DAY));
			calAlarm.set(Calendar.MINUTE, calTime.get(Calendar.MINUTE));
			
			calAlarm.set(Calendar.SECOND, 0);
			
			// An alarm time equal to now counts as past, which is the usual case when onReceive
			// reschedules right after a due-date alarm fires.
			Date alarmDate=calAlarm.getTime();
			Date currentDateTime=new Date();
			
			if(alarmDate.after(currentDateTime)){
				// set a non repeat alarm
				createAlarm(context, INVALID_INT, (int)t.getId(), (int)t.getId(), calAlarm.getTimeInMillis());
			}else{
				// its already gone by. If repeat, creating repeat alarm for next time, else
				// it means its in past. hence no need for any alarm
				createRepeatAlarm(context, t);
			}
		} catch (Exception e) {
			// Any parse failure, such as a time not in "HH:mm", is logged and leaves the task
			// without an alarm.
			ChecklistLogger.exception("RemindersController.createDueDateAlarm:"+dueDate+":"+e.getMessage());
		}
	}
	
	public static void createRepeatAlarm(Context context,Task t){
		// An empty or "none" reminder type means the task does not repeat.
		if(t==null || StringUtils.isEmpty(t.getReminderType()) || REPEAT_NONE_KEY.equals(t.getReminderType()))
			return;
		
		if(REPEAT_DAILY_KEY.equals(t.getReminderType()))
			// Daily
			createDailyAlarm(context,t);
		else if(REPEAT_WEEKLY_KEY.equals(t.getReminderType()))
			// Weekly
			createWeeklyAlarm(context, t);
		else if(REPEAT_MONTHLY_KEY.equals(t.getReminderType()))
			// Monthly
			createMonthlyAlarm(context, t);
		else if(REPEAT_ANNUALLY_KEY.equals(t.getReminderType()))
			// Annually
			createAnnuallyAlarm(context, t);
		else
			ChecklistLogger.exception("RemindersController.createRepeatAlarm:invalid type:"+t.getReminderType()+":"+t.toString());
	}
	
	private static void createDailyAlarm(Context context,Task t){
		String time=getDefaultNotificationTime(context);
		// A daily task may carry its own "HH:mm" in reminderWhen; otherwise the default
		// notification time is used.
		if(t!=null && t.getReminderWhen()!=null && t.getReminderWhen().trim().length()>0){
			time=t.getReminderWhen();
		}
		if(AppConfig.isDebug())
			Log.d("creating alarm", "Time: "+time);
		 if(time!=null){
			 String [] timeArray=time.split(":");
			 
			 // Only an hour:minute pair is scheduled; any other shape is skipped without logging,
			 // while non-numeric parts are logged by the catch.
			 if(timeArray.length==2){
				 try{
					 int hour=Integer.parseInt(timeArray[0]);
					 int minute=Integer.parseInt(timeArray[1]);
					 if(AppConfig.isDebug())
							 Log.d("creating alarm", "Hour: "+hour+":Minute: "+minute);			 
					 Calendar cal=Calendar.getInstance();
					 cal.set(Calendar.HOUR_OF_DAY, hour);
					 cal.set(Calendar.MINUTE, minute);
					 cal.set(Calendar.SECOND, 0);
					 if(AppConfig.isDebug()){
						 Log.d("creating alarm", "Calendar Time: "+cal.getTime().toString());
						 Log.d("creating alarm", "System Time: "+new Date().toString());
					 }
					 // A time already past today moves to tomorrow: at 14:30 with time "09:00" the
					 // alarm is set for 09:00 the next day.
					 if(cal.getTime().before(new Date())){
						 cal.add(Calendar.DAY_OF_MONTH, 1);
					 }
					 if(AppConfig.isDebug())
						 Log.d("creating alarm","At: "+cal.getTime().toString());
					
					 // Integer.MAX_VALUE minus the task id keeps the repeat alarm apart from the
					 // task's due-date alarm, whose request code is the task id itself.
					 createAlarm(context, TYPE_REPEAT, (int)t.getId(), Integer.MAX_VALUE-(int)t.getId(), cal.getTimeInMillis());
				 }catch(Exception e){
					 ChecklistLogger.exception("RemindersController.createDailyAlarm:"+t.getReminderType()+":"+t.getReminderWhen()+":"+e.getMessage());
				 }
			 }
		 }
	}
	
	/** weekly type, comma separated days of week.
	 * Uses the default notification time.
	 * */
	private static void createWeeklyAlarm(Context context,Task t){
		// reminderWhen holds Calendar.DAY_OF_WEEK numbers separated by commas, such as "2,6" for
		// Monday and Friday; entries are compared as exact strings, so a space beside a number
		// keeps that day from matching.
		String days=t.getReminderWhen();
		if(AppConfig.isDebug())
			android.util.Log.d("creating alarm", "Days: "+days);
		if(days==null || days.trim().length()==0){
			return;
		}
		String selectedDays[]=days.split(",");
		if(selectedDays.length==0){
			return;
		}
		String time=getDefaultNotificationTime(context);

		String [] timeArray=time.split(":");
		 
		 if(timeArray.length==2){
			 try{
				 int hour=Integer.parseInt(timeArray[0]);
				 int minute=Integer.parseInt(timeArray[1]);
				 Calendar cal=Calendar.getInstance();
				 cal.set(Calendar.HOUR_OF_DAY, hour);
				 cal.set(Calendar.MINUTE, minute);
				 cal.set(Calendar.SECOND, 0);
				 // Walks forward a day at a time from today at the default time and stops at the
				 // first selected day still ahead. On Wednesday at 10:00 with "2,6" and time
				 // "09:00", Wednesday (4) and Thursday (5) are passed over and Friday 09:00 is
				 // chosen. If nothing matches in seven tries, as when only today is selected and
				 // its time has gone, the loop ends seven days ahead, the same weekday next week.
				 for(int i=0;i<7;i++){
					 if(AppConfig.isDebug()){
						 Log.d("creating alarm", "Calendar Time: "+cal.getTime().toString());
						 Log.d("creating alarm", "System Time: "+new Date().toString());
					 }
					 if(isInAlarmDays(selectedDays, cal.get(Calendar.DAY_OF_WEEK)) && cal.getTime().after(new Date())){
						 break;
					 }
					 cal.add(Calendar.DAY_OF_MONTH, 1);
				 }
				 if(AppConfig.isDebug())
					 Log.d("creating alarm","At: "+cal.getTime().toString());
				
				 createAlarm(context, TYPE_REPEAT, (int)t.getId(), Integer.MAX_VALUE-(int)t.getId(), cal.getTimeInMillis());
				 
			 }catch(Exception e){
				 ChecklistLogger.exception("RemindersController.createWeeklyAlarm:"+t.getReminderType()+":"+t.getReminderWhen()+":"+e.getMessage());
			 }
		 }
	}
	
	
	/** Checks whether the given day of week (for eg: 1 = Sunday) is among the selected days */
	public static boolean isInAlarmDays(String[] days, int i) {
		boolean found=false;
		if(AppConfig.isDebug())
			Log.d("Checking day", "Checking: "+i);

		// Matches by decimal string, so "1" matches Sunday but "01" does not; an empty array gives
		// false.
		for(String d:days){
			if(d.equals(String.valueOf(i))){
				found=true;
				break;
			}
		}
		return found;
	}
	
	/** monthly type day of month.
	 * Uses the default notification time.
	 * */
	private static void createMonthlyAlarm(Context context,Task t){
		String reminderDay=t.getReminderWhen();
		if(AppConfig.isDebug())
			android.util.Log.d("creating alarm", "Day: "+reminderDay);
		if(reminderDay==null || reminderDay.trim().length()==0){
			return;
		}
		int date=INVALID_INT;
		
		try{
			// A non-numeric day is printed and leaves date at INVALID_INT, which returns below.
			date=Integer.parseInt(reminderDay);
		}catch(NumberFormatException e){
			e.printStackTrace();
		}
		if(date==INVALID_INT){
			return;
		}
		// Limiting the day to 1..28 means every month, February included, has it, so Calendar
		// never rolls the date into the following month.
		if((date <1 || date >28)){
			//date is out of the range
			return;
		}

		String time=getDefaultNotificationTime(context);

		 String [] timeArray=time.split(":");
		 
		 if(timeArray.length==2){
			 try{
				 int hour=Integer.parseInt(timeArray[0]);
				 int minute=Integer.parseInt(timeArray[1]);
				
				 Calendar cal=Calendar.getInstance();
				 // Starts at the chosen day of the current month and adds whole months until it is
				 // ahead: on the 20th with day 5, this month's 5th is past, so next month's 5th is
				 // used.
				 cal.set(Calendar.DAY_OF_MONTH, date);
				 cal.set(Calendar.HOUR_OF_DAY, hour);
				 cal.set(Calendar.MINUTE, minute);
				 cal.set(Calendar.SECOND, 0);
				 while(cal.getTime().before(new Date())){
					 cal.add(Calendar.MONTH, 1);
				 }
				 if(AppConfig.isDebug())
					 Log.d("creating alarm","At: "+cal.getTime().toString());
				
				 createAlarm(context, TYPE_REPEAT, (int)t.getId(), Integer.MAX_VALUE-(int)t.getId(), cal.getTimeInMillis());
			 }catch(Exception e){
				 ChecklistLogger.exception("RemindersController.createMonthlyAlarm:"+t.getReminderType()+":"+t.getReminderWhen()+":"+e.getMessage());
			 }
		 }
	}

	
	
	/** annually type, day-month.
	 * Uses the default notification time.
	 * */
	public static void createAnnuallyAlarm(Context context,Task t){
		String reminderDate=t.getReminderWhen();
		if(AppConfig.isDebug())
			android.util.Log.d("ReminderController", "createAnnuallyAlarm:When:"+reminderDate);
		if(reminderDate==null || reminderDate.trim().length()==0){
			return;
		}
		// These parses sit outside the try, so a value without two numeric parts throws to the
		// caller instead of being logged.
		String [] selected=reminderDate.split("-");
		int day=Integer.parseInt(selected[0]);
		int month=Integer.parseInt(selected[1]);

		String time=getDefaultNotificationTime(context);

		 String [] timeArray=time.split(":");
		 
		 if(timeArray.length==2){
			 try{
				 int hour=Integer.parseInt(timeArray[0]);
				 int minute=Integer.parseInt(timeArray[1]);
				
				 Calendar cal=Calendar.getInstance();
				 cal.set(Calendar.DAY_OF_MONTH, day);
				 // Calendar months are zero-based, hence month-1: "10-02" gives day 10 of
				 // February.
				 cal.set(Calendar.MONTH, month-1);
				 cal.set(Calendar.HOUR_OF_DAY, hour);
				 cal.set(Calendar.MINUTE, minute);
				 cal.set(Calendar.SECOND, 0);
				 // A date already past this year moves to the same date next year.
				 if(cal.getTime().before(new Date())){
					 cal.add(Calendar.YEAR, 1);
				 }
				 if(AppConfig.isDebug())
					 Log.d("RemindersController", "createAnnuallyAlarm:creating alarm at: "+cal.getTime().toString());
				
				 createAlarm(context, TYPE_REPEAT, (int)t.getId(), Integer.MAX_VALUE-(int)t.getId(), cal.getTimeInMillis());
			 }catch(Exception e){
				 ChecklistLogger.exception("RemindersController.createDailyAlarm:"+t.getReminderType()+":"+t.getReminderWhen()+":"+e.getMessage());
			 }
		 }
	}
	
	
	/**
	 * getting default notification time
	 * */
	public static String getDefaultNotificationTime(Context context){
		String time=null;
		// The user's daily reminder time doubles as the default for task reminders; if it is
		// unset, the configuration's "default-notification-time" is tried, then "09:00". The value
		// is not checked here; callers split it on ':' and need exactly two parts.
		time=Globals.getString("dailyremindertime", null, context);
		if(time==null){
			AppConfig ac=AppConfigManager.getAppConfig(context);
			if(ac!=null){
				time=ac.getSettings().get("default-notification-time");
			}
		}
		if(time==null){
			time="09:00";
		}
		return time;
	}
	
	public void showNotification(Context context,Task t,int notId,long displayTime){
		// The resource string is a format pattern that receives the task name.
		String message=context.getResources().getString(R.string.notification_due);
		message=String.format(message,t.getName());
		if(AppConfig.isDebug())
			Log.d("RemindersController", "showNotification:"+t.toString());
		int icon=getNotificationIcon();
		// Tapping the notification opens the Checklist activity aimed at this task, with notes
		// editing off.
		Intent toLaunch = new Intent(context, Checklist.class);
		TaskDestination td=new TaskDestination();
		td.setTaskId(t.getId());
		td.setEditNotes(false);
		toLaunch.putExtra("destination", td);
		
		// A time-based request code gives each notification its own PendingIntent; sharing one
		// code would let FLAG_UPDATE_CURRENT overwrite the destination of an earlier notification
		// still in the tray.
		int requestID = (int) System.currentTimeMillis();
		
		PendingIntent intent = PendingIntent.getActivity(context, requestID,
		    toLaunch, PendingIntent.FLAG_UPDATE_CURRENT);
		
        // build notification
		 Uri sound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION); 
	       // The vibrate pattern waits 500 ms, then vibrates for 1000 ms.
	       NotificationCompat.Builder mBuilder =
	                new NotificationCompat.Builder(context)
	                .setSmallIcon(icon)
	                .setContentTitle(context.getResources().getString(R.string.app_name))
	                .setContentText(message)
	                .setAutoCancel(true)
	                .setContentIntent(intent)
	                .setSound(sound)
	                .setVibrate(new long[] { 500, 1000 });
	                
		// With no scheduled time passed in, the builder's own timestamp is kept.
		if(displayTime!=INVALID_LONG){
			// Sets the time that the event occurred 
			// Notifications in the panel are sorted by this time. 
			mBuilder.setWhen(displayTime)
				.setShowWhen(true);
		}

		// Because notId is the alarm request code, a task's due-date and repeat notifications
		// occupy separate tray entries, while repeats of the same kind replace each other.
		NotificationManager mNotificationManager =
			    (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
			// notId allows you to update the notification later on.
			mNotificationManager.notify(notId, mBuilder.build());

	}

	private int getNotificationIcon() {
        // From Lollipop on, small icons are drawn as white silhouettes, so a dedicated
        // notification icon is chosen there and the app icon on older versions.
        boolean whiteIcon =(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP);
        return whiteIcon ? R.drawable.icon_notification : R.drawable.icon_app;
    }
	
	public void showDailyReminderNotification(Context context){
		if(AppConfig.isDebug())
			Log.d("RemindersController", "showDailyReminderNotification");
		String message=context.getResources().getString(R.string.notification_dailyReminder);
		int icon=R.drawable.icon_com;
		// Opens the Dashboard with a TaskDestination that has no task id set.
		Intent toLaunch = new Intent(context, Dashboard.class);
		TaskDestination td=new TaskDestination();
		toLaunch.putExtra("destination", td);
		// Time-based request code as in showNotification; with flags 0 an existing PendingIntent
		// under the same code would be reused unchanged.
		int requestID = (int) System.currentTimeMillis();
		
		PendingIntent intent = PendingIntent.getActivity(context, requestID,
				toLaunch, 0);
		
		NotificationCompat.Builder mBuilder =
				new NotificationCompat.Builder(context)
				.setSmallIcon(icon)
				.setContentTitle(context.getResources().getString(R.string.app_name))
				.setContentText(message)
				.setWhen(System.currentTimeMillis())
				.setAutoCancel(true)
				.setShowWhen(true)
				.setContentIntent(intent);
		
		NotificationManager mNotificationManager =
				(NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		// assuming always only one daily reminder is used
		mNotificationManager.notify(DAILY_ALARM_ID, mBuilder.build());
	}
	
	public static void setDailyReminderAlarm(Context context,boolean status){
		// Cancelling first means turning the reminder off removes any pending alarm and turning it
		// on leaves exactly one; cancelling when nothing is scheduled has no effect.
		cancelAlarm(context, DAILY_ALARM_ID);
		if(status){
			createDailyReminder(context);
		}
	}
	
	/** daily reminder */
	private static void createDailyReminder(Context context){
		// Notification at user time
		String time=Globals.getString("dailyremindertime", null, context);
		// Same lookup as getDefaultNotificationTime, except that an empty stored preference skips
		// the configuration and falls to "09:00" below.
		if(time==null){
			AppConfig ac=AppConfigManager.getAppConfig(context);
			if(ac!=null){
				time=ac.getSettings().get("default-notification-time");
			}
		}
		if(AppConfig.isDebug())
			Log.d("RemindersController", "dailyReminderAlarm:Time:creating alarm:"+time);

		// default time
		if(StringUtils.isEmpty(time)){
			time="09:00";
		}

		 String [] timeArray=time.split(":");
		 // A malformed time is logged and no alarm is set, so no further daily reminders fire from
		 // this chain.
		 if(timeArray.length!=2){
			 // wrong default notification time
			 ChecklistLogger.exception(null, new Exception("RemindersController.dailyReminderAlarm-wrong default notification time:"+time));
		 }else{
			 try{
				 int hour=Integer.parseInt(timeArray[0]);
				 int minute=Integer.parseInt(timeArray[1]);
				 if(AppConfig.isDebug())
						 Log.d("creating alarm", "Hour: "+hour+":Minute: "+minute);			 
				 Calendar cal=Calendar.getInstance();
				 cal.set(Calendar.HOUR_OF_DAY, hour);
				 cal.set(Calendar.MINUTE, minute);
				 cal.set(Calendar.SECOND, 0);
				 if(cal.getTime().before(new Date())){
					 cal.add(Calendar.DAY_OF_MONTH, 1);
				 }
				 if(AppConfig.isDebug())
					 Log.d("RemindersController", "dailyReminderAlarm:Createing alarm at:"+cal.getTime().toString());
				
				 // onReceive branches on TYPE_DAILY_REPEAT before any task lookup, so the task id
				 // 0 is never read.
				 createAlarm(context, TYPE_DAILY_REPEAT, 0, DAILY_ALARM_ID, cal.getTimeInMillis());
			 }catch(Exception e){
				 ChecklistLogger.exception(null, new Exception("RemindersController.dailyReminderAlarm-wrong default notification time:"+time));
				 
			 }
			}
	}
	
	/** removing all notifications from system tray */
	public static void removeAllNotifications(Context c){
		// Clears every notification this app has posted, task and daily alike; scheduled alarms
		// are untouched, so later ones still appear.
		NotificationManager nMgr=(NotificationManager)c.getSystemService(Context.NOTIFICATION_SERVICE);
		if(nMgr!=null)
			nMgr.cancelAll();
	}
	
	/** parsing repeat annually
	 * when is saved in day-month format, for eg: 10-02.
	 * which will be formatted for display, for eg: Feb 10.
	 * */
	public static String parseRepeatAnnually(String when){
		if(StringUtils.isEmpty(when)){
			return "";
		}
		String [] split=when.split("-");
		// Returns an empty string unless there are exactly two parts; non-numeric parts throw
		// NumberFormatException.
		if(split.length!=2){
			return "";
		}else{
			int selectedDay=Integer.parseInt(split[0]);
			int selectedMonth=Integer.parseInt(split[1]);
			// Day and month are set on a current-year Calendar; the formatter uses the default
			// locale, so the month name follows the device language.
			Calendar cal=Calendar.getInstance();
			cal.set(Calendar.DAY_OF_MONTH, selectedDay);
			cal.set(Calendar.MONTH, selectedMonth-1);
			return displayAnnuallyDateFormatter.format(cal.getTime());
		}
	}
}
