/*
 * Tests AlarmReceiver and BootReceiver under Robolectric by scheduling through the receiver, then
 * reading the shadow alarm and notification managers and the push_pref store. Alarms are fired by
 * hand with fireAll rather than by moving the clock, so each test checks where an alarm is set
 * (trigger time, interval, type) apart from what it posts once fired. Each test gets a fresh
 * instance, so the fields below bind to that test's application.
 */
package com.evrolor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import java.time.Duration;
import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.shadows.ShadowSystemClock;

@RunWith(RobolectricTestRunner.class)
public class AlarmReceiverTest {
	private final Context ctx = RuntimeEnvironment.getApplication();
	private final AlarmReceiver receiver = new AlarmReceiver();
	private final ShadowAlarmManager alarms = shadowOf(ctx.getSystemService(AlarmManager.class));
	private final ShadowNotificationManager notifications = shadowOf(ctx.getSystemService(NotificationManager.class));

	/**
	 * Fires every scheduled alarm whatever its trigger time, then drains the main looper so the
	 * receiver's onReceive runs and posts before the caller looks.
	 */
	private void fireAll() {
		for (ScheduledAlarm alarm : alarms.getScheduledAlarms()) {
			alarms.fireAlarm(alarm);
		}
		shadowOf(Looper.getMainLooper()).idle();
	}

	private String text(int id) {
		return notifications.getNotification(id).extras.getString(Notification.EXTRA_TEXT);
	}

	/**
	 * Entries are kept under "_" plus the id, as JSON text.
	 */
	private JSONObject stored(int id) throws JSONException {
		return new JSONObject(ctx.getSharedPreferences(AlarmReceiver.PUSH_PREFERENCES, Context.MODE_PRIVATE).getString("_" + id, null));
	}

	@Test
	public void launcherStartsMainActivity() {
		// The launcher intent comes from the manifest, so this checks which activity the app icon
		// opens.
		Intent launch = ctx.getPackageManager().getLaunchIntentForPackage(ctx.getPackageName());
		assertEquals(MainActivity.class.getName(), launch.getComponent().getClassName());
		Robolectric.buildActivity(MainActivity.class, launch).setup();
	}

	@Test
	public void alarmWithoutIdPostsAsZeroWithAppLabelAndOpensMainActivity() {
		// No "id" extra is sent, so the post is expected under id 0.
		ctx.sendBroadcast(new Intent(ctx, AlarmReceiver.class).putExtra("msg", "Hello"));
		shadowOf(Looper.getMainLooper()).idle();
		Notification notification = notifications.getNotification(0);
		assertEquals("Vegas Slots", notification.extras.getString(Notification.EXTRA_TITLE));
		assertEquals("Hello", text(0));
		assertEquals("Hello", notification.extras.getString(Notification.EXTRA_BIG_TEXT));
		assertEquals("app_icon", ctx.getResources().getResourceEntryName(notification.getSmallIcon().getResId()));
		assertEquals(MainActivity.class.getName(), shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());
	}

	@Test
	public void setNotificationPostsTheLatestMessageForItsIdOnceAfterDelay() {
		receiver.SetNotification(ctx, 7, 60, "A");
		receiver.SetNotification(ctx, 7, 90, "Your chips are ready");
		ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
		// Only one alarm remains for id 7 and it uses the second delay: 90 s becomes 90 000 ms on
		// the elapsed-time clock.
		assertEquals(SystemClock.elapsedRealtime() + 90_000, alarm.triggerAtTime);
		// An interval of 0 marks a one-shot alarm.
		assertEquals(0, alarm.interval);
		fireAll();
		assertEquals("Your chips are ready", text(7));
	}

	@Test
	public void dailyNotificationAfterDelayIsStored() throws JSONException {
		receiver.SetDailyRepeatingNotification(ctx, 3, 120, "Daily bonus");
		ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
		assertEquals(SystemClock.elapsedRealtime() + 120_000, alarm.triggerAtTime);
		assertEquals(AlarmManager.INTERVAL_DAY, alarm.interval);
		// The stored time is wall-clock milliseconds, now plus 120 000, with 1 s of slack.
		assertEquals(System.currentTimeMillis() + 120_000, stored(3).getLong("time"), 1000);
		assertEquals("Daily bonus", stored(3).getString("message"));
	}

