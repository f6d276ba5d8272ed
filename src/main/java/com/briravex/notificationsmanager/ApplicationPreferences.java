/*
 * Keeps the app's settings in the default SharedPreferences: typed read and write helpers for
 * global keys, a versioned upgrade run by initialize, an indexed list of per-app notification
 * rules in NotificationsData, and pattern playback in Vibrator. initialize must run first, because
 * it loads the *_DEFAULT fields of both classes from string resources, and until then they hold
 * Java defaults (false, 0, null). NotificationsData stores rule N under keys such as "ringtone-3",
 * keeps the count in "notifications-count", and uses the bare keys (index -1) as a scratch copy
 * for editing. The public writers commit synchronously, and set and remove broadcast the changed
 * index for any index other than -1.
 */
package com.briravex.notificationsmanager;

import android.annotation.SuppressLint;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.preference.PreferenceManager;

import com.briravex.utilities.NumberUtilities;
import com.briravex.utilities.StringUtilities;

/**
 * All members are static, so the class holds no instance state and every call goes back to the
 * same default preferences.
 */
public class ApplicationPreferences {
	public static final String LAST_LICENSE_VERIFICATION_TIME = "last-license-verification-time";
	/**
	 * 60 * 60 * 1000 is 3,600,000 per hour, so this is 10,800,000, three hours in milliseconds;
	 * the int product fits before it widens to long.
	 */
	public static final long LICENSE_GRACE_TIME = 3 * 60 * 60 * 1000;
	public static final String PLAY_STORE_LINK = "https://play.google.com/store/apps/developer?id=RYO+Software";
	public static final String PLAY_STORE_APP_LINK = "https://play.google.com/store/apps/details?id=com.briravex.notificationsmanager";
	public static final String PRO_VERSION_ACCOUNT_KEY = "pro-account";
	public static final String PRO_VERSION_KEY = "pro-key";
    /**
     * Separates the numbers in a stored vibration pattern such as "0,200,100,300"; upgrade joins
     * with it and Vibrator.vibrate(Context, String) splits on it.
     */
    public static final String VIBRATION_PATTERN_VALUES_SEPARATOR = ",";

	/**
	 * Current layout version, stamped under VERSION_KEY by initialize; upgrade only knows how to
	 * move from version 1.
	 */
	private static final float VERSION_VALUE = 2;
	private static final String VERSION_KEY = "version";
	
	public static final String SERVICE_ENABLED_KEY = "service-enabled";
	public static final boolean SERVICE_ENABLED_DEFAULT = false;
	public static final String DELAY_BETWEEN_CONSECUTIVE_NOTIFICATIONS_KEY = "delay_between_consecutive_notifications";
	/**
	 * Not final: initializeConstants fills this and the fields below from resources, so they read
	 * 0 or false before initialize runs; upgrade uses this one as the fallback when converting the
	 * stored delay.
	 */
	public static int DELAY_BETWEEN_CONSECUTIVE_NOTIFICATIONS_DEFAULT;
	public static final String DELAY_ALARMS_WHILE_IN_CALL_KEY = "delay_notifications_if_incall";
	public static boolean DELAY_ALARMS_WHILE_IN_CALL_DEFAULT;
	public static final String SHOW_NOTIFICATION_KEY = "show-notification";
	public static boolean SHOW_NOTIFICATION_DEFAULT;
	public static final String SHOW_STATUSBAR_ICON_KEY = "show_statusbar_icon";
	public static boolean SHOW_STATUSBAR_ICON_DEFAULT;
	public static final String SILENCE_SOUNDS_IF_WEARABLE_CONNECTED_KEY = "silence_sounds_if_wearable_connected";
	public static boolean SILENCE_SOUNDS_IF_WEARABLE_CONNECTED_DEFAULT;
	
	/**
	 * Every key in this class, global or per-rule, lives in this one preferences file, so indexed
	 * names like "ringtone-3" share a namespace with the global keys.
	 */
	public static SharedPreferences getPreferences(Context context) { return PreferenceManager.getDefaultSharedPreferences(context); }
	
	public static boolean getBoolean(Context context, String key, boolean defaultValue) { return getPreferences(context).getBoolean(key, defaultValue); }
	public static float getFloat(Context context, String key, float defaultValue) { return getPreferences(context).getFloat(key, defaultValue); }
	public static int getInteger(Context context, String key, int defaultValue) { return getPreferences(context).getInt(key, defaultValue); }
	public static long getLong(Context context, String key, long defaultValue) { return getPreferences(context).getLong(key, defaultValue); }
	public static String getString(Context context, String key, String defaultValue) { return getPreferences(context).getString(key, defaultValue); }
	/**
	 * Reports the stored version as text, e.g. "2.0"; if nothing is stored, the current version is
	 * reported instead.
	 */
	public static String getPreferencesVersion(Context context) { return Float.toString(getPreferences(context).getFloat(VERSION_KEY, VERSION_VALUE)); }
	public static boolean hasKey(Context context, String key) { return getPreferences(context).contains(key); }
	
