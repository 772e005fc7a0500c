/*
 * Schedules local notifications through AlarmManager and shows them when the alarm broadcast comes
 * back to this same receiver. Each scheduling method builds an Intent addressed to this class with
 * "msg" and "id" extras, wraps it in a broadcast PendingIntent whose request code is the id, and
 * registers it. onReceive reads those extras and posts a notification under that id. Both daily
 * variants also save id, message and time as JSON in the "push_pref" preferences, and every
 * scheduling method enables BootReceiver.
 */
package com.evrolor;

import android.app.AlarmManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.SystemClock;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.WakefulBroadcastReceiver;

import java.util.Calendar;

import org.json.JSONException;
import org.json.JSONObject;

public class AlarmReceiver extends WakefulBroadcastReceiver {

	private NotificationManager mNotificationManager;
	/**
	 * Overwritten by each scheduling call, so alarmMgr and alarmIntent describe only the last
	 * alarm this instance set; cancelAlarm depends on them.
	 */
	private AlarmManager alarmMgr;
	private PendingIntent alarmIntent;
	public static final String PUSH_PREFERENCES = "push_pref";
	NotificationCompat.Builder builder;
	@Override
	public void onReceive(Context context, Intent intent) {
		String msg = intent.getStringExtra("msg");
		// A missing extra falls back to 0, so all such notifications share id 0 and replace one
		// another.
		int id = intent.getIntExtra("id", 0);
		sendNotification(context, id, msg);
	}

	public void sendNotification(Context ctx, int id, String msg) {
		mNotificationManager = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
		int icon = 0;
		try {
			PendingIntent contentIntent = PendingIntent.getActivity(ctx, 0, new Intent(ctx,
					MainActivity.class), 0);
			// getIdentifier yields 0 when no app_icon drawable exists, and the builder then gets
			// icon 0.
			icon = ctx.getResources().getIdentifier(ctx.getPackageName() + ":drawable/app_icon",
					null, null);
			// Looked up only for the app label used as the title; a NameNotFoundException skips
			// posting entirely.
			PackageInfo pkg = ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0);
			String app_name = pkg.applicationInfo.loadLabel(ctx.getPackageManager()).toString();
			NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(ctx).setSmallIcon(icon).setContentTitle(app_name).setStyle(new NotificationCompat.BigTextStyle().bigText(msg)).setContentText(msg);
			mBuilder.setContentIntent(contentIntent);
			// Posting again with an id already shown replaces that notification instead of adding
			// a second one.
			mNotificationManager.notify(id, mBuilder.build());
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		
		
	}

