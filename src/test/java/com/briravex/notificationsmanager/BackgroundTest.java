/*
 * Robolectric tests for the app's background behaviour: the cache of application labels, service
 * re-enabling after a package update, the stored call state, alarm delivery, migration of old
 * settings at startup, and the purchase flow. Each test sends real broadcasts through the
 * application context and advances the main looper, so receivers and delayed work run before the
 * assertions. The pro version state is kept statically by InAppBilling, so tearDown resets it
 * after every test.
 */
package com.briravex.notificationsmanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Looper;
import android.support.v7.view.menu.MenuBuilder;
import android.telephony.TelephonyManager;

import com.android.vending.billing.InAppBilling;
import com.briravex.dialogs.ApplicationsSelectionDialog;
import com.briravex.utilities.EnhancedAlarmsReceiver;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class BackgroundTest {
	/**
	 * All tests share the Robolectric application, and iService names the MainService component
	 * whose enabled state several assertions read back.
	 */
	private final Application iContext = RuntimeEnvironment.getApplication();
	private final ComponentName iService = new ComponentName(iContext, MainService.class);

	/**
	 * The buy test sets the static purchase flag, so it is cleared here; otherwise a later test
	 * would start as a paying user.
	 */
	@After
	public void tearDown() { InAppBilling.setPurchased(false); }

	/**
	 * Idling the looper for 1000 ms delivers the broadcast and runs anything the receivers post
	 * with a delay up to one second, so callers can assert right away.
	 */
	private void broadcast(Intent intent) {
		iContext.sendBroadcast(intent);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
	}

	/**
	 * Every call installs under the same package name, so a second call replaces the first and
	 * changes only the label the package manager reports.
	 */
	private void install(String label) {
		PackageInfo info = new PackageInfo();
		info.packageName = "com.example.mail";
		info.applicationInfo = new ApplicationInfo();
		info.applicationInfo.packageName = "com.example.mail";
		info.applicationInfo.nonLocalizedLabel = label;
		shadowOf(iContext.getPackageManager()).installPackage(info);
	}

	@Test
	public void packageChangesEmptyThePickerCacheAndAReplacedAppMonitorsAgain() {
		install("Mail");
		assertEquals("Mail", ApplicationsSelectionDialog.getApplicationLabel(iContext, "com.example.mail"));
		// The label is read again after reinstalling as "Post" and still comes back as "Mail",
		// which shows the dialog answers from its cache rather than from the package manager.
		install("Post");
		assertEquals("Mail", ApplicationsSelectionDialog.getApplicationLabel(iContext, "com.example.mail"));
		// Robolectric's manifest receivers lose the filter's data scheme, so the package broadcast is delivered by hand.
		new PackagesUpdatedReceiver().onReceive(iContext, new Intent(Intent.ACTION_PACKAGE_CHANGED, Uri.parse("package:com.example.mail")));
		// After PACKAGE_CHANGED for that package, the cached label is dropped and the new "Post"
		// label is read.
		assertEquals("Post", ApplicationsSelectionDialog.getApplicationLabel(iContext, "com.example.mail"));
		// With the service preference not yet set, a package replacement leaves MainService at its
		// default state. Once the preference is true, the same broadcast enables it.
		broadcast(new Intent(Intent.ACTION_MY_PACKAGE_REPLACED));
		assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DEFAULT, iContext.getPackageManager().getComponentEnabledSetting(iService));
		ApplicationPreferences.putBoolean(iContext, ApplicationPreferences.SERVICE_ENABLED_KEY, true);
		broadcast(new Intent(Intent.ACTION_MY_PACKAGE_REPLACED));
		assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED, iContext.getPackageManager().getComponentEnabledSetting(iService));
	}

	@Test
	public void theCallStateIsStoredAndForgottenAtBootAndShutdown() {
		// OFFHOOK marks a call in progress, and the same intent is sent again below so that
		// shutdown also has a stored call to clear.
		Intent offHook = new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED).putExtra(TelephonyManager.EXTRA_STATE, TelephonyManager.EXTRA_STATE_OFFHOOK);
		broadcast(offHook);
		assertTrue(PhoneCallStateChangedReceiver.inCall(iContext));
		broadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		assertFalse(PhoneCallStateChangedReceiver.inCall(iContext));
		broadcast(offHook);
		broadcast(new Intent(Intent.ACTION_SHUTDOWN));
		assertFalse(PhoneCallStateChangedReceiver.inCall(iContext));
	}

	@Test
	public void alarmsReachTheirObserverAndOthersSetMonitoringGoingAgain() {
		// With auto scheduling, the shadow alarm manager fires an alarm once the looper clock
		// passes its trigger time. That is why idling for 5000 ms below delivers a 5000 ms alarm.
		ShadowAlarmManager.setAutoSchedule(true);
		final List<Object> received = new ArrayList<Object>();
		EnhancedAlarmsReceiver.EnhancedAlarmObserver observer = (action, o) -> received.add(o);
		EnhancedAlarmsReceiver.addObserver(observer, "observed");
		EnhancedAlarmsReceiver.schedule(iContext, "observed", "payload", 5000);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(5000));
		assertEquals("payload", received.get(0));
		// With no observer left for "observed", the second alarm adds nothing to received (the
		// size stays 1). Because the service preference is true, the alarm enables MainService
		// instead.
		EnhancedAlarmsReceiver.removeObserver(observer);
		ApplicationPreferences.putBoolean(iContext, ApplicationPreferences.SERVICE_ENABLED_KEY, true);
		EnhancedAlarmsReceiver.schedule(iContext, "observed", "payload", 5000);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(5000));
		assertEquals(1, received.size());
		assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED, iContext.getPackageManager().getComponentEnabledSetting(iService));
	}

	@Test
	public void startUpMigratesVersionOneSettings() {
		// Stores a version 1 layout: the delay and repeat interval in seconds, a vibration
		// intensity instead of a pattern, and the count as a word.
		ApplicationPreferences.getPreferences(iContext).edit().clear().putFloat("version", 1).putInt("delay_between_consecutive_notifications", 5)
				.putString("vibration_intensity-0", "300").putString("repeats_interval-0", "60").putString("repeats_count-0", "until-all-dismissed").commit();
		((Main) iContext).onCreate();
		// The migration multiplies seconds by 1000 (5 becomes 5000, 60 becomes 60000), turns
		// intensity 300 into the pattern "0,300" and deletes the old key, maps
		// "until-all-dismissed" to 0, and records version "2.0".
		assertEquals(5000, ApplicationPreferences.getLong(iContext, "delay_between_consecutive_notifications", 0));
		assertEquals("0,300", ApplicationPreferences.getString(iContext, "vibration_pattern-0", null));
		assertFalse(ApplicationPreferences.hasKey(iContext, "vibration_intensity-0"));
		assertEquals(60000, ApplicationPreferences.getLong(iContext, "repeats_interval-0", 0));
		assertEquals(0, ApplicationPreferences.getInteger(iContext, "repeats_count-0", -1));
		assertEquals("2.0", ApplicationPreferences.getPreferencesVersion(iContext));
	}

	@Test
	public void buyEndsUnboughtAndOnlyABoughtProVersionLiftsTheLimits() {
		// Granting both permissions up front stops the activity from waiting on a runtime
		// permission request.
		shadowOf(iContext).grantPermissions(Manifest.permission.READ_PHONE_STATE, Manifest.permission.GET_ACCOUNTS);
		ContentValues values = new ContentValues();
		values.put("monitorized_app", "com.example.mail");
		// One stored entry already uses the free allowance, so pressing add is refused until the
		// purchase counts.
		ApplicationPreferences.NotificationsData.add(iContext, values);
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		MenuBuilder menu = new MenuBuilder(activity);
		activity.onCreateOptionsMenu(menu);
		activity.onOptionsItemSelected(menu.findItem(R.id.buy_it));
		Intent purchase = shadowOf(activity).getNextStartedActivityForResult().intent;
		assertEquals(InAppBilling.ACTION_PURCHASE, purchase.getAction());
		// A RESULT_OK from the purchase screen alone does not make the user a buyer: hasPayedFor
		// stays false and an interstitial ad is still returned.
		shadowOf(activity).receiveResult(purchase, android.app.Activity.RESULT_OK, null);
		assertFalse(Main.getInstance().hasPayedFor());
		assertNotNull(AdsUtilities.loadInterstitialAd(activity, "ad"));
		// Only once InAppBilling reports the purchase, and the looper runs, is the pro state
		// change broadcast.
		InAppBilling.setPurchased(true);
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(shadowOf(iContext).getBroadcastIntents().stream().anyMatch(intent -> InAppPurchaseObserver.ACTION_PRO_VERSION_STATE_CHANGED.equals(intent.getAction())));
		// A newly built menu hides the buy item, no ad is loaded, and add opens the entry editor
		// despite the existing entry, so the free limits are gone.
		activity.onCreateOptionsMenu(menu = new MenuBuilder(activity));
		assertFalse(menu.findItem(R.id.buy_it).isVisible());
		assertNull(AdsUtilities.loadInterstitialAd(activity, "ad"));
		activity.findViewById(R.id.add_app).performClick();
		assertEquals(MonitorizedApplicationPreferencesActivity.class.getName(), shadowOf(activity).getNextStartedActivityForResult().intent.getComponent().getClassName());
	}
}