	/**
	 * Each put and remove helper opens its own editor and commits synchronously, discarding
	 * commit's result, so several calls are several separate writes rather than one atomic change.
	 */
	public static void putBoolean(Context context, String key, boolean value) { getPreferences(context).edit().putBoolean(key, value).commit(); }
	public static void putFloat(Context context, String key, float value) { getPreferences(context).edit().putFloat(key, value).commit(); }
	public static void putInteger(Context context, String key, int value) { getPreferences(context).edit().putInt(key, value).commit(); }
	public static void putLong(Context context, String key, long value) { getPreferences(context).edit().putLong(key, value).commit(); }
	public static void putString(Context context, String key, String value) { getPreferences(context).edit().putString(key, value).commit(); }
	
	public static void removeKey(Context context, String key) { getPreferences(context).edit().remove(key).commit(); }
	
	public static void initialize(Context context) {
		SharedPreferences preferences = getPreferences(context);
		// Runs before the version check because upgrade falls back on
		// DELAY_BETWEEN_CONSECUTIVE_NOTIFICATIONS_DEFAULT, which is only set here.
		initializeConstants(context);
		// A missing version reads as 0, so a fresh install passes through upgrade, which changes
		// nothing for 0, and is simply stamped 2. A stored version above 2 is not upgraded, only
		// overwritten with 2.
		if (preferences.getFloat(VERSION_KEY, 0) != VERSION_VALUE) {
			Editor editor = null;
			if (preferences.getFloat(VERSION_KEY, 0) < VERSION_VALUE) editor = upgrade(preferences, preferences.getFloat(VERSION_KEY, 0));
			// upgrade returns null when it edited nothing; a fresh editor is then opened so the
			// stamp is still written, and otherwise the stamp lands in the same commit as the
			// upgrade edits.
			if (editor == null) editor = preferences.edit();
    		editor.putFloat(VERSION_KEY, VERSION_VALUE);
            editor.commit();
    	}

	}
	
	/**
	 * Parses resource strings: a non-numeric delay, interval or count resource makes parseInt or
	 * parseLong throw NumberFormatException here, while parseBoolean yields false for anything
	 * other than "true" in any letter case.
	 */
	private static void initializeConstants(Context context) {
		DELAY_BETWEEN_CONSECUTIVE_NOTIFICATIONS_DEFAULT = Integer.parseInt(context.getString(R.string.delay_between_consecutive_notifications_default));
		DELAY_ALARMS_WHILE_IN_CALL_DEFAULT = Boolean.parseBoolean(context.getString(R.string.delay_notifications_if_incall_default));
		SHOW_NOTIFICATION_DEFAULT = Boolean.parseBoolean(context.getString(R.string.show_notification_default));
		SHOW_STATUSBAR_ICON_DEFAULT = Boolean.parseBoolean(context.getString(R.string.show_statusbar_icon_default));
		SILENCE_SOUNDS_IF_WEARABLE_CONNECTED_DEFAULT = Boolean.parseBoolean(context.getString(R.string.silence_sounds_if_wearable_connected_default));

		// Assigns NotificationsData's private fields directly, which Java allows from the
		// enclosing class.
		NotificationsData.ONLY_CLEARABLE_NOTIFICATIONS_DEFAULT = Boolean.parseBoolean(context.getString(R.string.clearable_default));
		NotificationsData.ONLY_ONGOING_NOTIFICATIONS_DEFAULT = Boolean.parseBoolean(context.getString(R.string.ongoing_default));
		NotificationsData.NOTIFY_ORIGINAL_EVENT_DEFAULT = Boolean.parseBoolean(context.getString(R.string.notify_original_event_default));
		NotificationsData.START_REMINDERS_IF_SCREEN_ON_DEFAULT = Boolean.parseBoolean(context.getString(R.string.start_reminders_if_screen_on_default));
		NotificationsData.ENABLE_APP_MONITORIZATION_DEFAULT = Boolean.parseBoolean(context.getString(R.string.enable_app_monitorization_default));
		// No default ringtone, so get returns null for a rule with no stored ringtone.
		NotificationsData.RINGTONE_DEFAULT = null;
		NotificationsData.SOUND_STREAM_DEFAULT = context.getString(R.string.notifications_stream_default);
		NotificationsData.VIBRATION_DEFAULT = context.getString(R.string.vibration_default);
		NotificationsData.VIBRATION_PATTERN_DEFAULT = context.getString(R.string.vibration_pattern_default);
		NotificationsData.LED_COLOR_DEFAULT = context.getString(R.string.led_color_default);
		NotificationsData.LED_SPEED_DEFAULT = context.getString(R.string.led_speed_default);

		NotificationsData.REPEATS_INTERVAL_DEFAULT = Long.parseLong(context.getString(R.string.repeats_interval_default));
		NotificationsData.REPEATS_COUNT_DEFAULT = Integer.parseInt(context.getString(R.string.repeats_count_default));
		NotificationsData.WHEN_REPEATS_END_STOP_ALL_DEFAULT = Boolean.parseBoolean(context.getString(R.string.when_repeats_end_default));
		NotificationsData.ENABLE_SILENT_HOURS_DEFAULT = Boolean.parseBoolean(context.getString(R.string.enable_silent_hours_default));
		NotificationsData.SILENT_HOURS_BEGIN_DEFAULT = context.getString(R.string.silent_hours_begin_default);
		NotificationsData.SILENT_HOURS_END_DEFAULT = context.getString(R.string.silent_hours_end_default);
		NotificationsData.SILENT_RINGTONE_DEFAULT = Boolean.parseBoolean(context.getString(R.string.silent_hours_ringtone_default));
		NotificationsData.SILENT_VIBRATION_DEFAULT = Boolean.parseBoolean(context.getString(R.string.silent_hours_vibration_default));
		NotificationsData.SILENT_LED_DEFAULT = Boolean.parseBoolean(context.getString(R.string.silent_hours_led_default));
		
		// Option values rather than defaults; like the defaults they stay null until initialize
		// runs.
		NotificationsData.NOTIFICATIONS_STREAM_VALUE = context.getString(R.string.notifications_stream);
		NotificationsData.ALARMS_STREAM_VALUE = context.getString(R.string.alarms_stream);

		NotificationsData.LED_COLOR_NO_LED_VALUE = context.getString(R.string.no_led);

		NotificationsData.VIBRATION_ON_VALUE = context.getString(R.string.vibration_on_value);
		NotificationsData.VIBRATION_OFF_VALUE = context.getString(R.string.vibration_off_value);
		NotificationsData.VIBRATION_USE_PHONE_SETTING_VALUE = context.getString(R.string.vibration_use_phone_settings_value);
	}
	
	
	
