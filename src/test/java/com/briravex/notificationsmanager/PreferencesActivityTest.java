/*
 * Tests the global preferences screen under Robolectric. open() builds a new PreferencesActivity
 * each time it is called, so a test can change system state and then read the preference as a
 * freshly built screen sets it up. Taps go straight to a preference's click listener or through
 * the screen's item-click path. The checks cover stored values, summaries, started intents, toasts
 * and the latest alert dialog.
 */
package com.briravex.notificationsmanager;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.provider.Settings;
import android.webkit.WebView;
import android.widget.EditText;

import com.briravex.dialogs.RangedIntegerSelectionDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class PreferencesActivityTest {
	/**
	 * Both fields are replaced on every open() call and refer to the most recently built screen.
	 */
	private PreferencesActivity iActivity;
	private PreferenceFragment iFragment;

	private Preference open(String key) {
		iActivity = Robolectric.buildActivity(PreferencesActivity.class).setup().get();
		iFragment = (PreferenceFragment) iActivity.getFragmentManager().findFragmentById(android.R.id.list);
		return iFragment.findPreference(key);
	}

	/**
	 * Calls the preference's click listener directly, so the preference needs one. The result is
	 * null while no alert dialog has been shown in the test, which the version test relies on.
	 */
	private AlertDialog click(Preference preference) {
		preference.getOnPreferenceClickListener().onPreferenceClick(preference);
		shadowOf(Looper.getMainLooper()).idle();
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	private void accept(AlertDialog dialog) {
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * The row stays enabled until the app's MainService is listed in
	 * enabled_notification_listeners. Tapping it opens the system's listener settings.
	 */
	@Test
	public void authorizeIsEnabledWhileAccessIsMissingAndOpensTheSettings() {
		Preference preference = open("autorize_access_to_system_notifications");
		assertTrue(preference.isEnabled());
		click(preference);
		assertEquals("android.settings.ACTION_NOTIFICATION_LISTENER_SETTINGS", shadowOf(iActivity).getNextStartedActivityForResult().intent.getAction());
		// The secure setting holds the enabled listeners as flattened component names, so writing
		// this one grants access for the next screen.
		Settings.Secure.putString(iActivity.getContentResolver(), "enabled_notification_listeners", new ComponentName(iActivity, MainService.class).flattenToString());
		assertFalse(open("autorize_access_to_system_notifications").isEnabled());
	}

	@Test
	public void delayDialogStoresMillisecondsNegativeWhenIgnored() {
		Preference preference = open("delay_between_consecutive_notifications");
		assertEquals("5 seconds", preference.getSummary());
		RangedIntegerSelectionDialog dialog = (RangedIntegerSelectionDialog) click(preference);
		dialog.findViewById(R.id.check).performClick();
		accept(dialog);
		assertEquals(-5000, ApplicationPreferences.getLong(iActivity, "delay_between_consecutive_notifications", 0));
		assertEquals("No delay", preference.getSummary());
	}

	@Test
	public void switchesStoreBooleansUnderTheServiceKeys() {
		String[] keys = { "show_statusbar_icon", "show-notification", "delay_notifications_if_incall", "silence_sounds_if_wearable_connected" };
		boolean[] defaults = { ApplicationPreferences.SHOW_STATUSBAR_ICON_DEFAULT, ApplicationPreferences.SHOW_NOTIFICATION_DEFAULT, ApplicationPreferences.DELAY_ALARMS_WHILE_IN_CALL_DEFAULT, ApplicationPreferences.SILENCE_SOUNDS_IF_WEARABLE_CONNECTED_DEFAULT };
		// Only one screen is built; keys[0] is used just to open it.
		open(keys[0]);
		for (int i = 0; i < keys.length; i++) {
			CheckBoxPreference preference = (CheckBoxPreference) iFragment.findPreference(keys[i]);
			assertEquals(keys[i], defaults[i], preference.isChecked());
			iFragment.getPreferenceScreen().onItemClick(null, null, preference.getOrder(), 0);
			assertEquals(keys[i], !defaults[i], ApplicationPreferences.getPreferences(iActivity).getBoolean(keys[i], defaults[i]));
		}
	}

	@Test
	public void licensesDialogShowsTheLicensesPage() throws Exception {
		AlertDialog dialog = click(open("free_software_licenses"));
		assertTrue(dialog.isShowing());
		assertEquals("file:///android_asset/licenses/licenses.html", shadowOf((WebView) dialog.findViewById(R.id.web_view)).getLastLoadedUrl());
		// Opening the asset fails with an IOException if licenses.html is not packaged, so the URL
		// check alone is not enough.
		iActivity.getAssets().open("licenses/licenses.html").close();
	}

	@Test
	public void moreAppsOpensTheStorePage() {
		click(open("more_by_ryo_software"));
		Intent intent = shadowOf(iActivity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, intent.getAction());
		assertEquals("https://play.google.com/store/apps/developer?id=Example+Apps", intent.getDataString());
	}

	@Test
	public void seventhVersionTapOpensRegistrationAndTheServerRefusesTheKey() {
		shadowOf(AccountManager.get(RuntimeEnvironment.getApplication())).addAccount(new Account("user@example.com", "com.google"));
		Preference preference = open("app_version");
		assertEquals("2.0", preference.getSummary());
		// Taps one to six open no dialog, and the seventh opens the registration dialog.
		for (int i = 0; i < 6; i++) assertNull(click(preference));
		AlertDialog dialog = click(preference);
		// The positive button is disabled until a key is typed.
		assertFalse(dialog.getButton(DialogInterface.BUTTON_POSITIVE).isEnabled());
		((EditText) dialog.findViewById(R.id.text)).setText("ABCD-1234");
		assertTrue(dialog.getButton(DialogInterface.BUTTON_POSITIVE).isEnabled());
		// The account and key are saved before the key is refused. The toast then reports the
		// refusal, and the dialog stays open so the key can be typed again.
		accept(dialog);
		assertEquals("user@example.com", ApplicationPreferences.getString(iActivity, "pro-account", null));
		assertEquals("ABCD-1234", ApplicationPreferences.getString(iActivity, "pro-key", null));
		assertEquals("The registration key isn't valid", ShadowToast.getTextOfLatestToast());
		assertTrue(dialog.isShowing());
	}
}
