/*
 * Tests for the main screen: the list of monitored entries, the reminders about notification
 * access and the service switch, adding, editing, disabling and removing entries, the free version
 * limit, and the options menu. The helpers first store state (entry, open), then drive one
 * activity through its lifecycle with the controller and idle the main looper after each step so
 * posted work and dialogs appear. The editor screen is never run. Instead, the values it would
 * save are written into ApplicationPreferences before a RESULT_OK is delivered, and the activity
 * reads them back when it handles the result.
 */
package com.briravex.notificationsmanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.support.v7.view.menu.MenuBuilder;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.TextView;

import com.briravex.dialogs.ApplicationsSelectionDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
	private final Application iContext = RuntimeEnvironment.getApplication();
	/**
	 * The controller is kept so returnFrom can pause, stop and restart the same activity, and so
	 * one test can recreate it.
	 */
	private ActivityController<MainActivity> iController;
	private MainActivity iActivity;

	/**
	 * Each call appends an entry that holds only the package name, leaving every other setting at
	 * its default.
	 */
	private void entry(String app) {
		ContentValues values = new ContentValues();
		values.put("monitorized_app", app);
		ApplicationPreferences.NotificationsData.add(iContext, values);
	}

	/**
	 * Notification access is simulated by listing MainService's flattened component name in the
	 * secure setting "enabled_notification_listeners". Permissions are granted first so loading
	 * the list does not wait on a runtime request.
	 */
	private void open(boolean access, boolean serviceEnabled) {
		shadowOf(iContext).grantPermissions(Manifest.permission.READ_PHONE_STATE, Manifest.permission.GET_ACCOUNTS);
		if (access) Settings.Secure.putString(iContext.getContentResolver(), "enabled_notification_listeners", new ComponentName(iContext, MainService.class).flattenToString());
		ApplicationPreferences.putBoolean(iContext, "service-enabled", serviceEnabled);
		iController = Robolectric.buildActivity(MainActivity.class).setup();
		iActivity = iController.get();
		idle();
	}

	private void idle() { shadowOf(Looper.getMainLooper()).idle(); }

	private ListView list() { return iActivity.findViewById(R.id.list); }

	/**
	 * getChildAt counts visible children, which match adapter positions here because the few rows
	 * never scroll.
	 */
	private View row(int position) { return list().getChildAt(position); }

	private String text(View row, int id) { return ((TextView) row.findViewById(id)).getText().toString(); }

	/** Comes back from the settings of one app that a click opened. */
	private void comeBack(String app, String key, Object value) {
		// The next activity started for a result must be the entry editor. A null app leaves
		// "monitorized_app" untouched, which the add test uses as "nothing chosen", and a key
		// stores an Integer value as the editor would.
		ShadowActivity.IntentForResult started = shadowOf(iActivity).getNextStartedActivityForResult();
		assertEquals(MonitorizedApplicationPreferencesActivity.class.getName(), started.intent.getComponent().getClassName());
		if (app != null) ApplicationPreferences.putString(iContext, "monitorized_app", app);
		if (key != null) ApplicationPreferences.putInteger(iContext, key, (Integer) value);
		returnFrom(started.intent);
	}

	private void returnFrom(Intent intent) {
		// Stopping before the result and restarting after it follows how the screen is covered by
		// the editor and comes back, so the result is handled on a stopped activity that then
		// redraws on resume.
		iController.pause().stop();
		shadowOf(iActivity).receiveResult(intent, Activity.RESULT_OK, null);
		iController.restart().start().resume();
		idle();
	}

	private void swipe(int position) {
		// The gesture is a down 5 px from the left edge and an up 5 px from the right edge, 100 ms
		// apart, at the row's vertical centre. On a 480 px wide list that is x=5 to x=475. It is
		// fed straight to the list's touch listener.
		View row = row(position);
		float y = row.getTop() + row.getHeight() / 2f;
		long time = SystemClock.uptimeMillis();
		View.OnTouchListener listener = shadowOf(list()).getOnTouchListener();
		listener.onTouch(list(), MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, 5, y, 0));
		listener.onTouch(list(), MotionEvent.obtain(time, time + 100, MotionEvent.ACTION_UP, list().getWidth() - 5, y, 0));
		idle();
	}

	/**
	 * The row's menu button opens an alert dialog whose items are the row actions, so the latest
	 * dialog is the one returned.
	 */
	private AlertDialog contextMenu(int position) {
		row(position).findViewById(R.id.menu).performClick();
		idle();
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	private void contextMenu(int position, int item) {
		shadowOf(contextMenu(position)).clickOnItem(item);
		idle();
	}

	/**
	 * All dialogs checked here put their message in the view with id description.
	 */
	private String dialogText() { return ((TextView) ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.description)).getText().toString(); }

	@Test
	public void startsAndShowsTheStoredEntries() {
		PackageInfo info = new PackageInfo();
		info.packageName = "com.example.mail";
		info.applicationInfo = new ApplicationInfo();
		info.applicationInfo.packageName = "com.example.mail";
		info.applicationInfo.nonLocalizedLabel = "Mail";
		// The package manager reports a package with one activity and the label "Mail". The picker
		// cache is then cleared so no label cached by an earlier test is used.
		info.activities = new ActivityInfo[] { new ActivityInfo() };
		shadowOf(iContext.getPackageManager()).installPackage(info);
		ApplicationsSelectionDialog.clear();
		entry("com.example.mail");
		open(false, true);
		assertEquals(1, list().getAdapter().getCount());
		assertEquals("Mail", text(row(0), R.id.name));
		// Default entry settings are shown as 5 repeats every 5 minutes.
		assertEquals("Repeats 5 times every 5 minutes", text(row(0), R.id.info));
		// Without notification access, the permissions reminder appears, and its positive button
		// opens the notification listener settings.
		assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
		assertEquals(iContext.getString(R.string.remember_to_allow_permissions_message), dialogText());
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		assertEquals("android.settings.ACTION_NOTIFICATION_LISTENER_SETTINGS", shadowOf(iActivity).getNextStartedActivityForResult().intent.getAction());
	}

	@Test
	public void theListLoadsOnceTheRuntimePermissionsAreAnswered() {
		entry("com.example.mail");
		iController = Robolectric.buildActivity(MainActivity.class).setup();
		iActivity = iController.get();
		// Permissions were not granted, so the activity has requested them and the list stays
		// empty.
		ShadowActivity.PermissionsRequest request = shadowOf(iActivity).getLastRequestedPermission();
		assertEquals(0, list().getAdapter().getCount());
		// Answering with both permissions denied still loads the list, because loading waits for
		// the answer, not for a grant.
		iActivity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[] { PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED });
		assertEquals(1, list().getAdapter().getCount());
	}

	@Test
	public void withAccessButTheServiceOffItRemindsToActivateIt() {
		open(true, false);
		// With access present but the service preference false, the activate reminder is shown
		// instead of the permissions one.
		assertEquals(iContext.getString(R.string.remember_to_activate_application_message), dialogText());
	}

	@Test
	public void addAppendsTheChosenAppAndAFreeUserGetsOnlyOne() {
		open(true, true);
		iActivity.findViewById(R.id.add_app).performClick();
		// Returning without a chosen app shows a toast and adds nothing.
		comeBack(null, null, null);
		assertEquals(iContext.getString(R.string.app_has_not_been_selected), ShadowToast.getTextOfLatestToast());
		assertEquals(0, list().getAdapter().getCount());
		iActivity.findViewById(R.id.add_app).performClick();
		// The package is not installed, so the row shows the package name itself as the name.
		comeBack("com.example.mail", null, null);
		assertEquals("com.example.mail", text(row(0), R.id.name));
		// A free user with one entry gets the limit dialog, formatted with 1 and offering buy, and
		// the editor is not opened.
		iActivity.findViewById(R.id.add_app).performClick();
		assertEquals(iContext.getString(R.string.max_number_of_monitorized_app_reached_in_the_free_version, 1), dialogText());
		assertEquals(iContext.getString(R.string.buy_it), ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).getText());
		assertNull(shadowOf(iActivity).getNextStartedActivityForResult());
	}

	@Test
	public void aRowOrItsMenuEditsTheEntry() {
		entry("com.example.mail");
		open(true, true);
		// Clicking the row stores that entry's package under "monitorized_app" before starting the
		// editor.
		row(0).findViewById(R.id.data_layout).performClick();
		assertEquals("com.example.mail", ApplicationPreferences.getString(iContext, "monitorized_app", null));
		comeBack(null, "repeats_count", 2);
		assertEquals("Repeats 2 times every 5 minutes", text(row(0), R.id.info));
		// Context menu item 1 edits the same entry, and a repeats count of 0 is shown as repeating
		// until all are dismissed.
		contextMenu(0, 1);
		comeBack(null, "repeats_count", 0);
		assertEquals("Repeats until all are dismissed every 5 minutes", text(row(0), R.id.info));
	}

	@Test
	public void anEditEndsOnItsOwnEntryAfterTheScreenIsRecreated() {
		entry("com.example.mail");
		entry("com.example.chat");
		open(true, true);
		// Starts an edit of the second entry and then recreates the activity before the result
		// arrives. The result must still update row 1, with row 0 keeping the default 5 repeats,
		// so the edited position has to survive recreation.
		row(1).findViewById(R.id.data_layout).performClick();
		Intent started = shadowOf(iActivity).getNextStartedActivityForResult().intent;
		iActivity = iController.recreate().get();
		ApplicationPreferences.putInteger(iContext, "repeats_count", 2);
		returnFrom(started);
		assertEquals("Repeats 5 times every 5 minutes", text(row(0), R.id.info));
		assertEquals("Repeats 2 times every 5 minutes", text(row(1), R.id.info));
	}

	@Test
	public void theRowMenuDisablesAndEnablesTheEntry() {
		entry("com.example.mail");
		open(true, true);
		// For an enabled entry, the first menu item reads disable. Clicking it stores false under
		// the entry's indexed key "enable_app_monitorization-0" and greys out the name, after
		// which the item reads enable.
		assertEquals(iContext.getString(R.string.disable), ((MenuItem) contextMenu(0).getListView().getAdapter().getItem(0)).getTitle());
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		idle();
		assertFalse(ApplicationPreferences.getBoolean(iContext, "enable_app_monitorization-0", true));
		assertFalse(row(0).findViewById(R.id.name).isEnabled());
		assertEquals(iContext.getString(R.string.enable), ((MenuItem) contextMenu(0).getListView().getAdapter().getItem(0)).getTitle());
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		idle();
		assertTrue(ApplicationPreferences.getBoolean(iContext, "enable_app_monitorization-0", false));
	}

	@Test
	public void removingMarksTheRowUntilUndoneOrSwipedAgain() {
		entry("com.example.mail");
		entry("com.example.chat");
		open(true, true);
		// Menu item 2 only marks row 0 as removed, and undo brings it back. A swipe marks it
		// again, and a swipe on a marked row drops it from the adapter, leaving the chat entry.
		contextMenu(0, 2);
		assertEquals(View.VISIBLE, row(0).findViewById(R.id.app_removed_item).getVisibility());
		row(0).findViewById(R.id.undo_button_layout).performClick();
		idle();
		assertEquals(View.VISIBLE, row(0).findViewById(R.id.app_not_removed_item).getVisibility());
		swipe(0);
		assertEquals(View.VISIBLE, row(0).findViewById(R.id.app_removed_item).getVisibility());
		swipe(0);
		assertEquals(1, list().getAdapter().getCount());
		assertEquals("com.example.chat", text(row(0), R.id.name));
		// This swipe only marks the remaining entry, yet storage is empty after the activity is
		// destroyed, so marked entries are deleted from storage at destruction.
		swipe(0);
		iController.pause().stop().destroy();
		assertEquals(0, ApplicationPreferences.NotificationsData.size(iContext));
	}

	/**
	 * Depth-first, pre-order search that returns the first view of the requested type, or null
	 * when the tree has none.
	 */
	private static <T extends View> T find(View view, Class<T> type) {
		if (type.isInstance(view)) return type.cast(view);
		if (view instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
			T found = find(((ViewGroup) view).getChildAt(i), type);
			if (found != null) return found;
		}
		return null;
	}

	private Switch press() {
		Switch serviceSwitch = find(iActivity.getWindow().getDecorView(), Switch.class);
		// Keeping the switch pressed during the click makes isPressed() true while its listeners
		// run, as during a touch.
		serviceSwitch.setPressed(true);
		serviceSwitch.performClick();
		serviceSwitch.setPressed(false);
		idle();
		return serviceSwitch;
	}

	@Test
	public void theServiceSwitchNeedsAccessAndTurnsMonitoringOnAndOff() {
		open(false, false);
		// Without access, the switch stays off and the permissions reminder opens the listener
		// settings. Coming back with access granted turns the service preference on.
		assertFalse(press().isChecked());
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(iContext.getString(R.string.remember_to_allow_permissions_message), dialogText());
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		ShadowActivity.IntentForResult started = shadowOf(iActivity).getNextStartedActivityForResult();
		Settings.Secure.putString(iContext.getContentResolver(), "enabled_notification_listeners", new ComponentName(iContext, MainService.class).flattenToString());
		returnFrom(started.intent);
		assertTrue(ApplicationPreferences.getBoolean(iContext, "service-enabled", false));
		ComponentName service = new ComponentName(iContext, MainService.class);
		// Each later press toggles both the preference and the MainService component state,
		// disabled then enabled.
		assertFalse(press().isChecked());
		assertFalse(ApplicationPreferences.getBoolean(iContext, "service-enabled", true));
		assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED, iContext.getPackageManager().getComponentEnabledSetting(service));
		assertTrue(press().isChecked());
		assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED, iContext.getPackageManager().getComponentEnabledSetting(service));
	}

	@Test
	public void theOptionsMenuOpensThePreferencesAndOffersBuyWhileTheStoreSells() {
		open(true, true);
		MenuBuilder menu = new MenuBuilder(iActivity);
		iActivity.onCreateOptionsMenu(menu);
		// The buy item is visible while nothing has been purchased.
		assertTrue(menu.findItem(R.id.buy_it).isVisible());
		iActivity.onOptionsItemSelected(menu.findItem(R.id.preferences));
		assertEquals(PreferencesActivity.class.getName(), shadowOf(iActivity).getNextStartedActivityForResult().intent.getComponent().getClassName());
	}
}