	/**
	 * The lint warning is suppressed because the editor is returned uncommitted; initialize adds
	 * the version stamp to it and commits both together.
	 */
	@SuppressLint("CommitPrefEdits")
	private static Editor upgrade(SharedPreferences preferences, float version) {
		// Stays null until a change is needed, which is how initialize learns that nothing was
		// edited.
		Editor editor = null;
		// Only version 1 has a migration; any other version falls through and returns null.
		if (version == 1) {
			// The stored int delay is rewritten as a long scaled by 1000, e.g. 5 becomes 5000.
			// Removing and then putting the same key in one editor leaves the put in effect, so
			// the key changes type rather than vanishing.
			if (preferences.contains(DELAY_BETWEEN_CONSECUTIVE_NOTIFICATIONS_KEY)) {
				if (editor == null) editor = preferences.edit();
				int old = preferences.getInt(DELAY_BETWEEN_CONSECUTIVE_NOTIFICATIONS_KEY, DELAY_BETWEEN_CONSECUTIVE_NOTIFICATIONS_DEFAULT);
				editor.remove(DELAY_BETWEEN_CONSECUTIVE_NOTIFICATIONS_KEY);
				editor.putLong(DELAY_BETWEEN_CONSECUTIVE_NOTIFICATIONS_KEY, ((long) old) * 1000);
			}
			// Reads go to the committed values, not the editor, so the loop still sees the
			// version-1 keys while removals pile up. Values are read with getString, so at version
			// 1 these keys must hold strings; getString throws ClassCastException for a value of
			// another type.
			for (String key : preferences.getAll().keySet()) {
				if (key.startsWith("vibration_intensity-")) {
					String old = preferences.getString(key, null);
					// The number after the prefix becomes the rule index: "vibration_intensity-3"
					// holding "200" becomes "vibration_pattern-3" holding "0,200", no pause then
					// one 200 ms pulse.
					int index = NumberUtilities.parseInt(key.substring("vibration_intensity-".length()));
					if (editor == null) editor = preferences.edit();
					editor.remove(key);
					// An empty or missing old value is removed without a replacement.
					if ((old != null) && !old.isEmpty()) editor.putString(String.format("%s-%s", NotificationsData.VIBRATION_PATTERN_KEY, index), String.format("0%s%s", VIBRATION_PATTERN_VALUES_SEPARATOR, old));
				} else if (key.startsWith(NotificationsData.REPEATS_INTERVAL_KEY)) {
					String old = preferences.getString(key, null);
					if (editor == null) editor = preferences.edit();
					editor.remove(key);
					if ((old != null) && !old.isEmpty())
						editor.putLong(key, NumberUtilities.parseLong(old) * 1000);
				} else if (key.startsWith(NotificationsData.REPEATS_COUNT_KEY)) {
					String old = preferences.getString(key, null);
					if (editor == null) editor = preferences.edit();
					editor.remove(key);
					if ((old != null) && !old.isEmpty()) {
						// The text value becomes a count of 0, so "until-all-dismissed" is stored
						// as int 0 and "3" as int 3.
						if (old.equals("until-all-dismissed")) old = "0";
						editor.putInt(key, NumberUtilities.parseInt(old));
					}
				}
			}
		}
		// Handed back uncommitted; initialize commits it together with the version stamp.
		return editor;
	}
	
