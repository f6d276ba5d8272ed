/*
 * Reads the device's ringer and do-not-disturb state and converts volumes between audio streams.
 * On Lollipop and later the raw zen_mode global setting is mapped to NotificationManager
 * interruption filters through a static table. That table is built lazily once per process: a
 * shell probe checks for an OxygenOS property, and a default mapping is used otherwise. Older
 * releases fall back to AudioManager ringer modes. The public checks rely on
 * getInterruptionFilter, which returns 0 below Lollipop.
 */
package com.briravex.utilities;

import android.annotation.SuppressLint;
import android.app.NotificationManager;
import android.content.Context;
import android.media.AudioManager;
import android.os.Build;
import android.provider.Settings;
import android.util.SparseIntArray;

public class VolumeUtilities {
	private static final String ZEN_MODE = "zen_mode";
	
	/**
	 * Cached mapping from zen_mode to filter; it stays null until the first lookup on Lollipop or
	 * later and is never rebuilt afterwards.
	 */
	private static SparseIntArray iZenModesTranslationModel = null;
	
	public static boolean canPlayNotifications(Context context) {
		// Notifications may play unless a filter other than ALL is active on Lollipop and later,
		// or the ringer is silent on older releases; vibrate mode still counts as playable here.
		return (((Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) && (getInterruptionFilter(context) != NotificationManager.INTERRUPTION_FILTER_ALL)) ||
				((Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) && (((AudioManager) context.getSystemService(Context.AUDIO_SERVICE)).getRingerMode() == AudioManager.RINGER_MODE_SILENT))) ?
						false : true;
	}
	
	public static boolean canSupportProfiles() {
		return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP);
	}
	
	@SuppressLint("InlinedApi")
	public static int getInterruptionFilter(Context context) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			// Integer.MAX_VALUE marks a missing setting; a missing value and an unmapped value
			// both produce INTERRUPTION_FILTER_ALL.
			int zenmode = Settings.Global.getInt(context.getContentResolver(), ZEN_MODE, Integer.MAX_VALUE);
			if (zenmode != Integer.MAX_VALUE) {
				SparseIntArray array = getZenModesTranslationsModel(context);
				if (array.indexOfKey(zenmode) >= 0) return array.get(zenmode);
			}
			return NotificationManager.INTERRUPTION_FILTER_ALL;
		} else {
			return 0;
		}
	}
	
	@SuppressLint("InlinedApi")
	private static SparseIntArray getZenModesTranslationsModel(Context context) {
		if (iZenModesTranslationModel == null) {
			iZenModesTranslationModel = new SparseIntArray();
			try {
				ShellProcess process = new ShellProcess(context, ShellProcess.RootMode.ROOT_NOT_NEEDED);
				if (process.connect() == true) {
					try {
						ShellProcess.ShellProcessExecutor executor = process.getShellProcessExecutor();
						if ((executor != null) && (isRunningOxygenOs(executor) == true)) {
							LogUtilities.show(VolumeUtilities.class, "Device is running OxygenOS");
							// On OxygenOS the numbering differs: 3 maps to all, 2 to priority and
							// 1 to none, and there is no entry for 0.
							iZenModesTranslationModel.append(3, NotificationManager.INTERRUPTION_FILTER_ALL);
							iZenModesTranslationModel.append(2, NotificationManager.INTERRUPTION_FILTER_PRIORITY);
							iZenModesTranslationModel.append(1, NotificationManager.INTERRUPTION_FILTER_NONE);
						}
					} catch (Exception e) {
						LogUtilities.show(VolumeUtilities.class, e);
					} finally {
						// The shell is disconnected whatever the probe returns or throws.
						process.disconnect();
					}
				}
			} catch (Exception e) {
				LogUtilities.show(VolumeUtilities.class, e);
			} finally {
				// This runs after any failure as well, so if the shell cannot connect, the probe
				// returns false or an exception is thrown, the default table is filled and the map
				// is never left empty.
				if (iZenModesTranslationModel.size() == 0) {
					LogUtilities.show(VolumeUtilities.class, "Initializing ZenModes to the default values");
					// Zen modes: 0 = off, 1 = important interruptions, 2 = no interruptions
					iZenModesTranslationModel.append(0, NotificationManager.INTERRUPTION_FILTER_ALL);
					iZenModesTranslationModel.append(1, NotificationManager.INTERRUPTION_FILTER_PRIORITY);
					iZenModesTranslationModel.append(2, NotificationManager.INTERRUPTION_FILTER_NONE);
				}
			}
		}
		return iZenModesTranslationModel;
	}
	
	public static boolean isInNormalMode(Context context) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			return (getInterruptionFilter(context) == NotificationManager.INTERRUPTION_FILTER_ALL) ? true : false;
		} else {
			return true;
		}
	}
	
	private static boolean isRunningOxygenOs(ShellProcess.ShellProcessExecutor executor) {
		// The device counts as OxygenOS only when the command runs, reports no error output and
		// prints a non-empty value.
		if (executor.execute("getprop ro.oxygen.version") == true) {
			if (executor.getErrorOutput() == null) {
				String property = executor.getStandardOutput();
				return ((property != null) && (property.isEmpty() == false)) ? true : false;
			}
		}
		return false;
	}
	
	@SuppressLint("InlinedApi")
	public static boolean isSilenced(Context context) {
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
			AudioManager audio = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
			// Below Lollipop both silent and vibrate count as silenced, whereas
			// canPlayNotifications treats only silent as blocking.
			return ((audio.getRingerMode() == AudioManager.RINGER_MODE_SILENT) || (audio.getRingerMode() == AudioManager.RINGER_MODE_VIBRATE)) ? true : false;
		} else {
			return (getInterruptionFilter(context) == NotificationManager.INTERRUPTION_FILTER_NONE) ? true : false;
		}
	}
	
	public static int toOtherStreamVolume(Context context, int fromStream, int fromVolume, int toStream) {
		int newvolume;
		AudioManager audio = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
		// A negative fromVolume means the current volume of the source stream is used.
		if (fromVolume < 0) fromVolume = audio.getStreamVolume(fromStream);
		newvolume = fromVolume;
		if (fromStream != toStream) {
			int maxvolumefrom = audio.getStreamMaxVolume(fromStream);
			int maxvolumeto = audio.getStreamMaxVolume(toStream);
			// Scales the volume in proportion using integer division; for example volume 5 on a
			// stream with maximum 7, moved to one with maximum 15, gives 75/7 = 10. Equal maxima
			// or a zero source maximum leave the value unchanged.
			if ((maxvolumefrom != maxvolumeto) && (maxvolumefrom != 0)) newvolume = (fromVolume*maxvolumeto)/maxvolumefrom;
		}
		return newvolume;
	}
}
