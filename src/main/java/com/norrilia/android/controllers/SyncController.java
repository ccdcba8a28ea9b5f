/*
 * Runs background sync as a self-renewing alarm chain. createNextAlarm schedules a broadcast under
 * the fixed request code alarmID; when it arrives, onReceive starts SyncService and schedules the
 * next broadcast "sync-refresh-interval" minutes later, and cancelAlarm stops the chain by
 * cancelling the matching PendingIntent.
 */
package com.norrilia.android.controllers;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.norrilia.android.api.SyncService;
import com.norrilia.android.config.AppConfig;
import com.norrilia.android.config.AppConfigManager;

import java.util.Calendar;

public class SyncController extends BroadcastReceiver {
	static final String ACTION_NAME="com.norrilia.android.SyncController";
	static final String TAG=SyncController.class.getName();
	/**
	 * A fixed request code means each scheduled sync replaces the previous one and cancelAlarm can
	 * match it.
	 */
	static final int alarmID=1111;

	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();  
		if( action==null || !action.equals( ACTION_NAME ) )  
		{
			return;
		}
		try{
			if (AppConfig.isDebug()) {
				Log.i(TAG, "starting sync");
			}

			// The service starts before the interval is read, so this sync runs even with a bad
			// setting; a non-numeric or missing interval is caught and no further alarm is set,
			// which ends the chain.
			Intent i = new Intent(context, SyncService.class);
			context.startService(i);
			AppConfig ac=AppConfigManager.getAppConfig(context);
			int refreshInterval=Integer.parseInt(ac.getSettings().get("sync-refresh-interval"));
			if (AppConfig.isDebug()) {
				Log.i(TAG, "scheduling next alarm in "+refreshInterval+" minutes");
			}
			Calendar cal=Calendar.getInstance();
			// An interval of 30 schedules the next sync 30 minutes from now.
			cal.add(Calendar.MINUTE, refreshInterval);
			if (AppConfig.isDebug()) {
				Log.i(TAG, cal.getTime().toString());
			}
			createNextAlarm(context,cal.getTimeInMillis());
		}catch(NumberFormatException e){
			e.printStackTrace();
		}
	}
	
	public static void createNextAlarm(Context context,long time){
        // notification
		 Intent intent = new Intent(ACTION_NAME);      
		 PendingIntent pendingIntent = PendingIntent.getBroadcast( context, alarmID, intent, 0);   
		// create alarm
		// Get the AlarmManager service   
		 AlarmManager m_alarmMgr = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);   
		 m_alarmMgr.set(AlarmManager.RTC, time, pendingIntent);
       
	}
	
	/** cancel alarm
	 *  */
	public static void cancelAlarm(Context context){
	    Intent intent = new Intent(ACTION_NAME); 
	    PendingIntent pendingIntent = PendingIntent.getBroadcast( context, alarmID, intent, 0);   

	    AlarmManager m_alarmMgr = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);   
	    m_alarmMgr.cancel(pendingIntent);
	}

}