	/**
	 * Keeps the rule list as flat keys: slot N of a field is stored as "field-N" and slot -1 under
	 * the bare field name, with the number of real slots in NOTIFICATIONS_COUNT. get, set and
	 * _remove each name every per-slot field, so a new field must be added to all three or it will
	 * survive removal or be lost when slots shift.
	 */
	public static class NotificationsData {
		/**
		 * The action text is built from the class name,
		 * "com.briravex.notificationsmanager.ApplicationPreferences$NotificationsData.NOTIFICATION_UPDATED",
		 * so moving or renaming this class changes what receivers must match.
		 */
		public static final String ACTION_NOTIFICATION_UPDATED = new StringBuilder(NotificationsData.class.getName()).append(".NOTIFICATION_UPDATED").toString();
		/**
		 * Sent by remove for real slots, with the removed slot in EXTRA_INDEX; receivers must
		 * match the class-derived text.
		 */
		public static final String ACTION_NOTIFICATION_REMOVED = new StringBuilder(NotificationsData.class.getName()).append(".NOTIFICATION_REMOVED").toString();
		/**
		 * Number of real slots, which run from 0 to count-1; the scratch slot -1 is not counted.
		 */
		public static final String NOTIFICATIONS_COUNT = "notifications-count";
    	/**
    	 * Intent extra carrying the slot that was updated or removed.
    	 */
    	public static final String EXTRA_INDEX = "index";
    	public static final String MONITORIZED_APP_KEY = "monitorized_app";
		public static final String CLEARABLE_NOTIFICATIONS_KEY = "clearable";
		/**
		 * Private defaults like this one are filled by initializeConstants and used by get for any
		 * key a slot does not store.
		 */
		private static boolean ONLY_CLEARABLE_NOTIFICATIONS_DEFAULT;
		public static final String ONGOING_NOTIFICATIONS_KEY = "ongoing";
		private static boolean ONLY_ONGOING_NOTIFICATIONS_DEFAULT;
		public static final String SEARCHED_TEXT_KEY = "text";
		public static final String NOTIFY_ORIGINAL_EVENT_KEY = "notify-original-event";
		private static boolean NOTIFY_ORIGINAL_EVENT_DEFAULT;
		public static final String START_REMINDERS_IF_SCREEN_ON_KEY = "start-reminders-if-screen-on";
		private static boolean START_REMINDERS_IF_SCREEN_ON_DEFAULT;
		public static final String APP_REMOVED_KEY = "app_removed";
		public static final String ENABLE_APP_MONITORIZATION_KEY = "enable_app_monitorization";
		private static boolean ENABLE_APP_MONITORIZATION_DEFAULT;

		// BEGIN NOTIFICATIONS ACTIONS KEYS AND VALUES
		public static final String RINGTONE_KEY = "ringtone";
        private static String RINGTONE_DEFAULT;
        public static final String SOUND_STREAM_KEY = "stream";
        private static String SOUND_STREAM_DEFAULT;
        public static String NOTIFICATIONS_STREAM_VALUE;
        public static String ALARMS_STREAM_VALUE;
		public static final String VIBRATION_KEY = "vibration";
		private static String VIBRATION_DEFAULT;
		public static final String VIBRATION_PATTERN_KEY = "vibration_pattern";
		private static String VIBRATION_PATTERN_DEFAULT;
		public static String VIBRATION_ON_VALUE;
		public static String VIBRATION_OFF_VALUE;
		public static String VIBRATION_USE_PHONE_SETTING_VALUE;
		public static final String LED_COLOR_KEY = "led_color";
        private static String LED_COLOR_DEFAULT;
        public static String LED_COLOR_NO_LED_VALUE;
        public static final String LED_SPEED_KEY = "led_speed";
        private static String LED_SPEED_DEFAULT;
		public static final String REPEATS_INTERVAL_KEY = "repeats_interval";
        private static long REPEATS_INTERVAL_DEFAULT;
		public static final String REPEATS_COUNT_KEY = "repeats_count";
		private static int REPEATS_COUNT_DEFAULT;
		public static final String WHEN_REPEATS_END_STOP_ALL_KEY = "when_repeats_end";
		private static boolean WHEN_REPEATS_END_STOP_ALL_DEFAULT;
		public static final String ENABLE_SILENT_HOURS_KEY = "enable_silent_hours";
		public static boolean ENABLE_SILENT_HOURS_DEFAULT;
		public static final String SILENT_HOURS_BEGIN_KEY = "silent_hours_begin";
		private static String SILENT_HOURS_BEGIN_DEFAULT;
		public static final String SILENT_HOURS_END_KEY = "silent_hours_end";
		private static String SILENT_HOURS_END_DEFAULT;
		public static final String SILENT_RINGTONE_KEY = "silent_hours_ringtone";
		private static boolean SILENT_RINGTONE_DEFAULT;
		public static final String SILENT_VIBRATION_KEY = "silent_hours_vibration";
		private static boolean SILENT_VIBRATION_DEFAULT;
		public static final String SILENT_LED_KEY = "silent_hours_led";
		private static boolean SILENT_LED_DEFAULT;
		// END NOTIFICATIONS ACTIONS KEYS AND VALUES
		
