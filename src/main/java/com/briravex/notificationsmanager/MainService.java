package com.briravex.notificationsmanager;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Bundle;
import android.os.PowerManager;
import android.os.SystemClock;
import android.provider.Settings;
import android.service.notification.NotificationListenerService;
import android.service.notification.StatusBarNotification;
import android.text.TextUtils;

import com.briravex.dialogs.ApplicationsSelectionDialog;
import com.briravex.dialogs.SelectTimeDialog;
import com.briravex.utilities.EnhancedAlarmsReceiver;
import com.briravex.utilities.EnhancedBroadcastReceiver;
import com.briravex.utilities.EnhancedMediaPlayer;
import com.briravex.utilities.LogUtilities;
import com.briravex.utilities.NumberUtilities;
import com.briravex.utilities.WearableConnectionChecker;
import com.google.android.gms.wearable.Node;

import java.util.ArrayList;
import java.util.List;

/**
 * Watches the notifications of the other apps and reminds of those that match a stored entry:
 * sound, vibration and LED every repeats interval, until the repeats end or the notifications are
 * dismissed.
 */
public class MainService extends NotificationListenerService implements EnhancedAlarmsReceiver.EnhancedAlarmObserver, WearableConnectionChecker.OnWearableConnectionCheckerListener {
	private static final String ACTION_REMIND = MainService.class.getName() + ".REMIND-";
	private static final String ENABLED_NOTIFICATION_LISTENERS = "enabled_notification_listeners";
	private static final int NOTIFICATION_ID = 1;
	/**
	 * How often an alert that waits for the end of a call looks again.
	 */
	private static final long IN_CALL_RETRY_TIME = 30000;

	private static MainService iInstance = null;

	private final List<MonitorizedApplication> iApplications = new ArrayList<MonitorizedApplication>();
	private EnhancedBroadcastReceiver iReceiver;
	private EnhancedMediaPlayer iMediaPlayer;
	private WearableConnectionChecker iWearableConnectionChecker;
	private MonitorizedApplication iLedApplication = null;
	/**
	 * When the last alert came, as SystemClock.elapsedRealtime; -1 before the first.
	 */
	private long iLastAlertTime = -1;

	/**
	 * The user gave this app access to the notifications, as the system records it.
	 */
	public static boolean hasPermissions(Context context) {
		String listeners = Settings.Secure.getString(context.getContentResolver(), ENABLED_NOTIFICATION_LISTENERS);
		return (listeners != null) && listeners.contains(new ComponentName(context, MainService.class).flattenToString());
	}

	public static boolean isRunning(Context context) { return iInstance != null; }

	/**
	 * The system binds the listener only while its component is enabled. Off stops every pending
	 * reminder.
	 */
	public static void setState(Context context, boolean enabled) {
		context.getPackageManager().setComponentEnabledSetting(new ComponentName(context, MainService.class),
				enabled ? PackageManager.COMPONENT_ENABLED_STATE_ENABLED : PackageManager.COMPONENT_ENABLED_STATE_DISABLED, PackageManager.DONT_KILL_APP);
		if (!enabled && (iInstance != null)) iInstance.stopReminders();
	}

	public static void startAuthActivity(Activity activity, int requestCode) {
		activity.startActivityForResult(new Intent(Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS), requestCode);
	}

	/**
	 * The sound, vibration and LED of the entry, each left out in its silent hours unless the
	 * entry keeps it. With a wearable connected the sound can be left out too, once the check
	 * answers.
	 */
	private void alert(MonitorizedApplication application) {
		boolean silent = application.areSilentHoursEnabled() && SelectTimeDialog.inRange(application.getSilentHours(), SelectTimeDialog.getTimeFromNow());
		LogUtilities.show(this, String.format("Reminding of %s%s", application.getMonitorizedApp(), silent ? " in silent hours" : ""));
		if (application.useNotificationSound() && (!silent || application.isPlayingSoundsInSilentHours())) {
			if (ApplicationPreferences.getBoolean(this, ApplicationPreferences.SILENCE_SOUNDS_IF_WEARABLE_CONNECTED_KEY, ApplicationPreferences.SILENCE_SOUNDS_IF_WEARABLE_CONNECTED_DEFAULT)) iWearableConnectionChecker.check(application);
			else iMediaPlayer.play(application.getNotificationSound(), application.getNotificationSoundStream());
		}
		if (application.useVibrationPattern(this) && (!silent || application.isVibratingInSilentHours())) ApplicationPreferences.Vibrator.vibrate(this, application.getVibrationPatternValue(this));
		iLedApplication = (application.useLedNotification() && (!silent || application.isBlinkingLedInSilentHours())) ? application : null;
	}

	private void loadApplications() {
		stopReminders();
		iApplications.clear();
		for (int i = 0, count = ApplicationPreferences.NotificationsData.size(this); i < count; i++) {
			MonitorizedApplication application = new MonitorizedApplication(ApplicationPreferences.NotificationsData.get(this, i), i);
			if (application.isEnabled() && !application.isRemoved()) iApplications.add(application);
		}
		LogUtilities.show(this, String.format("%d monitorized apps loaded", iApplications.size()));
	}

