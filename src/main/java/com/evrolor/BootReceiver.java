package com.evrolor;

import android.app.AlarmManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Sets the daily notifications stored in push_pref again after a reboot, which drops every alarm:
 * each at its stored time, or at that time of day next if it has passed.
 */
public class BootReceiver extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
		AlarmReceiver alarm = new AlarmReceiver();
		for (Object entry : context.getSharedPreferences(AlarmReceiver.PUSH_PREFERENCES, Context.MODE_PRIVATE).getAll().values()) {
			try {
				// Each push_pref value must be a String; any other type throws ClassCastException,
				// which is not caught here.
				JSONObject json = new JSONObject((String) entry);
				long delay = json.getLong("time") - System.currentTimeMillis();
				if (delay < 0) {
					// A past time moves to its next time of day: 85,800,000 ms late gives 600,000
					// ms.
					delay = Math.floorMod(delay, AlarmManager.INTERVAL_DAY);
				}
				alarm.SetDailyRepeatingNotification(context, json.getInt("id"), Math.round(delay / 1000.0), json.getString("message"));
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}
}