		private static String getKey(String key, int index) { return (index >= 0)?String.format("%s-%d", key, index):key; }
		
		/**
		 * set requires a valid app value for every real slot, but not for the scratch slot.
		 */
		private static boolean isMonitorizedAppValid(String value) { return (value != null) && !value.isEmpty(); }
		
		/**
		 * Returns null when index is at or past the count; with a count of 0 or more, index -1
		 * always passes, so the scratch slot yields values even if it was never written.
		 */
		public static ContentValues get(Context context, int index) { return get(getPreferences(context), index); }
		
		/**
		 * Every field is filled, falling back to the defaults for missing keys, so copying this
		 * result through set writes a complete slot. The app value and searched text fall back to
		 * an empty string and APP_REMOVED to false.
		 */
		private static ContentValues get(SharedPreferences preferences, int index) {
	    	ContentValues contentValues = null;
			if (index < size(preferences)) {
				contentValues = new ContentValues();
				contentValues.put(MONITORIZED_APP_KEY, preferences.getString(getKey(MONITORIZED_APP_KEY, index), ""));
				contentValues.put(CLEARABLE_NOTIFICATIONS_KEY, preferences.getBoolean(getKey(CLEARABLE_NOTIFICATIONS_KEY, index), ONLY_CLEARABLE_NOTIFICATIONS_DEFAULT));
				contentValues.put(ONGOING_NOTIFICATIONS_KEY, preferences.getBoolean(getKey(ONGOING_NOTIFICATIONS_KEY, index), ONLY_ONGOING_NOTIFICATIONS_DEFAULT));
				contentValues.put(SEARCHED_TEXT_KEY, preferences.getString(getKey(SEARCHED_TEXT_KEY, index), ""));
				contentValues.put(NOTIFY_ORIGINAL_EVENT_KEY, preferences.getBoolean(getKey(NOTIFY_ORIGINAL_EVENT_KEY, index), NOTIFY_ORIGINAL_EVENT_DEFAULT));
				contentValues.put(START_REMINDERS_IF_SCREEN_ON_KEY, preferences.getBoolean(getKey(START_REMINDERS_IF_SCREEN_ON_KEY, index), START_REMINDERS_IF_SCREEN_ON_DEFAULT));
				contentValues.put(APP_REMOVED_KEY, preferences.getBoolean(getKey(APP_REMOVED_KEY, index), false));
				contentValues.put(ENABLE_APP_MONITORIZATION_KEY, preferences.getBoolean(getKey(ENABLE_APP_MONITORIZATION_KEY, index), ENABLE_APP_MONITORIZATION_DEFAULT));

				contentValues.put(RINGTONE_KEY, preferences.getString(getKey(RINGTONE_KEY, index), RINGTONE_DEFAULT));
				contentValues.put(SOUND_STREAM_KEY, preferences.getString(getKey(SOUND_STREAM_KEY, index), SOUND_STREAM_DEFAULT));
				contentValues.put(VIBRATION_KEY, preferences.getString(getKey(VIBRATION_KEY, index), VIBRATION_DEFAULT));
				contentValues.put(VIBRATION_PATTERN_KEY, preferences.getString(getKey(VIBRATION_PATTERN_KEY, index), VIBRATION_PATTERN_DEFAULT));
  				contentValues.put(LED_COLOR_KEY, preferences.getString(getKey(LED_COLOR_KEY, index), LED_COLOR_DEFAULT));
				contentValues.put(LED_SPEED_KEY, preferences.getString(getKey(LED_SPEED_KEY, index), LED_SPEED_DEFAULT));
  				contentValues.put(REPEATS_INTERVAL_KEY, preferences.getLong(getKey(REPEATS_INTERVAL_KEY, index), REPEATS_INTERVAL_DEFAULT));
 				contentValues.put(REPEATS_COUNT_KEY, preferences.getInt(getKey(REPEATS_COUNT_KEY, index), REPEATS_COUNT_DEFAULT));
  				contentValues.put(WHEN_REPEATS_END_STOP_ALL_KEY, preferences.getBoolean(getKey(WHEN_REPEATS_END_STOP_ALL_KEY, index), WHEN_REPEATS_END_STOP_ALL_DEFAULT));
				contentValues.put(ENABLE_SILENT_HOURS_KEY, preferences.getBoolean(getKey(ENABLE_SILENT_HOURS_KEY, index), ENABLE_SILENT_HOURS_DEFAULT));
				contentValues.put(SILENT_HOURS_BEGIN_KEY, preferences.getString(getKey(SILENT_HOURS_BEGIN_KEY, index), SILENT_HOURS_BEGIN_DEFAULT));
				contentValues.put(SILENT_HOURS_END_KEY, preferences.getString(getKey(SILENT_HOURS_END_KEY, index), SILENT_HOURS_END_DEFAULT));
				contentValues.put(SILENT_RINGTONE_KEY, preferences.getBoolean(getKey(SILENT_RINGTONE_KEY, index), SILENT_RINGTONE_DEFAULT));
				contentValues.put(SILENT_VIBRATION_KEY, preferences.getBoolean(getKey(SILENT_VIBRATION_KEY, index), SILENT_VIBRATION_DEFAULT));
				contentValues.put(SILENT_LED_KEY, preferences.getBoolean(getKey(SILENT_LED_KEY, index), SILENT_LED_DEFAULT));
			}
	    	return contentValues;
		}
		