	/**
	 * Replaces the entry at the index: its reminders stop and it is loaded again, kept only while
	 * enabled and not removed. The other entries keep theirs.
	 */
	private void loadApplication(int index) {
		MonitorizedApplication application = new MonitorizedApplication(ApplicationPreferences.NotificationsData.get(this, index), index);
		for (MonitorizedApplication old : iApplications) {
			if (old.iAction.equals(application.iAction)) {
				old.clear();
				stop(old);
				iApplications.remove(old);
				break;
			}
		}
		if (application.isEnabled() && !application.isRemoved()) iApplications.add(application);
		updateNotification();
	}

	/**
	 * An alert that is due. During a call it waits for the call to end, and it waits for the rest
	 * of the delay between consecutive alerts; otherwise it alerts and the next one is scheduled.
	 */
	private void remind(MonitorizedApplication application) {
		long now = SystemClock.elapsedRealtime();
		long delay = ApplicationPreferences.getLong(this, ApplicationPreferences.DELAY_BETWEEN_CONSECUTIVE_NOTIFICATIONS_KEY, ApplicationPreferences.DELAY_BETWEEN_CONSECUTIVE_NOTIFICATIONS_DEFAULT);
		if (ApplicationPreferences.getBoolean(this, ApplicationPreferences.DELAY_ALARMS_WHILE_IN_CALL_KEY, ApplicationPreferences.DELAY_ALARMS_WHILE_IN_CALL_DEFAULT) && PhoneCallStateChangedReceiver.inCall(this)) {
			schedule(application, IN_CALL_RETRY_TIME);
		} else if ((delay >= 0) && (iLastAlertTime >= 0) && (now < iLastAlertTime + delay)) {
			schedule(application, iLastAlertTime + delay - now);
		} else {
			iLastAlertTime = now;
			alert(application);
			application.onReminded();
			if (!application.iActiveNotifications.isEmpty()) schedule(application, application.getRepeatsInterval());
			updateNotification();
		}
	}

	private void schedule(MonitorizedApplication application, long delay) {
		EnhancedAlarmsReceiver.cancel(this, application.iAction);
		EnhancedAlarmsReceiver.addObserver(this, application.iAction);
		EnhancedAlarmsReceiver.schedule(this, application.iAction, application, delay);
	}

	private void stop(MonitorizedApplication application) {
		EnhancedAlarmsReceiver.cancel(this, application.iAction);
		iMediaPlayer.stop();
		ApplicationPreferences.Vibrator.stop(this);
	}

	private void stopReminders() {
		for (MonitorizedApplication application : iApplications) {
			application.clear();
			stop(application);
		}
		updateNotification();
	}

	/**
	 * While reminders are pending, and while the last alert blinks the LED, the service's own
	 * notification names the apps that it reminds of.
	 */
	@SuppressWarnings("deprecation")
	private void updateNotification() {
		List<String> labels = new ArrayList<String>();
		for (MonitorizedApplication application : iApplications) {
			if (!application.iActiveNotifications.isEmpty()) labels.add(ApplicationsSelectionDialog.getApplicationLabel(this, application.getMonitorizedApp()));
		}
		if ((iLedApplication != null) && iLedApplication.iActiveNotifications.isEmpty()) iLedApplication = null;
		NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		if ((!labels.isEmpty() && ApplicationPreferences.getBoolean(this, ApplicationPreferences.SHOW_NOTIFICATION_KEY, ApplicationPreferences.SHOW_NOTIFICATION_DEFAULT)) || (iLedApplication != null)) {
			Notification.Builder builder = new Notification.Builder(this)
					.setSmallIcon(android.R.drawable.ic_popup_reminder)
					.setContentTitle(getString(R.string.app_name))
					.setContentText(getString(R.string.reminding, TextUtils.join(", ", labels)))
					.setPriority(ApplicationPreferences.getBoolean(this, ApplicationPreferences.SHOW_STATUSBAR_ICON_KEY, ApplicationPreferences.SHOW_STATUSBAR_ICON_DEFAULT) ? Notification.PRIORITY_DEFAULT : Notification.PRIORITY_MIN);
			if (iLedApplication != null) {
				int speed = NumberUtilities.parseInt(iLedApplication.getLedSpeed());
				builder.setLights(Color.parseColor(iLedApplication.getLedColor()), speed, speed);
			}
			manager.notify(NOTIFICATION_ID, builder.build());
		} else manager.cancel(NOTIFICATION_ID);
	}

	@Override
	public void onAlarm(String action, Object o) {
		// An alarm of an entry that a reload or an update replaced is dropped.
		if (iApplications.contains(o)) remind((MonitorizedApplication) o);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		iMediaPlayer = new EnhancedMediaPlayer(this);
		iWearableConnectionChecker = new WearableConnectionChecker(this, this);
		iReceiver = new EnhancedBroadcastReceiver(this) {
			@Override
			public void onReceive(Context context, Intent intent) {
				LogUtilities.show(this, "Received event " + intent.getAction());
				// An update names its entry; a removal shifts the later entries, so all reload.
				if (ApplicationPreferences.NotificationsData.ACTION_NOTIFICATION_UPDATED.equals(intent.getAction())) loadApplication(intent.getIntExtra(ApplicationPreferences.NotificationsData.EXTRA_INDEX, -1));
				else loadApplications();
			}
		};
		LogUtilities.show(this, "Class created");
	}

