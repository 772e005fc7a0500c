/*
 * Runs a scripted session against AlarmReceiver: the "calls" property holds calls split by ";",
 * each a method name and its arguments split by ",", where "reboot" clears all alarms and sends
 * the boot broadcast. After the calls, each alarm then scheduled fires once, in order of how soon
 * it is due, with the clock moved forward to its time. Newly posted notifications are printed
 * after each step with their offset in seconds, then the alarms left and the push_pref contents.
 */
package com.evrolor;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.service.notification.StatusBarNotification;
import java.lang.reflect.Method;
import java.time.Duration;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Set;
import java.util.function.ToLongFunction;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowSystemClock;

/**
 * The start (README): makes the game's calls on AlarmReceiver by name, as through JNI, and does the
 * device's part, firing each alarm when it is due.
 */
@RunWith(RobolectricTestRunner.class)
public class Example {
	/**
	 * Notifications already printed, so printPosted shows each one once.
	 */
	private final Set<Notification> posted = new HashSet<>();

	@Test
	public void run() throws Exception {
		Context app = RuntimeEnvironment.getApplication();
		Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		Activity activity = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
		System.out.println("launched " + launch.getComponent().getClassName());
		AlarmManager alarmManager = activity.getSystemService(AlarmManager.class);
		AlarmReceiver receiver = new AlarmReceiver();
		for (String call : System.getProperty("calls").split(";")) {
			String[] words = call.split(",");
			if (words[0].equals("reboot")) {
				alarmManager.cancelAll();
				activity.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
			} else {
				Method method = Arrays.stream(AlarmReceiver.class.getMethods())
						.filter(m -> m.getName().equals(words[0]) && m.getParameterCount() == words.length).findFirst().orElseThrow();
				Object[] args = new Object[words.length];
				args[0] = activity;
				for (int i = 1; i < args.length; i++) {
					Class<?> type = method.getParameterTypes()[i];
					// Each argument is converted by its parameter type, and any type but int or
					// long keeps the word as a String.
					args[i] = type == int.class ? Integer.valueOf(words[i]) : type == long.class ? Long.valueOf(words[i]) : words[i];
				}
				method.invoke(receiver, args);
			}
			printPosted(activity, 0);
		}
		long elapsed = SystemClock.elapsedRealtime();
		long wall = System.currentTimeMillis();
		// Milliseconds from the end of the calls until the alarm triggers; types
		// ELAPSED_REALTIME_WAKEUP and above run on the elapsed clock, the rest on the wall clock.
		ToLongFunction<ScheduledAlarm> due = alarm -> alarm.triggerAtTime
				- (alarm.type >= AlarmManager.ELAPSED_REALTIME_WAKEUP ? elapsed : wall);
		ShadowAlarmManager alarms = shadowOf(alarmManager);
		// The list is taken once, so a repeating alarm fires only once here.
		for (ScheduledAlarm alarm : alarms.getScheduledAlarms().stream().sorted(Comparator.comparingLong(due)).toList()) {
			// Moves the clock up to this alarm's due time, or not at all if it is already due; for
			// alarms due at +90 s and +600 s it advances 90 s, then 510 s.
			ShadowSystemClock.advanceBy(Duration.ofMillis(Math.max(0, elapsed + due.applyAsLong(alarm) - SystemClock.elapsedRealtime())));
			alarms.fireAlarm(alarm);
			printPosted(activity, (SystemClock.elapsedRealtime() - elapsed) / 1000);
		}
		for (ScheduledAlarm alarm : alarms.getScheduledAlarms()) {
			// Offsets are measured from the end of the calls, not from the clock after firing.
			System.out.printf("scheduled id %d: at +%ds, every %ds%n", shadowOf(alarm.operation).getSavedIntent().getIntExtra("id", 0),
					due.applyAsLong(alarm) / 1000, alarm.interval / 1000);
		}
		System.out.println("push_pref " + activity.getSharedPreferences(AlarmReceiver.PUSH_PREFERENCES, Context.MODE_PRIVATE).getAll());
	}

	private void printPosted(Activity activity, long second) {
		// Drains pending broadcasts first so their notifications are listed.
		shadowOf(Looper.getMainLooper()).idle();
		for (StatusBarNotification status : activity.getSystemService(NotificationManager.class).getActiveNotifications()) {
			Notification notification = status.getNotification();
			if (posted.add(notification)) {
				System.out.printf("+%ds posted id %d: title \"%s\", text \"%s\", opens %s%n", second, status.getId(),
						notification.extras.getString(Notification.EXTRA_TITLE), notification.extras.getString(Notification.EXTRA_TEXT),
						shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());
			}
		}
	}
}
