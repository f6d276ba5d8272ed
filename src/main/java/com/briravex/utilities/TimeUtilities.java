/*
 * Formats timestamps and durations as display strings, using the device's date and time formats
 * when a Context is given and fixed patterns otherwise. The long-millisecond overloads turn the
 * value into a Date and pass it to the Date overload. The duration variant builds localized parts
 * from string resources and fills a template the caller chooses.
 */
package com.briravex.utilities;

import android.content.Context;
import android.text.format.DateFormat;

import com.briravex.notificationsmanager.R;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;

public class TimeUtilities {
	
		public static String getDate(Context context, long date) {
			Calendar instance = Calendar.getInstance();
			instance.setTimeInMillis(date);
			return getDate(context, instance.getTime());
		}
		
		public static String getDate(Context context, Date date) {
			return DateFormat.getDateFormat(context).format(date);
		}

		public static String getDateTime(Context context, long datetime) {
			Calendar instance = Calendar.getInstance();
			instance.setTimeInMillis(datetime);
			Date date = instance.getTime();
			// Both parts follow the user's locale and settings and are joined by one space, so the
			// date always comes first.
			return String.format("%s %s", DateFormat.getDateFormat(context).format(date), DateFormat.getTimeFormat(context).format(date));
		}

        public static String getLocaleDate(Context context, String gmtDate) {
            String[] array = gmtDate.split("/");
            Calendar instance = Calendar.getInstance();
            instance.set(Calendar.DAY_OF_MONTH, NumberUtilities.parseInt(array[0]));
            // Expects day/month/year order after splitting on "/"; the month is reduced by one
            // because Calendar months start at zero, fewer than three parts throws, and the hour
            // and minute keep the current time since only the date fields are set.
            instance.set(Calendar.MONTH, NumberUtilities.parseInt(array[1]) - 1);
            instance.set(Calendar.YEAR, NumberUtilities.parseInt(array[2]));
            return getDate(context, instance.getTime());
        }

		public static String getNowString() {
			return getTimeString(System.currentTimeMillis());
		}

		public static String getTimeString(long time) {
			return getTimeString(time, "/", " ", ":");
		}

		public static String getTimeString(long time, String consecutiveDatesSeparator, String datetimeSeparator, String consecutiveTimeSeparator) {
			GregorianCalendar instance = new GregorianCalendar();
			instance.setTimeInMillis(time);
			// With the default separators the pattern becomes "dd/MM/yy kk:mm:ss"; each date
			// separator and each time separator argument is used twice to fill it.
			return DateFormat.format
				(String.format("dd%sMM%syy%skk%smm%sss", consecutiveDatesSeparator, consecutiveDatesSeparator, datetimeSeparator, consecutiveTimeSeparator,
						consecutiveTimeSeparator), instance.getTime()).toString();
		}

		public static String getTimeString(Context context, int stringId, long milliseconds, float restoreInSeconds) {
			List<String> array = new ArrayList<>();
			// Splits the duration into whole hours, minutes and seconds and drops the
			// milliseconds; for example 90061000 ms gives 25 hours, 1 minute and 1 second, and the
			// next step turns the hours into 1 day and 1 hour.
			int hours = (int) (milliseconds/3600000);
			int minutes = (int) ((milliseconds%3600000)/60000);
			int seconds = (int) (((milliseconds%3600000)%60000)/1000);
			if (hours > 23) {
				array.add(context.getString(R.string.days, hours/24));
				hours = hours % 24;
			}
			if (hours > 0) array.add(context.getString(R.string.hours, hours));
			if (minutes > 0) array.add(context.getString(R.string.minutes, minutes));
			// Seconds are added even when zero if no other part was, so a duration under one
			// second still yields one seconds part and the list is never empty.
			if ((seconds > 0) || (array.isEmpty() == true)) array.add(context.getString(R.string.seconds, seconds));
			// The joined parts are the first format argument of stringId and restoreInSeconds is
			// the second, so that resource must accept both.
			return context.getString(stringId, StringUtilities.join(array, String.format("%s ", context.getString(R.string.strings_middle_separator)), 
					String.format(" %s ", context.getString(R.string.strings_and_separator))), restoreInSeconds);

		}
}
