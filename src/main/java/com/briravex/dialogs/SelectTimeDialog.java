/*
 * Provides static helpers for times written as hour:minute strings, and a dialog wrapping a
 * TimePicker to choose one. getTimeParts splits a string into hour and minute numbers;
 * getTimeFromString turns it into a timestamp for today, and inRange checks a time against a start
 * to end window that may cross midnight. The dialog seeds the picker from a string and getTime
 * reads it back as zero-padded HH:MM, using the accessors that match the running API level.
 */
package com.briravex.dialogs;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TimePicker;

import com.briravex.notificationsmanager.R;
import com.briravex.utilities.LogUtilities;
import com.briravex.utilities.NumberUtilities;

import java.util.GregorianCalendar;

public class SelectTimeDialog extends AlertDialog {
	// ********** Static access methods *****************************************
	
	SelectTimeDialog(Activity pContext) {
		// With no time string the picker opens at 0:00.
		this(pContext, null);
	}

	public static String getTimeFromNow() {
		GregorianCalendar lCalendar = new GregorianCalendar();
		lCalendar.setTimeInMillis(System.currentTimeMillis());
		// The hour is not zero-padded here, e.g. 9:05; getTimeParts reads both forms.
		return String.format("%d:%02d", lCalendar.get(GregorianCalendar.HOUR_OF_DAY), lCalendar.get(GregorianCalendar.MINUTE));
	}

	/**
	 * Returns epoch millis for the given time today in the default time zone, with seconds and
	 * millis zeroed. pTime must split into exactly two parts, as the parsed parts are indexed
	 * directly.
	 */
	public static long getTimeFromString(String pTime, boolean pAdvanceOneDayIfTimeElapsed) {
		int[] lTimeParts = getTimeParts(pTime);
		long lNow = System.currentTimeMillis();
		GregorianCalendar lCalendar = new GregorianCalendar();
		lCalendar.setTimeInMillis(lNow);
		lCalendar.set(GregorianCalendar.HOUR_OF_DAY, lTimeParts[0]);
		lCalendar.set(GregorianCalendar.MINUTE, lTimeParts[1]);
		lCalendar.set(GregorianCalendar.SECOND, 0);
		lCalendar.set(GregorianCalendar.MILLISECOND, 0);
		long lTime = lCalendar.getTimeInMillis();
		// With the flag set, a time already passed today moves forward one day: 07:00 asked at
		// 09:00 gives 07:00 tomorrow.
		if ((lTime < lNow) && (pAdvanceOneDayIfTimeElapsed))
			lTime += 86400000L;
		return lTime;
	}

	private static int[] getTimeParts(String pTime) {
		// Null means pTime was null or did not split into exactly two pieces.
		int[] lResult = null;
		if (pTime != null) {
			String[] lSplit = pTime.split(":");
			if (lSplit.length == 2)
				lResult = new int[] { NumberUtilities.parseInt(lSplit[0]), NumberUtilities.parseInt(lSplit[1]) };
		}
		return lResult;
	}
	
	public static boolean inRange(String pStartTime, String pEndTime, String pTime) {
		boolean lResult = true;
		int[] lStartTime = getTimeParts(pStartTime), lEndTime = getTimeParts(pEndTime), lTime = getTimeParts(pTime);
		if ((lStartTime != null) && (lTime != null) && (lEndTime != null)) {
			int lStartEndComparison = compare(lStartTime, lEndTime);
			// Start before end is a plain window including both ends; start after end wraps
			// midnight, so 22:00 to 06:00 holds 23:30 and 05:00 but not 12:00; equal ends match
			// only that exact minute.
			if (lStartEndComparison == -1)
				lResult = ((compare(lStartTime, lTime) <= 0) && (compare(lTime, lEndTime) <= 0));
			else if (lStartEndComparison == 1)
				lResult = ((compare(lStartTime, lTime) <= 0) || (compare(lTime, lEndTime) <= 0));
			else
				lResult = (compare(lStartTime, lTime) == 0);
		} else {
			// Any unparseable argument puts the time out of range.
			lResult = false;
		}
		return lResult;
	}

	/**
	 * Orders two hour-minute pairs by hour, then minute, giving -1, 0 or 1.
	 */
	private static int compare(int[] pFirst, int[] pSecond) {
		int lResult = -1;
		if (pFirst[0] == pSecond[0])
			lResult = (pFirst[1] > pSecond[1])?1:((pFirst[1] == pSecond[1])?0:-1);
		else if (pFirst[0] > pSecond[0])
			return 1;
		return lResult;
	}
	
	public static boolean inRange(String[] pRange, String pTime) {
		// pRange holds the start at index 0 and the end at index 1.
		return inRange(pRange[0], pRange[1], pTime);
	}

	// ********** Class definition **********************************************
	
	private TimePicker iTimePicker;

	public SelectTimeDialog(Activity pContext, String pTimeValue) {
		super(pContext);
		initialize(pTimeValue);
		LogUtilities.show(this, "Class created");
	}

	@SuppressLint("InflateParams")
	private void initialize(String pTimeValue) {
		LayoutInflater lInflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View lView = lInflater.inflate(R.layout.select_time_dialog, null, false);
		
		int[] lTimeParts = getTimeParts(pTimeValue);
		iTimePicker = (TimePicker) lView.findViewById(R.id.time);
		// setHour and setMinute exist from API 23; older versions use setCurrentHour and
		// setCurrentMinute.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			iTimePicker.setHour((lTimeParts == null)?0:lTimeParts[0]);
			iTimePicker.setMinute((lTimeParts == null)?0:lTimeParts[1]);
		} else {
			iTimePicker.setCurrentHour((lTimeParts == null)?0:lTimeParts[0]); 
			iTimePicker.setCurrentMinute((lTimeParts == null)?0:lTimeParts[1]);
		}
		setView(lView);
	}
	
	public String getTime() {
		return (Build.VERSION.SDK_INT < Build.VERSION_CODES.M)?String.format("%02d:%02d", iTimePicker.getCurrentHour(), iTimePicker.getCurrentMinute()):String.format("%02d:%02d", iTimePicker.getHour(), iTimePicker.getMinute());
	}
}