		/**
		 * Copies slot index into the scratch slot so it can be edited without touching the live
		 * rule and without a broadcast; an out-of-range index makes get return null, so nothing is
		 * written and any old scratch contents stay.
		 */
		public static void startEditApptPreferences(Context context, int index) { set(context, get(context, index), -1); }
		
    	/**
    	 * Copies the scratch slot back into index, then clears the scratch keys in a second
    	 * commit. The copy returns false if the scratch app value is empty or index is past the
    	 * count, and the scratch slot is cleared either way.
    	 */
    	public static boolean endEditAccountPreferences(Context context, int index) {
    		boolean result = set(context, get(context, -1), index);
    		remove(context, -1);
    		return result;
    	}
    	
		/**
		 * Appends at the current count: with 3 rules it writes slot 3 and raises the count to 4;
		 * it writes nothing when the app value is empty.
		 */
		public static void add(Context context, ContentValues contentValues) { set(context, contentValues, size(context)); }
		
		/**
		 * All changes go into one editor that is committed only if validation passed, so a
		 * rejected call writes nothing. The broadcast follows the commit, so a receiver that reads
		 * the preferences sees the new values; scratch-slot writes send none.
		 */
		public static boolean set(Context context, ContentValues contentValues, int index) {
	    	SharedPreferences preferences = getPreferences(context);
	    	Editor editor = preferences.edit();
			boolean result = false;
			if (set(preferences, editor, contentValues, index)) {
				editor.commit();
				if (index != -1) context.sendBroadcast(new Intent(ACTION_NOTIFICATION_UPDATED).putExtra(EXTRA_INDEX, index));
				result = true;
			}
	    	return result;
		}
		
