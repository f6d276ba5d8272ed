/*
 * Wraps one ContentValues record of per-app notification settings and turns its columns into typed
 * answers: which app is watched, how sound, vibration and LED behave, how often reminders repeat
 * and what silent hours allow. Each getter reads its column from iValues on every call, so changes
 * made to that ContentValues object show up at once. relatedTo matches an incoming notification
 * against the watched package, the clearable and ongoing filters and an optional text filter.
 */
package com.briravex.notificationsmanager;

import android.app.NotificationManager;
import android.content.ContentValues;
import android.content.Context;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;

import com.briravex.utilities.NumberUtilities;
import com.briravex.utilities.VolumeUtilities;

import java.util.ArrayList;
import java.util.List;

public class NotificationData {
	/**
	 * Backing record; boolean columns are unboxed from Boolean, so each boolean column read below
	 * must be present.
	 */
	protected final ContentValues iValues;
	protected final List<Integer> iActiveNotifications;
	
	NotificationData(ContentValues values) {
		iActiveNotifications = new ArrayList<Integer>();
		iValues = values;
	}
	
	public boolean areSilentHoursEnabled() {
		return iValues.getAsBoolean("enable_silent_hours");
	}
	
	public String getLedColor() {
		return iValues.getAsString("led_color");
	}
	
	public String getLedSpeed() {
		return iValues.getAsString("led_speed");
	}
	
	public String getMonitorizedApp() {
		return iValues.getAsString("monitorized_app");
	}
	
	public Uri getNotificationSound() {
		String ringtone = iValues.getAsString("ringtone");
		// A missing ringtone column falls back to the system default notification sound rather
		// than silence.
		return ringtone != null ? Uri.parse(ringtone) : RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
	}
	
	public int getNotificationSoundStream() {
		String stream = iValues.getAsString("stream");
		// Only the alarms value selects the alarm stream; any other value, including null, uses
		// the notification stream.
		return ApplicationPreferences.NotificationsData.ALARMS_STREAM_VALUE.equals(stream) ? AudioManager.STREAM_ALARM : AudioManager.STREAM_NOTIFICATION;
	}
	
	public int getRepeatsCount() {
		int count = iValues.getAsInteger("repeats_count");
		// A stored count of 0 or less means no limit: 3 returns 3, while 0 or -1 returns
		// Integer.MAX_VALUE.
		return (count > 0) ? count : Integer.MAX_VALUE;
	}
	
	public long getRepeatsInterval() {
		return NumberUtilities.parseLong(iValues.getAsString("repeats_interval"));
	}
	
	public String[] getSilentHours() {
		// Returns begin then end, in that order, and either entry is null when its column is
		// absent.
		return new String[] { iValues.getAsString("silent_hours_begin"), iValues.getAsString("silent_hours_end") };
	}
	
	public boolean getStopAllWhenRepeatsEnd() {
		return iValues.getAsBoolean("when_repeats_end");
	}
	
	public String getText() {
		return iValues.getAsString("text");
	}
	
	/**
	 * Returns the pattern to use right now, or null for no vibration. The off mode gives null and
	 * the on mode always gives the pattern. Any other mode gives the pattern only when the ringer
	 * is not silent and, from Lollipop on, the interruption filter lets all notifications through.
	 * The vibration column must be present, since equals is called on it.
	 */
	public String getVibrationPatternValue(Context context) {
		String vibrationValue = iValues.getAsString("vibration");
		if (vibrationValue.equals(ApplicationPreferences.NotificationsData.VIBRATION_OFF_VALUE)) return null;
		String vibrationPattern = iValues.getAsString("vibration_pattern");
		if (vibrationValue.equals(ApplicationPreferences.NotificationsData.VIBRATION_ON_VALUE)) return vibrationPattern;
		if ((((AudioManager) context.getSystemService(Context.AUDIO_SERVICE)).getRingerMode() == AudioManager.RINGER_MODE_SILENT) ||
				(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && VolumeUtilities.getInterruptionFilter(context) != NotificationManager.INTERRUPTION_FILTER_ALL))
			return null;
		return vibrationPattern;
	}
	
	public boolean isBlinkingLedInSilentHours() {
		// The stored flag is inverted: true there means the LED stays dark during silent hours, so
		// this returns false.
		return !iValues.getAsBoolean("silent_hours_led");
	}

	public boolean isEnabled() {
		return iValues.getAsBoolean("enable_app_monitorization");
	}
	
	public boolean isNotifingOriginalEvent() {
		return iValues.getAsBoolean("notify-original-event");
	}
	
	public boolean isPlayingSoundsInSilentHours() {
		// Inverted in the same way as the LED flag: a stored true mutes sounds during silent
		// hours.
		return !iValues.getAsBoolean("silent_hours_ringtone");
	}
	
	public boolean isRemoved() {
		return iValues.getAsBoolean("app_removed");
	}

	public boolean isStartingRemindersIfScreenOn() {
		return iValues.getAsBoolean("start-reminders-if-screen-on");
	}

	public boolean isVibratingInSilentHours() {
		// Inverted in the same way: a stored true stops vibration during silent hours.
		return !iValues.getAsBoolean("silent_hours_vibration");
	}
	
	public boolean managingClearableNotifications() {
		return iValues.getAsBoolean("clearable");
	}
	
	public boolean managingOngoingNotifications() {
		return iValues.getAsBoolean("ongoing");
	}

	/**
	 * Matches only when the package equals the watched app, a clearable notification only if
	 * clearable ones are managed, and an ongoing one only if ongoing ones are managed. After that,
	 * an empty notification text or an empty filter accepts it. Otherwise the filter must appear
	 * in the text, ignoring case, so the filter "Message" accepts "New message arrived".
	 */
	public boolean relatedTo(String packageName, boolean clearable, boolean ongoing, String text) {
		boolean result = false;
		if ((packageName != null) && packageName.equals(getMonitorizedApp()) &&
				(managingClearableNotifications() || !clearable) &&
				(managingOngoingNotifications() || !ongoing)) {
			if ((text != null) && !text.isEmpty()) {
				String mon = getText();
				if ((mon != null) && !mon.isEmpty()) {
					if (text.toLowerCase().contains(mon.toLowerCase())) result = true;
				} else result = true;
			} else result = true;
		}
		return result;
	}
	
	public boolean useLedNotification() {
		// A missing led_color does not equal the no-LED value, so it counts as using the LED.
		return !ApplicationPreferences.NotificationsData.LED_COLOR_NO_LED_VALUE.equals(getLedColor());
	}
	
	public boolean useNotificationSound() {
		return true;
	}
	
	public boolean useVibrationPattern(Context context) {
		return getVibrationPatternValue(context) != null;
	}
	
}
