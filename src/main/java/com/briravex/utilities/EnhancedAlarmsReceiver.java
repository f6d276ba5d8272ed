/*
 * Runs in-process timed callbacks on top of AlarmManager. Static lists hold registered observers
 * with the action strings they want and the alarms still pending. scheduleAtTime turns a
 * wall-clock time into an elapsed-realtime deadline, stores the alarm and arms a PendingIntent
 * aimed at this receiver. When that broadcast arrives, onReceive removes every alarm whose
 * deadline has passed and hands each to the observers of its action. Access to both lists is
 * synchronized on the lists themselves.
 */
package com.briravex.utilities;

import android.annotation.SuppressLint;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.PowerManager;
import android.os.SystemClock;

import com.briravex.notificationsmanager.Main;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class EnhancedAlarmsReceiver extends BroadcastReceiver{
	/**
	 * Every alarm intent carries this same action; alarms are told apart by the request code and
	 * extras.
	 */
	private static final String ACTION_ALARM_SCHEDULED = EnhancedAlarmsReceiver.class.getName() + ".ALARM_SCHEDULED";
	private static final String EXTRA_ACTION = "action";
	private static final String EXTRA_INTERNAL_IDENTIFIER = "gid";
	
	private static boolean iUseWakeLock = false;
	/**
	 * Read at scheduling time, so changing it affects only alarms armed afterwards.
	 */
	private static boolean iSetExactAlarms = true;
	
	public interface EnhancedAlarmObserver{ void onAlarm(String action, Object o); }
	
	/**
	 * One observer and the actions it listens for, kept without duplicates.
	 */
	private static class EnhancedAlarmObserverData{
		private final EnhancedAlarmObserver observer;
		private final List<String> actions;
		
		EnhancedAlarmObserverData(EnhancedAlarmObserver observer, String[] actions){
			this.actions = new ArrayList<String>();
			this.observer = observer;
			Collections.addAll(this.actions, actions);
		}
		
		/**
		 * Skips null actions and ones already present; the result is always true.
		 */
		public boolean add(String[] actions){
			if (actions != null) {
				synchronized(this.actions){
					for (String action : actions) {
						if (action != null) {
							if (! this.actions.contains(action)) this.actions.add(action);
						}
					}
				}
			}
			return true;
		}
		
		/**
		 * Returns true once no actions remain, which tells the caller to drop the whole entry.
		 */
		public boolean delete(String action){
			synchronized(actions) { actions.remove(action); return actions.isEmpty(); }
		}
		
		public void notify(String action, Object o){ observer.onAlarm(action, o); };
		public boolean observes(String action){ return actions.contains(action); };
	}
	
	/**
	 * A pending alarm; when is in SystemClock.elapsedRealtime milliseconds, not wall-clock time.
	 */
	private static class AlarmData{
		public final int gid;
		public final String action;
		public long when;
		public final Object object;
		
		AlarmData(int gid, String action, Object o, long when) {
			this.gid = gid;
			this.action = action;
			this.object = o;
			this.when = when;
		}
		
		private PendingIntent getPendingIntent(Context context){
			Intent i = new Intent(context, EnhancedAlarmsReceiver.class);
			i.setAction(ACTION_ALARM_SCHEDULED);
			i.putExtra(EXTRA_ACTION, action);
			i.putExtra(EXTRA_INTERNAL_IDENTIFIER, gid);
			// Using gid as the request code gives each alarm its own PendingIntent, and
			// FLAG_UPDATE_CURRENT refreshes the extras if an equal one exists.
			return PendingIntent.getBroadcast(context, gid, i, PendingIntent.FLAG_UPDATE_CURRENT);
		}
		
		public void cancel(Context context){
			((AlarmManager) context.getSystemService(Context.ALARM_SERVICE)).cancel(getPendingIntent(context));
			LogUtilities.show(EnhancedAlarmsReceiver.class, String.format("Cancelled alarm identified by %s", action));
		}
		
		@SuppressLint("NewApi")
		public void schedule(Context context){
			// Exact, idle-permitted alarms from API 23, exact alarms from API 19, and the plain
			// inexact set call otherwise.
			if (iSetExactAlarms && (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)) {
				((AlarmManager) context.getSystemService(Context.ALARM_SERVICE)).
					setExactAndAllowWhileIdle(AlarmManager.ELAPSED_REALTIME_WAKEUP, when, getPendingIntent(context));
			} else if (iSetExactAlarms && (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)) {
				((AlarmManager) context.getSystemService(Context.ALARM_SERVICE)).
					setExact(AlarmManager.ELAPSED_REALTIME_WAKEUP, when, getPendingIntent(context));
			} else {
				((AlarmManager) context.getSystemService(Context.ALARM_SERVICE)).
					set(AlarmManager.ELAPSED_REALTIME_WAKEUP, when, getPendingIntent(context));
			}
			// The deadline is turned back into wall-clock time only for the log message.
			LogUtilities.show(EnhancedAlarmsReceiver.class,
					String.format("Added %s alarm identified by %s to be scheduled in %d seconds, at %s (now is %s)",
							(iSetExactAlarms?"exact":"inexact"),
							action,
							(when - SystemClock.elapsedRealtime())/1000,
							TimeUtilities.getTimeString(System.currentTimeMillis() + when - SystemClock.elapsedRealtime()),
							TimeUtilities.getNowString()));
		}
	}
	
	/**
	 * Pre-incremented when an alarm is created, so ids start at 1 and are not reused while the
	 * process lives.
	 */
	private static int iLastGID = 0;
	private final static List<EnhancedAlarmObserverData> iObservers = new ArrayList<EnhancedAlarmObserverData>();
	private final static List<AlarmData> iAlarmsData = new ArrayList<AlarmData>();
	
	public static void addObserver(EnhancedAlarmObserver observer, String action){ addObserver(observer, new String[]{ action }); }
	
	/**
	 * Observers are matched by identity; a known observer gets the new actions merged in rather
	 * than a second entry.
	 */
	public static void addObserver(EnhancedAlarmObserver observer, String[] actions){
		if ((observer != null) && (actions != null) && (actions.length > 0)) {
			synchronized(iObservers) {
				for (int i=iObservers.size()-1; i>=0; i--) {
					EnhancedAlarmObserverData observerData = iObservers.get(i);
					if (observerData.observer == observer) { observerData.add(actions); return; }
				}
				iObservers.add(new EnhancedAlarmObserverData(observer, actions));
			}
		}
	}

	public static void cancel(Context context, String action){
		synchronized(iAlarmsData) {
				// Walking backwards lets entries be removed without skipping the next one; every
				// alarm with the action is removed and cancelled.
				for (int i=iAlarmsData.size()-1; i>=0; i--) {
					AlarmData alarmData = iAlarmsData.get(i);
					if (alarmData.action.equals(action)) {
						iAlarmsData.remove(i);
						alarmData.cancel(context);
					}
				}
		}
	}
	
	public static void cancel(Context context, String[] action){
		if (action != null) for (String a : action) cancel(context, a);
	}
	
	public static boolean hasPendingAlarms(Context context, String action){
		synchronized(iAlarmsData) {
			for (int i=iAlarmsData.size()-1; i>=0; i--) if (iAlarmsData.get(i).action.equals(action)) return true;
		}
		return false;
	}

	private static boolean onReceive (Context context, AlarmData alarmData){ return onReceive(context, alarmData.action, alarmData.object); }

	/**
	 * Calls every observer that watches the action and reports whether at least one was called;
	 * observer callbacks run while iObservers is locked.
	 */
	private static boolean onReceive (Context context, String action, Object o){
		boolean result = false;
		synchronized(iObservers) {
			LogUtilities.show(EnhancedAlarmsReceiver.class,
					String.format("Received event %s at %s", action, TimeUtilities.getNowString()));
			for (int i=iObservers.size()-1; i>=0; i--) {
				EnhancedAlarmObserverData observerData = iObservers.get(i);
				if (observerData.observes(action)) { observerData.notify(action, o); result = true; }
			}
		}
		return result;
	}

	public static void removeObserver(EnhancedAlarmObserver observer){
		synchronized(iObservers) {
			for (int i=iObservers.size()-1; i>=0; i--) {
				EnhancedAlarmObserverData observerData = iObservers.get(i);
				// Only the first match is removed, which is enough because addObserver keeps one
				// entry per observer.
				if (observerData.observer == observer) { iObservers.remove(i); break; }
			}
		}
	}

	public static void removeObserver(EnhancedAlarmObserver observer, String action){
		synchronized(iObservers) {
			for (int i=iObservers.size()-1; i>=0; i--) {
				EnhancedAlarmObserverData observerData = iObservers.get(i);
				// Drops the entry only when removing this action leaves it with none.
				if ((observerData.observer == observer) && (observerData.delete(action))) { iObservers.remove(i); break; }
			}
		}
	}

	/**
	 * Delay is relative to now: a delay of 5000 ms becomes a wall-clock time 5000 ms ahead, which
	 * scheduleAtTime turns back into a 5000 ms offset.
	 */
	public static void schedule(Context context, String action, Object o, long delayTime){ scheduleAtTime(context, action, o, System.currentTimeMillis() + delayTime); }

	public static void scheduleAtTime(Context context, String action, Object o, long when){
		if (action != null) {
			// Only the wall-clock difference is kept, so a later change to the system clock does
			// not move the deadline.
			long delayTime = when - System.currentTimeMillis();
			// Times already in the past are dispatched immediately
			if (delayTime < 0) onReceive(context, action, o);
			else {
				synchronized(iAlarmsData) {
					final AlarmData alarmData = new AlarmData(++iLastGID, action, o, SystemClock.elapsedRealtime() + delayTime);
					iAlarmsData.add(alarmData);
					alarmData.schedule(context);
				}
			}
		}  
	}
	
	public static void setExactAlarms(boolean exact) { iSetExactAlarms = exact; }
	
	public static void setUseWakeLocks(boolean use) { iUseWakeLock = use; }
	
	/**
	 * Handles the alarm broadcast. The iAlarmsData lock is held for the whole dispatch, and an
	 * optional partial wake lock keeps the CPU awake meanwhile.
	 */
	@Override
	public void onReceive(Context context, Intent intent) {
		synchronized(iAlarmsData) {
			PowerManager.WakeLock wakeLock = null;
			if (iUseWakeLock) wakeLock = WakeLockUtilities.acquire(context, PowerManager.PARTIAL_WAKE_LOCK, EnhancedAlarmsReceiver.class.getName());
			try {
				LogUtilities.show(this, String.format("Received event '%s'", intent.getAction()));
				boolean result = false;
				long currentTime = SystemClock.elapsedRealtime();
				// Dispatch every alarm whose time has already come
				for (int i=iAlarmsData.size()-1; i>=0; i--) {
					AlarmData alarmData = iAlarmsData.get(i);
					if (alarmData.when <= currentTime) {
						alarmData = iAlarmsData.remove(i);
						result |= onReceive(context, alarmData);
					}
				}
				// When no observer was called, Main is told the intent's action and the current
				// wall-clock time.
				if (! result) Main.onNotNotifiedAlarm(context, intent.getStringExtra(EXTRA_ACTION), System.currentTimeMillis());
			} catch (Exception e) {
				LogUtilities.show(EnhancedAlarmsReceiver.class, e);
			} finally {
				if (wakeLock != null) WakeLockUtilities.release(wakeLock);
			}
		}
	}
}