		private static boolean set(SharedPreferences preferences, Editor editor, ContentValues contentValues, int index) {
			boolean result = false;
			// Index -1 skips both checks. Any other index needs a non-empty app value and must be
			// at most the count, so an index equal to the count appends and a larger one, which
			// would leave a gap, is refused.
			if ((contentValues != null) && ((index == -1) || (isMonitorizedAppValid(contentValues.getAsString(MONITORIZED_APP_KEY)) && (index <= size(preferences))))) {
				// The app value is always written, even for the scratch slot; the other fields are
				// written only when present, so a partial ContentValues leaves the rest of the
				// slot as stored. Boolean, long and int values are unboxed, so a present key must
				// not hold null.
				editor.putString(getKey(MONITORIZED_APP_KEY, index), contentValues.getAsString(MONITORIZED_APP_KEY));
				
				if (contentValues.containsKey(CLEARABLE_NOTIFICATIONS_KEY)) editor.putBoolean(getKey(CLEARABLE_NOTIFICATIONS_KEY, index), contentValues.getAsBoolean(CLEARABLE_NOTIFICATIONS_KEY));
				if (contentValues.containsKey(ONGOING_NOTIFICATIONS_KEY)) editor.putBoolean(getKey(ONGOING_NOTIFICATIONS_KEY, index), contentValues.getAsBoolean(ONGOING_NOTIFICATIONS_KEY));
				if (contentValues.containsKey(SEARCHED_TEXT_KEY)) editor.putString(getKey(SEARCHED_TEXT_KEY, index), contentValues.getAsString(SEARCHED_TEXT_KEY));
				if (contentValues.containsKey(NOTIFY_ORIGINAL_EVENT_KEY)) editor.putBoolean(getKey(NOTIFY_ORIGINAL_EVENT_KEY, index), contentValues.getAsBoolean(NOTIFY_ORIGINAL_EVENT_KEY));
				if (contentValues.containsKey(START_REMINDERS_IF_SCREEN_ON_KEY)) editor.putBoolean(getKey(START_REMINDERS_IF_SCREEN_ON_KEY, index), contentValues.getAsBoolean(START_REMINDERS_IF_SCREEN_ON_KEY));
				if (contentValues.containsKey(APP_REMOVED_KEY)) editor.putBoolean(getKey(APP_REMOVED_KEY, index), contentValues.getAsBoolean(APP_REMOVED_KEY));
				if (contentValues.containsKey(ENABLE_APP_MONITORIZATION_KEY)) editor.putBoolean(getKey(ENABLE_APP_MONITORIZATION_KEY, index), contentValues.getAsBoolean(ENABLE_APP_MONITORIZATION_KEY));
				
				if (contentValues.containsKey(RINGTONE_KEY)) editor.putString(getKey(RINGTONE_KEY, index), contentValues.getAsString(RINGTONE_KEY));
				if (contentValues.containsKey(SOUND_STREAM_KEY)) editor.putString(getKey(SOUND_STREAM_KEY, index), contentValues.getAsString(SOUND_STREAM_KEY));
				if (contentValues.containsKey(VIBRATION_KEY)) editor.putString(getKey(VIBRATION_KEY, index), contentValues.getAsString(VIBRATION_KEY));
				if (contentValues.containsKey(VIBRATION_PATTERN_KEY)) editor.putString(getKey(VIBRATION_PATTERN_KEY, index), contentValues.getAsString(VIBRATION_PATTERN_KEY));
				if (contentValues.containsKey(LED_COLOR_KEY)) editor.putString(getKey(LED_COLOR_KEY, index), contentValues.getAsString(LED_COLOR_KEY));
				if (contentValues.containsKey(LED_SPEED_KEY)) editor.putString(getKey(LED_SPEED_KEY, index), contentValues.getAsString(LED_SPEED_KEY));
				
				if (contentValues.containsKey(REPEATS_INTERVAL_KEY)) editor.putLong(getKey(REPEATS_INTERVAL_KEY, index), contentValues.getAsLong(REPEATS_INTERVAL_KEY));
				if (contentValues.containsKey(REPEATS_COUNT_KEY)) editor.putInt(getKey(REPEATS_COUNT_KEY, index), contentValues.getAsInteger(REPEATS_COUNT_KEY));
				if (contentValues.containsKey(WHEN_REPEATS_END_STOP_ALL_KEY)) editor.putBoolean(getKey(WHEN_REPEATS_END_STOP_ALL_KEY, index), contentValues.getAsBoolean(WHEN_REPEATS_END_STOP_ALL_KEY));
				if (contentValues.containsKey(ENABLE_SILENT_HOURS_KEY)) editor.putBoolean(getKey(ENABLE_SILENT_HOURS_KEY, index), contentValues.getAsBoolean(ENABLE_SILENT_HOURS_KEY));
				if (contentValues.containsKey(SILENT_HOURS_BEGIN_KEY)) editor.putString(getKey(SILENT_HOURS_BEGIN_KEY, index), contentValues.getAsString(SILENT_HOURS_BEGIN_KEY));
				if (contentValues.containsKey(SILENT_HOURS_END_KEY)) editor.putString(getKey(SILENT_HOURS_END_KEY, index), contentValues.getAsString(SILENT_HOURS_END_KEY));
				if (contentValues.containsKey(SILENT_RINGTONE_KEY)) editor.putBoolean(getKey(SILENT_RINGTONE_KEY, index), contentValues.getAsBoolean(SILENT_RINGTONE_KEY));
				if (contentValues.containsKey(SILENT_VIBRATION_KEY)) editor.putBoolean(getKey(SILENT_VIBRATION_KEY, index), contentValues.getAsBoolean(SILENT_VIBRATION_KEY));
				if (contentValues.containsKey(SILENT_LED_KEY)) editor.putBoolean(getKey(SILENT_LED_KEY, index), contentValues.getAsBoolean(SILENT_LED_KEY));
								
				// Grows the count only when appending: index 3 with count 3 gives 4, while the
				// scratch slot gives max(count, 0), which leaves it unchanged.
				editor.putInt(NOTIFICATIONS_COUNT, Math.max(size(preferences), index + 1));
				result = true;
			}
			return result;
		}

		public static int size(Context context) { return size(getPreferences(context)); }

		/**
		 * Reads 0 when no rule has been stored yet.
		 */
		private static int size(SharedPreferences preferences) { return preferences.getInt(NOTIFICATIONS_COUNT, 0); }
		
		/**
		 * Commits only when the index is below the count, and broadcasts only for real slots.
		 */
		public static void remove(Context context, int index) {
	    	SharedPreferences preferences = getPreferences(context);
	    	Editor editor = preferences.edit();
	    	if (remove(preferences, editor, index)) {
	    		editor.commit();
	    		if (index != -1) context.sendBroadcast(new Intent(ACTION_NOTIFICATION_REMOVED).putExtra(EXTRA_INDEX, index));
	    	}
		}
		
		/**
		 * For a real slot the later entries shift down to close the gap. E.g. with count 4,
		 * removing 1 clears slot 1, copies 2 to 1 and 3 to 2, clears slot 3 and sets the count to
		 * 3.
		 */
		private static boolean remove(SharedPreferences preferences, Editor editor, int index) {
			boolean result = false;
			if (_remove(preferences, editor, index)) {
				if (index != -1) {
					int i, size = size(preferences);
					// get reads committed values, so each copy sees the original entry even though
					// removals and puts for earlier slots are pending in the same editor; within
					// one editor a put after a remove of the same key wins.
					for (i = index + 1; i < size; i++) set(preferences, editor, get(preferences, i), i - 1);
					_remove(preferences, editor, size - 1);
					// Has to come after the loop, because each set call in it writes the count as
					// max(count, i), which is the old count.
					editor.putInt(NOTIFICATIONS_COUNT, size - 1);
				}
				result = true;
			}
			return result;
		}
		