	@Override
	public void onDestroy() {
		onListenerDisconnected();
		EnhancedAlarmsReceiver.removeObserver(this);
		iWearableConnectionChecker.disconnect();
		super.onDestroy();
		LogUtilities.show(this, "Class destroyed");
	}

	@Override
	public void onListenerConnected() {
		super.onListenerConnected();
		iInstance = this;
		iReceiver.enable(new String[] { ApplicationPreferences.NotificationsData.ACTION_NOTIFICATION_UPDATED, ApplicationPreferences.NotificationsData.ACTION_NOTIFICATION_REMOVED });
		loadApplications();
	}

	@Override
	public void onListenerDisconnected() {
		stopReminders();
		iReceiver.disable();
		if (iInstance == this) iInstance = null;
	}

	/**
	 * Acts only while the service is enabled. A notification that matches an entry joins its
	 * active notifications; with the screen on, only when the entry starts reminders then.
	 */
	@Override
	public void onNotificationPosted(StatusBarNotification notification) {
		if (ApplicationPreferences.getBoolean(this, ApplicationPreferences.SERVICE_ENABLED_KEY, ApplicationPreferences.SERVICE_ENABLED_DEFAULT)) {
			Bundle extras = notification.getNotification().extras;
			String text = String.format("%s %s", extras.getCharSequence(Notification.EXTRA_TITLE, ""), extras.getCharSequence(Notification.EXTRA_TEXT, ""));
			boolean screenOn = ((PowerManager) getSystemService(Context.POWER_SERVICE)).isInteractive();
			boolean added = false;
			for (MonitorizedApplication application : iApplications) {
				if (application.relatedTo(notification.getPackageName(), notification.isClearable(), notification.isOngoing(), text) &&
						(!screenOn || application.isStartingRemindersIfScreenOn()))
					added |= application.add(notification.getId());
			}
			// The service's own notification comes here too, so it is updated only when one joined.
			if (added) updateNotification();
		}
	}

	/**
	 * A dismissed notification leaves its entry; an entry with none left stops reminding.
	 */
	@Override
	public void onNotificationRemoved(StatusBarNotification notification) {
		boolean removed = false;
		for (MonitorizedApplication application : iApplications) {
			if (notification.getPackageName().equals(application.getMonitorizedApp()) && application.remove(notification.getId())) {
				removed = true;
				if (application.iActiveNotifications.isEmpty()) stop(application);
			}
		}
		if (removed) updateNotification();
	}

	@Override
	public void onWearableConnectionChecked(WearableConnectionChecker instance, boolean connected, List<Node> nodes, Object param) {
		MonitorizedApplication application = (MonitorizedApplication) param;
		if (!connected) iMediaPlayer.play(application.getNotificationSound(), application.getNotificationSoundStream());
	}

	/**
	 * One entry and its active notifications, each with the count of the reminders that it had.
	 */
	private class MonitorizedApplication extends NotificationData {
		private final String iAction;
		private final List<Integer> iReminders = new ArrayList<Integer>();
		private boolean iOriginalEventPending = false;

		MonitorizedApplication(ContentValues values, int index) {
			super(values);
			iAction = ACTION_REMIND + index;
		}

		/**
		 * The first active notification starts the reminders: at once with the original event,
		 * else after the repeats interval. False when the notification was already active.
		 */
		boolean add(int id) {
			boolean added = !iActiveNotifications.contains(id);
			if (added) {
				iActiveNotifications.add(id);
				iReminders.add(0);
				if (iActiveNotifications.size() == 1) {
					iOriginalEventPending = isNotifingOriginalEvent();
					if (iOriginalEventPending) remind(this);
					else schedule(this, getRepeatsInterval());
				}
			}
			return added;
		}

		void clear() {
			iActiveNotifications.clear();
			iReminders.clear();
		}

		/**
		 * The alert of the original event is no reminder. A notification leaves when it had its
		 * repeats, and with it all the others when the entry stops all then.
		 */
		void onReminded() {
			if (iOriginalEventPending) iOriginalEventPending = false;
			else {
				boolean ended = false;
				for (int i = iActiveNotifications.size() - 1; i >= 0; i--) {
					iReminders.set(i, iReminders.get(i) + 1);
					if (iReminders.get(i) >= getRepeatsCount()) {
						iActiveNotifications.remove(i);
						iReminders.remove(i);
						ended = true;
					}
				}
				if (ended && getStopAllWhenRepeatsEnd()) clear();
			}
		}

		boolean remove(int id) {
			int index = iActiveNotifications.indexOf(id);
			if (index >= 0) {
				iActiveNotifications.remove(index);
				iReminders.remove(index);
			}
			return index >= 0;
		}
	}
}
