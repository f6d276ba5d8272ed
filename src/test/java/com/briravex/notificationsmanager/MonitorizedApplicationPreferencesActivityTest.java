/*
 * Tests the per-application notification settings screen under Robolectric. Before each test, one
 * record for "com.example.mail" is added and opened for editing, and then the activity is built.
 * Each test taps a preference row through the screen's own item-click path and works the dialog
 * that opens. It then checks the raw value stored in ApplicationPreferences and the summary shown
 * on the row. The helpers share the activity and fragment fields. They run the main looper after
 * every tap so that posted work is done before the latest dialog is read.
 */
package com.briravex.notificationsmanager;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.media.RingtoneManager;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Looper;
import android.os.Vibrator;
import android.preference.EditTextPreference;
import android.preference.PreferenceFragment;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.TimePicker;

import com.android.vending.billing.InAppBilling;
import com.briravex.dialogs.ApplicationsSelectionDialog;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class MonitorizedApplicationPreferencesActivityTest {
	/**
	 * Robolectric's application context; every stored value is read back from its preferences.
	 */
	private final Application app = RuntimeEnvironment.getApplication();
	private MonitorizedApplicationPreferencesActivity activity;
	private PreferenceFragment fragment;

	/**
	 * The record is added and its editing started before buildActivity, because setup() runs the
	 * activity's creation at once.
	 */
	@Before
	public void open() {
		ApplicationsSelectionDialog.clear();
		ContentValues values = new ContentValues();
		values.put("monitorized_app", "com.example.mail");
		ApplicationPreferences.NotificationsData.add(app, values);
		ApplicationPreferences.NotificationsData.startEditApptPreferences(app, 0);
		activity = Robolectric.buildActivity(MonitorizedApplicationPreferencesActivity.class).setup().get();
		// The activity hosts its PreferenceFragment under android.R.id.list, so every helper
		// reaches the rows through this fragment.
		fragment = (PreferenceFragment) activity.getFragmentManager().findFragmentById(android.R.id.list);
	}

	/**
	 * setPurchased is a static call, so the purchased state set in one test would carry into the
	 * next unless it is reset here.
	 */
	@After
	public void close() { InAppBilling.setPurchased(false); }

	/**
	 * Runs every task queued on the main looper, so that dialogs and listeners posted by a click
	 * exist before the next check.
	 */
	private void idle() { shadowOf(Looper.getMainLooper()).idle(); }

	/** Clicks a row as its list does (PreferenceScreen.onItemClick), then runs the main looper. */
	private void click(String key) { fragment.getPreferenceScreen().onItemClick(null, null, fragment.findPreference(key).getOrder(), 0); idle(); }

	/**
	 * Returns the latest dialog shown anywhere in the test, so a dialog opened later replaces the
	 * one a test was working with.
	 */
	private AlertDialog dialog() { return (AlertDialog) ShadowDialog.getLatestDialog(); }

	/**
	 * which is a DialogInterface.BUTTON_* constant; the result is null when the dialog has no such
	 * button.
	 */
	private Button button(int which) { return dialog().getButton(which); }

	private void accept() { button(DialogInterface.BUTTON_POSITIVE).performClick(); idle(); }

	/**
	 * For list dialogs that store the entry and close as soon as it is picked; index is the
	 * entry's position in the dialog list.
	 */
	private void choose(String key, int index) { click(key); dialog().getListView().performItemClick(null, index, 0); idle(); }

	/**
	 * A fresh row view is built with no convertView and clicked directly, so this depends on the
	 * row's own click listener rather than on the ListView's item-click listener.
	 */
	private void clickRow(int listId, int position) { ListView list = dialog().findViewById(listId); list.getAdapter().getView(position, null, list).performClick(); }

	/**
	 * Reads the raw map value, so each assertion also checks the stored type (Boolean, Integer,
	 * Long or String); a missing key gives null.
	 */
	private Object stored(String key) { return ApplicationPreferences.getPreferences(app).getAll().get(key); }

	/**
	 * String.valueOf turns a null summary into the text "null" rather than throwing.
	 */
	private String summary(String key) { return String.valueOf(fragment.findPreference(key).getSummary()); }

	/**
	 * nonLocalizedLabel gives the package manager a label without resources; leaving activities
	 * null (withActivity false) makes a package the picker leaves out, as "Service" shows below.
	 */
	private void install(String packageName, String label, boolean withActivity) {
		PackageInfo info = new PackageInfo();
		info.packageName = packageName;
		info.applicationInfo = new ApplicationInfo();
		info.applicationInfo.packageName = packageName;
		info.applicationInfo.nonLocalizedLabel = label;
		if (withActivity) info.activities = new ActivityInfo[] { new ActivityInfo() };
		shadowOf(app.getPackageManager()).installPackage(info);
		shadowOf(app.getPackageManager()).setApplicationIcon(packageName, new ColorDrawable());
	}

	/**
	 * The expected order "alpha,Gmail,Zeta" ignores letter case; by plain code points it would be
	 * "Gmail,Zeta,alpha". "Service" has no activity and is not listed, and the seeded
	 * "com.example.mail" is not installed.
	 */
	@Test
	public void picksAnInstalledApplicationAndRecommendsTheGmailNotifier() {
		// AsyncTask work now runs on the calling thread, so the application list is complete by
		// the time click returns.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		install("com.example.zeta", "Zeta", true);
		install("com.google.android.gm", "Gmail", true);
		install("com.example.alpha", "alpha", true);
		install("com.example.service", "Service", false);
		click("monitorized_app");
		assertEquals(app.getString(R.string.loading_apps), ShadowToast.getTextOfLatestToast());
		ListView list = dialog().findViewById(android.R.id.list);
		StringBuilder labels = new StringBuilder();
		for (int i = 0; i < list.getAdapter().getCount(); i++) labels.append(((TextView) list.getAdapter().getView(i, null, list).findViewById(R.id.app_name)).getText()).append(',');
		assertEquals("alpha,Gmail,Zeta,", labels.toString());
		// Row 1 of the sorted list is Gmail.
		clickRow(android.R.id.list, 1);
		accept();
		assertEquals("com.google.android.gm", stored("monitorized_app"));
		assertEquals("Gmail", summary("monitorized_app"));
		assertNotNull(fragment.findPreference("monitorized_app").getIcon());
		// The pick leaves a further dialog showing, and its icon is the Gmail notifier's launcher
		// icon.
		ImageView icon = dialog().findViewById(R.id.icon);
		assertEquals(R.mipmap.ic_launcher_gmail_notifier, shadowOf(icon.getDrawable()).getCreatedFromResId());
	}

	@Test
	public void choosesNotificationKindsAndText() {
		assertEquals("Clearable", summary("notifications-type"));
		click("notifications-type");
		clickRow(R.id.list, 1);
		accept();
		assertEquals(true, stored("ongoing"));
		assertEquals("Clearable and ongoing", summary("notifications-type"));
		click("notifications-type");
		clickRow(R.id.list, 0);
		clickRow(R.id.list, 1);
		accept();
		assertEquals(false, stored("clearable"));
		assertEquals("None", summary("notifications-type"));
		// The text is set on the preference's own EditText while its dialog is open, and accept
		// stores it.
		click("text");
		((EditTextPreference) fragment.findPreference("text")).getEditText().setText("mail");
		accept();
		assertEquals("mail", stored("text"));
		assertEquals("Notifications containing \"mail\"", summary("text"));
	}

	@Test
	public void choosesRingtoneAndStream() {
		assertEquals("Default notification sound", summary("ringtone"));
		click("ringtone");
		ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
		Uri uri = Uri.parse("content://media/internal/audio/media/7");
		// ShadowMediaPlayer rejects data sources it has no info for, so the URI is registered
		// before any player can be pointed at it.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, uri), new ShadowMediaPlayer.MediaInfo());
		shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, new Intent().putExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI, uri));
		assertEquals(uri.toString(), stored("ringtone"));
		assertEquals("7", summary("ringtone"));
		assertEquals("Played on the notifications stream", summary("stream"));
		// Entry 1 of the stream list is stored as the string "alarms".
		choose("stream", 1);
		assertEquals("alarms", stored("stream"));
		assertEquals("Played on the alarms stream", summary("stream"));
	}

	@Test
	public void editsVibrationAndPattern() {
		assertEquals("As the phone's settings", summary("vibration"));
		assertEquals("500,250,500", summary("vibration_pattern"));
		click("vibration_pattern");
		EditText text = dialog().findViewById(R.id.name_1);
		assertEquals("500,250,500", text.getText().toString());
		// An empty text and a non-number ("100,x") both disable the positive and neutral buttons.
		for (String wrong : new String[] { "", "100,x" }) {
			text.setText(wrong);
			assertFalse(button(DialogInterface.BUTTON_POSITIVE).isEnabled());
			assertFalse(button(DialogInterface.BUTTON_NEUTRAL).isEnabled());
		}
		text.setText("100,200");
		assertTrue(button(DialogInterface.BUTTON_POSITIVE).isEnabled());
		// The neutral button vibrates the pattern under test; the shadow vibrator records it with
		// the leading 0 delay.
		button(DialogInterface.BUTTON_NEUTRAL).performClick();
		assertArrayEquals(new long[] { 0, 100, 200 }, shadowOf((Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE)).getPattern());
		accept();
		assertEquals("0,100,200", stored("vibration_pattern"));
		assertEquals("100,200", summary("vibration_pattern"));
		// Turning vibration off disables the pattern row.
		choose("vibration", 1);
		assertEquals("off", stored("vibration"));
		assertEquals("Off", summary("vibration"));
		assertFalse(fragment.findPreference("vibration_pattern").isEnabled());
	}

	@Test
	public void setsLedColorAndSpeed() {
		choose("led_speed", 2);
		assertEquals("1000", stored("led_speed"));
		assertEquals("Slow", summary("led_speed"));
		assertEquals("Blue", summary("led_color"));
		choose("led_color", 0);
		assertEquals("no_led", stored("led_color"));
		assertEquals("No LED", summary("led_color"));
		assertFalse(fragment.findPreference("led_speed").isEnabled());
	}

	@Test
	public void setsRepeats() {
		assertEquals("Every 5 minutes", summary("repeats_interval"));
		click("repeats_interval");
		((Spinner) dialog().findViewById(R.id.format)).setSelection(1);
		((NumberPicker) dialog().findViewById(R.id.number)).setValue(30);
		accept();
		assertEquals(30000L, stored("repeats_interval"));
		assertEquals("Every 30 seconds", summary("repeats_interval"));
		assertEquals("5 times", summary("repeats_count"));
		click("repeats_count");
		((SeekBar) dialog().findViewById(R.id.seekbar)).setProgress(9);
		// Checking the box stores the count negated: -10 for seekbar progress 9, which the summary
		// shows as "until all are dismissed".
		dialog().findViewById(R.id.check).performClick();
		accept();
		assertEquals(-10, stored("repeats_count"));
		assertEquals("until all are dismissed", summary("repeats_count"));
		// A single tap toggles this checkbox-like row, so true here means it started false.
		click("when_repeats_end");
		assertEquals(true, stored("when_repeats_end"));
	}

	@Test
	public void setsSilentHours() {
		assertFalse(fragment.findPreference("silent_hours_begin").isEnabled());
		assertEquals("23:00", summary("silent_hours_begin"));
		click("enable_silent_hours");
		assertEquals(true, stored("enable_silent_hours"));
		click("silent_hours_begin");
		TimePicker picker = dialog().findViewById(R.id.time);
		assertEquals(23, picker.getHour());
		picker.setHour(22);
		picker.setMinute(30);
		accept();
		assertEquals("22:30", stored("silent_hours_begin"));
		assertEquals("22:30", summary("silent_hours_begin"));
		// One tap flips each switch, so the results show the defaults: ringtone on, vibration on,
		// LED off.
		click("silent_hours_ringtone");
		click("silent_hours_vibration");
		click("silent_hours_led");
		assertEquals(false, stored("silent_hours_ringtone"));
		assertEquals(false, stored("silent_hours_vibration"));
		assertEquals(true, stored("silent_hours_led"));
	}

	@Test
	public void keepsTheOriginalEventForFreeUsersAndClosesOnUp() {
		click("notify-original-event");
		assertEquals(true, stored("notify-original-event"));
		assertEquals(app.getString(R.string.pro_feature), ((TextView) dialog().findViewById(R.id.description)).getText().toString());
		accept();
		assertEquals(InAppBilling.ACTION_PURCHASE, shadowOf(activity).getNextStartedActivityForResult().intent.getAction());
		InAppBilling.setPurchased(true);
		click("notify-original-event");
		assertEquals(false, stored("notify-original-event"));
		click("start-reminders-if-screen-on");
		assertEquals(false, stored("start-reminders-if-screen-on"));
		// The home (up) item finishes the activity.
		activity.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
		assertTrue(activity.isFinishing());
	}
}