		/**
		 * Removes every per-slot key but leaves the count to the caller. Any index below the count
		 * qualifies, including -1 for the scratch slot.
		 */
		private static boolean _remove(SharedPreferences preferences, Editor editor, int index) {
			boolean result = false;
			if (index < size(preferences)) {
				editor.remove(getKey(NotificationsData.MONITORIZED_APP_KEY, index));
				editor.remove(getKey(NotificationsData.CLEARABLE_NOTIFICATIONS_KEY, index));
				editor.remove(getKey(NotificationsData.ONGOING_NOTIFICATIONS_KEY, index));
				editor.remove(getKey(NotificationsData.SEARCHED_TEXT_KEY, index));
				editor.remove(getKey(NotificationsData.NOTIFY_ORIGINAL_EVENT_KEY, index));
				editor.remove(getKey(NotificationsData.START_REMINDERS_IF_SCREEN_ON_KEY, index));
				editor.remove(getKey(NotificationsData.APP_REMOVED_KEY, index));
				editor.remove(getKey(NotificationsData.ENABLE_APP_MONITORIZATION_KEY, index));
				
				editor.remove(getKey(NotificationsData.RINGTONE_KEY, index));
				editor.remove(getKey(NotificationsData.SOUND_STREAM_KEY, index));
				editor.remove(getKey(NotificationsData.VIBRATION_KEY, index));
				editor.remove(getKey(NotificationsData.VIBRATION_PATTERN_KEY, index));
				editor.remove(getKey(NotificationsData.LED_COLOR_KEY, index));
				editor.remove(getKey(NotificationsData.LED_SPEED_KEY, index));
				
				editor.remove(getKey(NotificationsData.REPEATS_INTERVAL_KEY, index));
				editor.remove(getKey(NotificationsData.REPEATS_COUNT_KEY, index));
				editor.remove(getKey(NotificationsData.WHEN_REPEATS_END_STOP_ALL_KEY, index));
				editor.remove(getKey(NotificationsData.ENABLE_SILENT_HOURS_KEY, index));
				editor.remove(getKey(NotificationsData.SILENT_HOURS_BEGIN_KEY, index));
				editor.remove(getKey(NotificationsData.SILENT_HOURS_END_KEY, index));
				editor.remove(getKey(NotificationsData.SILENT_RINGTONE_KEY, index));
				editor.remove(getKey(NotificationsData.SILENT_VIBRATION_KEY, index));
				editor.remove(getKey(NotificationsData.SILENT_LED_KEY, index));
				
				result = true;
			}
			return result;
		}
	}
	
	/**
	 * Wraps the system vibrator; a pattern alternates off and on durations in milliseconds,
	 * starting with an off period, as android.os.Vibrator reads it.
	 */
	public static class Vibrator {
		/**
		 * Milliseconds of silence put at the start of a repeating pattern that would otherwise
		 * start vibrating at once.
		 */
		private static final long DEFAULT_VIBRATION_START_DELAY_TO_PREVENT_VIBRATOR_OVERHEAT = 500;
		
		/**
		 * Passed as the repeat index of android.os.Vibrator.vibrate: -1 plays the pattern once,
		 * and 0 below loops from the first element.
		 */
		public static final int REPEATS_ONCE = -1;
		public static final int REPEATS_FOREVER = 0;

		/**
		 * Splits on the separator and converts with StringUtilities.toLongs; null or empty input
		 * does nothing.
		 */
		public static void vibrate(Context context, String pattern) {
			if ((pattern != null) && !pattern.isEmpty()) vibrate(context, StringUtilities.toLongs(pattern.split(VIBRATION_PATTERN_VALUES_SEPARATOR)));
		}
		
		/**
		 * Cancels any running vibration; when the service is unavailable, getSystemService returns
		 * null and the call does nothing.
		 */
		public static void stop(Context context) {
			android.os.Vibrator vibrator = (android.os.Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
			if (vibrator != null) vibrator.cancel();
		}
		
		/**
		 * Plays the pattern once.
		 */
		public static void vibrate(Context context, long[] pattern) { vibrate(context, pattern, REPEATS_ONCE); }
		
		/**
		 * Needs at least two elements, one off and one on; a null or shorter pattern or a missing
		 * service does nothing.
		 */
		public static void vibrate(Context context, long[] pattern, int repeats) {
			android.os.Vibrator vibrator = (android.os.Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
			if ((vibrator != null) && (pattern != null) && (pattern.length > 1)) {
				// Workaround to avoid vibrator overheating: do not allow forever vibrations without any delay with silence at the pattern start
				if ((repeats != REPEATS_ONCE) && ((pattern.length % 2) == 0) && (pattern[0] == 0)) pattern[0] = DEFAULT_VIBRATION_START_DELAY_TO_PREVENT_VIBRATOR_OVERHEAT;
				vibrator.vibrate(pattern, repeats);
			}
		}
	}
}