	public void SetNotification(Context ctx, int id, long delaySecond, String message) {
		alarmMgr = (AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE);
		Intent intent = new Intent(ctx, AlarmReceiver.class);
		intent.putExtra("msg", message);
		intent.putExtra("id", id);
		// Using id as request code with FLAG_UPDATE_CURRENT makes a repeat call with the same id
		// reuse the PendingIntent and swap in the new extras.
		alarmIntent = PendingIntent.getBroadcast(ctx, id, intent, PendingIntent.FLAG_UPDATE_CURRENT);
		// Boot-relative clock, unaffected by wall-clock changes; delaySecond 60 gives now plus
		// 60000 ms, and the WAKEUP type wakes the device.
		long alarmTime = SystemClock.elapsedRealtime() + delaySecond * 1000;
		alarmMgr.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, alarmTime, alarmIntent);
		EnableBootReceiver(ctx);
	}
	public void SetDailyRepeatingNotification(Context ctx, int id, long delaySecond,String message) {
		alarmMgr = (AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE);
		Intent intent = new Intent(ctx, AlarmReceiver.class);
		intent.putExtra("msg", message);
		intent.putExtra("id", id);
		alarmIntent = PendingIntent.getBroadcast(ctx, id, intent, PendingIntent.FLAG_UPDATE_CURRENT);
		Calendar calendar = Calendar.getInstance();
		calendar.setTimeInMillis(System.currentTimeMillis());
	    calendar.add(Calendar.SECOND, (int)delaySecond);
	    // This wall-clock value is only saved to preferences; the alarm itself uses the
	    // boot-relative time below.
	    long time = calendar.getTimeInMillis();
		long alarmTime = SystemClock.elapsedRealtime() + delaySecond * 1000;
		alarmMgr.setInexactRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP, 
				alarmTime, AlarmManager.INTERVAL_DAY, alarmIntent);
		
		SetScheduleToPref(ctx, id, time, message);
		EnableBootReceiver(ctx);
	}
	public void SetDailyRepeatingNotification(Context ctx, int id,String message) {
		alarmMgr = (AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE);
		Intent intent = new Intent(ctx, AlarmReceiver.class);
		intent.putExtra("msg", message);
		intent.putExtra("id", id);
		alarmIntent = PendingIntent.getBroadcast(ctx, id, intent, PendingIntent.FLAG_UPDATE_CURRENT);
		Calendar calendar = Calendar.getInstance();
		long time = System.currentTimeMillis();
		int hour = calendar.get(Calendar.HOUR_OF_DAY);
		int min = calendar.get(Calendar.MINUTE);
		int second = calendar.get(Calendar.SECOND);
		// Hour, minute and second are read from the current time and written back unchanged, so
		// timeStamp stays roughly now and the first delivery is due at once, then about daily.
		calendar.setTimeInMillis(time);
		calendar.set(Calendar.HOUR_OF_DAY,hour);
		calendar.set(Calendar.MINUTE,min);
		calendar.set(Calendar.SECOND, second);
	    long timeStamp = calendar.getTimeInMillis();
		alarmMgr.setInexactRepeating(AlarmManager.RTC_WAKEUP, 
				timeStamp, AlarmManager.INTERVAL_DAY, alarmIntent);
		SetScheduleToPref(ctx, id, timeStamp, message);
		EnableBootReceiver(ctx);
	}
	public void SetRepeatingNotification(Context ctx, int id, long delaySecond, long intervalSecond, String message) {
		alarmMgr = (AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE);
		Intent intent = new Intent(ctx, AlarmReceiver.class);
		intent.putExtra("msg", message);
		intent.putExtra("id", id);
		alarmIntent = PendingIntent.getBroadcast(ctx, id, intent, PendingIntent.FLAG_UPDATE_CURRENT);
		// Both values are converted from seconds to milliseconds; inexact repeating lets the
		// system shift each delivery.
		alarmMgr.setInexactRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP, 
				SystemClock.elapsedRealtime() + delaySecond * 1000, intervalSecond * 1000, alarmIntent);
		EnableBootReceiver(ctx);
	}
	public void SetScheduleToPref(Context ctx, int id, long time, String msg) {
		try{
			SharedPreferences sharedPreferences = ctx.getSharedPreferences(PUSH_PREFERENCES, Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = sharedPreferences.edit();
			
			JSONObject json = new JSONObject();
	        json.put("id", id);
	        json.put("message",msg);
	        json.put("time", time);
	        // One entry per id under key "_"+id; saving the same id again overwrites it.
	        editor.putString("_" + id, json.toString());
	        // commit writes synchronously before returning.
	        editor.commit();
		} catch (JSONException e) {
            e.printStackTrace();
        }
	}
	/**
	 * Removes only the saved entry; any alarm registered for that id keeps running.
	 */
	public void DeleteScheduleToPref(Context ctx, int id) {
		SharedPreferences sharedPreferences = ctx.getSharedPreferences(PUSH_PREFERENCES, Context.MODE_PRIVATE); 
		SharedPreferences.Editor editor = sharedPreferences.edit();
		editor.remove("_" + id);
		editor.commit();
	}
	public void CancelNotification(Context ctx, int id) {
		AlarmManager am = (AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE);
		Intent intent = new Intent(ctx, AlarmReceiver.class);
		// Extras are not part of PendingIntent matching, so this bare intent with request code id
		// finds the alarm set for that id.
		PendingIntent pendingIntent = PendingIntent.getBroadcast(ctx, id, intent, 0);
		am.cancel(pendingIntent);
	}
	public void cancelAlarm(Context context)
	{
		// Null on an instance that has scheduled nothing, in which case nothing is cancelled.
		if(this.alarmMgr!= null)
		{
			alarmMgr.cancel(alarmIntent);
		} 
	}
	private void EnableBootReceiver(Context ctx) {
	    ComponentName receiver = new ComponentName(ctx, BootReceiver.class);
	    PackageManager pm = ctx.getPackageManager();
	    // DONT_KILL_APP changes the component state without stopping the app's process.
	    pm.setComponentEnabledSetting(receiver,
	            PackageManager.COMPONENT_ENABLED_STATE_ENABLED,
	            PackageManager.DONT_KILL_APP);
	}
	private void DisableBootReceiver(Context ctx) {
	    ComponentName receiver = new ComponentName(ctx, BootReceiver.class);
	    PackageManager pm = ctx.getPackageManager();
	    pm.setComponentEnabledSetting(receiver,
	            PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
	            PackageManager.DONT_KILL_APP);
	}
}