	@Test
	public void dailyNotificationFromNowUsesWallClock() throws JSONException {
		receiver.SetDailyRepeatingNotification(ctx, 4, "Free spins");
		ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
		// The overload without a delay uses the wall clock, starting now, and stores that same
		// trigger time.
		assertEquals(AlarmManager.RTC_WAKEUP, alarm.type);
		assertEquals(System.currentTimeMillis(), alarm.triggerAtTime, 1000);
		assertEquals(AlarmManager.INTERVAL_DAY, alarm.interval);
		assertEquals(alarm.triggerAtTime, stored(4).getLong("time"));
	}

	@Test
	public void repeatingNotificationStartsDelayAfterNow() {
		// Moving the clock an hour makes elapsedRealtime non-zero, so a delay counted from boot
		// would fail the +10 000 ms check.
		ShadowSystemClock.advanceBy(Duration.ofHours(1));
		receiver.SetRepeatingNotification(ctx, 8, 10, 3600, "Spin again");
		ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
		assertEquals(SystemClock.elapsedRealtime() + 10_000, alarm.triggerAtTime);
		assertEquals(3_600_000, alarm.interval);
	}

	@Test
	public void cancelNotificationStopsOnlyThatId() {
		receiver.SetNotification(ctx, 1, 60, "one");
		receiver.SetNotification(ctx, 2, 60, "two");
		receiver.CancelNotification(ctx, 1);
		fireAll();
		assertNull(notifications.getNotification(1));
		assertEquals("two", text(2));
	}

	@Test
	public void cancelAlarmCancelsTheLastAlarmSet() {
		receiver.SetNotification(ctx, 1, 60, "one");
		receiver.SetNotification(ctx, 2, 60, "two");
		// Ids 1 and 2 were set in that order, so only id 2 is expected to be dropped.
		receiver.cancelAlarm(ctx);
		fireAll();
		assertEquals("one", text(1));
		assertNull(notifications.getNotification(2));
	}

	@Test
	public void scheduleIsStoredAndDeleted() throws JSONException {
		receiver.SetScheduleToPref(ctx, 5, 1234, "Bonus");
		// The whole string is compared, so key order and field types matter here.
		assertEquals("{\"id\":5,\"message\":\"Bonus\",\"time\":1234}", stored(5).toString());
		receiver.DeleteScheduleToPref(ctx, 5);
		assertFalse(ctx.getSharedPreferences(AlarmReceiver.PUSH_PREFERENCES, Context.MODE_PRIVATE).contains("_5"));
	}

	@Test
	public void bootSetsStoredDailyNotificationsAgain() {
		receiver.SetDailyRepeatingNotification(ctx, 3, 1200, "Daily bonus");
		receiver.SetDailyRepeatingNotification(ctx, 4, "Free spins");
		receiver.DeleteScheduleToPref(ctx, 4);
		// Its time of day passed 10 minutes short of a day ago: it is set for 10 minutes from now.
		receiver.SetScheduleToPref(ctx, 5, System.currentTimeMillis() - 85_800_000, "Jackpot");
		// Clears every alarm, as a reboot does, so only what BootReceiver sets is checked after
		// this.
		ctx.getSystemService(AlarmManager.class).cancelAll();
		ctx.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		shadowOf(Looper.getMainLooper()).idle();
		// Id 5's delay is -85 800 000, and floorMod with 86 400 000 gives 600 000; id 3's stored
		// time is still ahead, so it keeps about 1 200 000. Id 4 was removed from the store and so
		// is not set again.
		assertEquals(SystemClock.elapsedRealtime() + 600_000, alarms.peekNextScheduledAlarm().triggerAtTime, 1000);
		assertEquals(AlarmManager.INTERVAL_DAY, alarms.peekNextScheduledAlarm().interval);
		fireAll();
		assertEquals("Daily bonus", text(3));
		assertEquals("Jackpot", text(5));
		assertNull(notifications.getNotification(4));
	}
}
