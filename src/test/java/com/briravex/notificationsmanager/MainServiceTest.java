/*
 * Tests for the notification listener service: which posted notifications start reminders, how a
 * reminder alerts by vibration, sound and LED, and how repeats, calls, screen state, silent hours
 * and entry changes affect it. setUp makes alarms fire as the looper clock advances, gives every
 * media source a 1000 ms duration, records each MediaPlayer created, and turns the service
 * preference on. Each test then stores entries, connects the service, posts StatusBarNotifications
 * and advances time with pass. The checks read the vibrator pattern, the players, the app's own
 * notification under id 1, and the scheduled alarms.
 */
package com.briravex.notificationsmanager;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.PowerManager;
import android.os.Process;
import android.os.Vibrator;
import android.service.notification.StatusBarNotification;
import android.telephony.TelephonyManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MainServiceTest {
	private final Application iContext = RuntimeEnvironment.getApplication();
	/**
	 * Shadows of all MediaPlayers are collected in creation order, so a test can count sounds
	 * started since it last cleared the list.
	 */
	private final List<ShadowMediaPlayer> iPlayers = new ArrayList<ShadowMediaPlayer>();
	private ServiceController<MainService> iController;

	@Before
	public void setUp() {
		ShadowAlarmManager.setAutoSchedule(true);
		// MediaInfo(1000, 0) gives every source a 1000 ms duration and no preparation delay.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
		ShadowMediaPlayer.setCreateListener((player, shadow) -> iPlayers.add(shadow));
		ApplicationPreferences.putBoolean(iContext, ApplicationPreferences.SERVICE_ENABLED_KEY, true);
	}

	@After
	public void tearDown() {
		// Destroying the service after each test stops its alarms and receivers from carrying into
		// the next one.
		if (iController != null) iController.destroy();
	}

	/**
	 * Extra arguments are key and value pairs stored as strings over the vibration defaults. For
	 * example, ("repeats_count", 2) stores "2", and a later "vibration_pattern" pair replaces
	 * "0,100".
	 */
	private void entry(String app, Object... keysAndValues) {
		ContentValues values = new ContentValues();
		values.put("monitorized_app", app);
		values.put("vibration", "on");
		values.put("vibration_pattern", "0,100");
		for (int i = 0; i < keysAndValues.length; i += 2) values.put((String) keysAndValues[i], keysAndValues[i + 1].toString());
		ApplicationPreferences.NotificationsData.add(iContext, values);
	}

	private MainService connect() {
		iController = Robolectric.buildService(MainService.class).create();
		// Creating the service does not connect it, so onListenerConnected is called by hand, as
		// the system would after binding.
		iController.get().onListenerConnected();
		return iController.get();
	}

	@SuppressWarnings("deprecation")
	private StatusBarNotification notification(String app, int id, boolean ongoing, String title) {
		Notification notification = new Notification.Builder(iContext).setContentTitle(title).setContentText("text").setOngoing(ongoing).build();
		// The notification is keyed by the package and id, with a fixed post time of 1000.
		return new StatusBarNotification(app, app, id, null, 1000, 0, notification, Process.myUserHandle(), null, 0);
	}

	private ShadowAlarmManager alarms() { return shadowOf((AlarmManager) iContext.getSystemService(Context.ALARM_SERVICE)); }

	private long[] vibration() { return shadowOf((Vibrator) iContext.getSystemService(Context.VIBRATOR_SERVICE)).getPattern(); }

	private Notification ownNotification() { return shadowOf((NotificationManager) iContext.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(1); }

	/**
	 * pass(0) runs only work already due. Larger values move the clock and fire any alarms
	 * reached.
	 */
	private void pass(long milliseconds) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(milliseconds)); }

	@Test
	@SuppressWarnings("deprecation")
	public void remindsOfAMatchingNotificationUntilItIsRemoved() {
		entry("com.example.mail");
		MainService service = connect();
		assertTrue(MainService.isRunning(iContext));
		StatusBarNotification notification = notification("com.example.mail", 7, false, "New mail");
		service.onNotificationPosted(notification);
		pass(0);
		// A matching post alerts at once: the pattern "0,100", a started sound, the default blue
		// LED 0xFF0000FF, and one alarm for the next reminder.
		assertArrayEquals(new long[] { 0, 100 }, vibration());
		assertEquals(ShadowMediaPlayer.State.STARTED, iPlayers.get(0).getState());
		assertEquals(0xFF0000FF, ownNotification().ledARGB);
		assertEquals(1, alarms().getScheduledAlarms().size());
		iPlayers.clear();
		// 300000 ms is the default 5 minute interval, so exactly one new sound starts and the
		// alarm is set again.
		pass(300000);
		assertEquals(1, iPlayers.size());
		assertEquals(1, alarms().getScheduledAlarms().size());
		service.onNotificationRemoved(notification);
		assertTrue(alarms().getScheduledAlarms().isEmpty());
		assertNull(ownNotification());
	}

	@Test
	public void leavesWhatDoesNotMatchOrIsNotMonitored() {
		// Mail entries only match titles containing "invoice". Chat is disabled and news is marked
		// removed, so the first five posts fail on package, ongoing flag, title, disabled entry
		// and removed entry.
		entry("com.example.mail", "text", "invoice");
		entry("com.example.chat", "enable_app_monitorization", false);
		entry("com.example.news", "app_removed", true);
		MainService service = connect();
		service.onNotificationPosted(notification("com.example.other", 1, false, "invoice"));
		service.onNotificationPosted(notification("com.example.mail", 2, true, "invoice"));
		service.onNotificationPosted(notification("com.example.mail", 3, false, "hello"));
		service.onNotificationPosted(notification("com.example.chat", 4, false, "hello"));
		service.onNotificationPosted(notification("com.example.news", 5, false, "hello"));
		// With the service preference off, even a matching title is ignored. Once it is back on,
		// "Your INVOICE" alerts, so the match ignores case and may sit inside the title.
		ApplicationPreferences.putBoolean(iContext, ApplicationPreferences.SERVICE_ENABLED_KEY, false);
		service.onNotificationPosted(notification("com.example.mail", 6, false, "Your invoice"));
		assertNull(vibration());
		assertTrue(alarms().getScheduledAlarms().isEmpty());
		ApplicationPreferences.putBoolean(iContext, ApplicationPreferences.SERVICE_ENABLED_KEY, true);
		service.onNotificationPosted(notification("com.example.mail", 6, false, "Your INVOICE"));
		assertArrayEquals(new long[] { 0, 100 }, vibration());
	}

	@Test
	public void endsAfterTheRepeatsCountAndStopsAllWhenAsked() {
		// No alert is played when a notification is posted, and at most 2 repeats are allowed.
		// when_repeats_end is true, so the test expects no alarm and no own notification to be
		// left once the repeats have run.
		entry("com.example.mail", "repeats_count", 2, "when_repeats_end", true, "notify-original-event", false);
		MainService service = connect();
		service.onNotificationPosted(notification("com.example.mail", 1, false, "first"));
		pass(200000);
		service.onNotificationPosted(notification("com.example.mail", 2, false, "second"));
		assertNull(vibration());
		// The first reminder arrives at 300000 ms, five minutes after the first post, not after
		// the second one.
		pass(100000);
		assertArrayEquals(new long[] { 0, 100 }, vibration());
		pass(300000);
		assertTrue(alarms().getScheduledAlarms().isEmpty());
		assertNull(ownNotification());
	}

	@Test
	@SuppressWarnings("deprecation")
	public void silentHoursLeaveOutEachChannelThatTheEntrySilences() {
		// Silent hours from 00:00 to 23:59 cover the test's clock. Sound and vibration are
		// silenced, but the LED is kept.
		entry("com.example.mail", "enable_silent_hours", true, "silent_hours_begin", "00:00", "silent_hours_end", "23:59",
				"silent_hours_ringtone", true, "silent_hours_vibration", true, "silent_hours_led", false);
		connect().onNotificationPosted(notification("com.example.mail", 1, false, "New mail"));
		assertNull(vibration());
		assertTrue(iPlayers.isEmpty());
		assertEquals(0xFF0000FF, ownNotification().ledARGB);
	}

	@Test
	public void anAlertDuringACallWaitsForItsEnd() {
		entry("com.example.mail");
		MainService service = connect();
		iContext.sendBroadcast(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED).putExtra(TelephonyManager.EXTRA_STATE, TelephonyManager.EXTRA_STATE_OFFHOOK));
		// pass(0) delivers the OFFHOOK broadcast before the post, so the alert is held for the
		// whole 30 s of the call and plays within 30 s after IDLE.
		pass(0);
		service.onNotificationPosted(notification("com.example.mail", 1, false, "New mail"));
		pass(30000);
		assertNull(vibration());
		iContext.sendBroadcast(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED).putExtra(TelephonyManager.EXTRA_STATE, TelephonyManager.EXTRA_STATE_IDLE));
		pass(30000);
		assertArrayEquals(new long[] { 0, 100 }, vibration());
	}

	@Test
	public void alertsKeepTheDelayBetweenThem() {
		entry("com.example.mail");
		entry("com.example.chat", "vibration_pattern", "0,200");
		MainService service = connect();
		// Mail alerts at 0 and chat is posted at 1000 ms. The chat pattern is not played at once
		// but has played by 5000 ms, so alerts are spaced apart.
		service.onNotificationPosted(notification("com.example.mail", 1, false, "New mail"));
		pass(1000);
		service.onNotificationPosted(notification("com.example.chat", 2, false, "New message"));
		assertArrayEquals(new long[] { 0, 100 }, vibration());
		pass(4000);
		assertArrayEquals(new long[] { 0, 200 }, vibration());
	}

	@Test
	public void withTheScreenOnOnlyEntriesThatAskStartReminders() {
		entry("com.example.mail", "start-reminders-if-screen-on", false);
		MainService service = connect();
		// Because the entry does not start reminders while the screen is interactive, only the
		// post made with the screen off alerts.
		shadowOf((PowerManager) iContext.getSystemService(Context.POWER_SERVICE)).setIsInteractive(true);
		service.onNotificationPosted(notification("com.example.mail", 1, false, "New mail"));
		assertNull(vibration());
		shadowOf((PowerManager) iContext.getSystemService(Context.POWER_SERVICE)).setIsInteractive(false);
		service.onNotificationPosted(notification("com.example.mail", 2, false, "New mail"));
		assertArrayEquals(new long[] { 0, 100 }, vibration());
	}

	@Test
	@SuppressWarnings("deprecation")
	public void theOwnNotificationFollowsItsSettingsAndSwitchingOffStopsAll() {
		// With no LED and the status bar icon off, the own notification is posted at minimum
		// priority.
		entry("com.example.mail", "led_color", "no_led");
		ApplicationPreferences.putBoolean(iContext, ApplicationPreferences.SHOW_STATUSBAR_ICON_KEY, false);
		MainService service = connect();
		service.onNotificationPosted(notification("com.example.mail", 1, false, "New mail"));
		assertEquals(Notification.PRIORITY_MIN, ownNotification().priority);
		// Switching the service off cancels every alarm and the own notification.
		MainService.setState(iContext, false);
		assertTrue(alarms().getScheduledAlarms().isEmpty());
		assertNull(ownNotification());
		// With the own notification turned off, a new post still schedules a reminder but posts
		// nothing under id 1.
		ApplicationPreferences.putBoolean(iContext, ApplicationPreferences.SHOW_NOTIFICATION_KEY, false);
		service.onNotificationPosted(notification("com.example.mail", 2, false, "New mail"));
		assertNull(ownNotification());
		assertFalse(alarms().getScheduledAlarms().isEmpty());
	}

	@Test
	public void reloadsTheEntriesWhenOneIsStoredOrRemoved() {
		// The service connects before any entry exists. Storing one and running the looper makes
		// it reload, so the next post matches, and removing the entry cancels its alarm.
		MainService service = connect();
		entry("com.example.mail");
		pass(0);
		service.onNotificationPosted(notification("com.example.mail", 1, false, "New mail"));
		assertArrayEquals(new long[] { 0, 100 }, vibration());
		ApplicationPreferences.NotificationsData.remove(iContext, 0);
		pass(0);
		assertTrue(alarms().getScheduledAlarms().isEmpty());
	}

	@Test
	public void anUpdatedEntryRemindsWithItsNewIntervalAndTheOthersKeepTheirReminders() {
		entry("com.example.mail");
		entry("com.example.chat", "vibration_pattern", "0,200");
		MainService service = connect();
		service.onNotificationPosted(notification("com.example.mail", 1, false, "New mail"));
		// Mail alerts at 0 and chat at 5000 ms. Replacing entry 0 gives mail a 70000 ms interval
		// and no alert on posting.
		pass(5000);
		service.onNotificationPosted(notification("com.example.chat", 2, false, "New message"));
		ContentValues values = new ContentValues();
		values.put("monitorized_app", "com.example.mail");
		values.put("repeats_interval", 70000L);
		values.put("notify-original-event", false);
		ApplicationPreferences.NotificationsData.set(iContext, values, 0);
		pass(0);
		service.onNotificationPosted(notification("com.example.mail", 3, false, "New mail"));
		// The new mail post at 5000 ms reminds at 75000 ms with pattern "0,100". Chat keeps its
		// default interval and reminds at 5000 + 300000 = 305000 ms, which the extra 230000 ms
		// reaches.
		pass(70000);
		assertArrayEquals(new long[] { 0, 100 }, vibration());
		pass(230000);
		assertArrayEquals(new long[] { 0, 200 }, vibration());
	}

	@Test
	public void withTheWearableRuleTheSoundPlaysWhenNoWearableIsConnected() {
		entry("com.example.mail");
		// The rule is on, but Robolectric reports no connected wearable, so the sound still
		// starts.
		ApplicationPreferences.putBoolean(iContext, ApplicationPreferences.SILENCE_SOUNDS_IF_WEARABLE_CONNECTED_KEY, true);
		connect().onNotificationPosted(notification("com.example.mail", 1, false, "New mail"));
		pass(0);
		assertEquals(ShadowMediaPlayer.State.STARTED, iPlayers.get(0).getState());
	}
}
