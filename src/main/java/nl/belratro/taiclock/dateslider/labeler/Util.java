package nl.belratro.taiclock.dateslider.labeler;

import java.util.Calendar;
import java.util.TimeZone;

import nl.belratro.taiclock.dateslider.TimeObject;

/**
 * Calendar arithmetic of the labelers, all in UTC. Each TimeObject spans its whole unit, from its
 * first to its last millisecond; its text is cal formatted by a java.util.Formatter pattern.
 */
public class Util {

	private static Calendar utc(long time) {
		Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
		cal.setTimeInMillis(time);
		return cal;
	}

	private static Calendar add(long time, int field, int amount) {
		Calendar cal = utc(time);
		cal.add(field, amount);
		return cal;
	}

	public static Calendar addYears(long time, int years) {
		return add(time, Calendar.YEAR, years);
	}

	public static Calendar addMonths(long time, int months) {
		return add(time, Calendar.MONTH, months);
	}

	public static Calendar addDays(long time, int days) {
		return add(time, Calendar.DAY_OF_MONTH, days);
	}

	public static Calendar addSeconds(long time, long seconds) {
		return utc(time + seconds * 1000);
	}

	/**
	 * Clears every field below the given one and returns the unit from there to the start of the
	 * next one.
	 */
	private static TimeObject unit(Calendar cal, int field, CharSequence text) {
		Calendar start = utc(cal.getTimeInMillis());
		// Each case falls through, clearing the fields below its own.
		switch (field) {
			case Calendar.YEAR:
				start.set(Calendar.MONTH, Calendar.JANUARY);
			case Calendar.MONTH:
				start.set(Calendar.DAY_OF_MONTH, 1);
			case Calendar.DAY_OF_MONTH:
				start.set(Calendar.HOUR_OF_DAY, 0);
			case Calendar.HOUR_OF_DAY:
				start.set(Calendar.MINUTE, 0);
			case Calendar.MINUTE:
				start.set(Calendar.SECOND, 0);
			default:
				start.set(Calendar.MILLISECOND, 0);
		}
		Calendar end = utc(start.getTimeInMillis());
		end.add(field, 1);
		return new TimeObject(text, start.getTimeInMillis(), end.getTimeInMillis() - 1);
	}

	public static TimeObject getYear(Calendar cal, String format) {
		return unit(cal, Calendar.YEAR, String.format(format, cal));
	}

	public static TimeObject getMonth(Calendar cal, String format) {
		return unit(cal, Calendar.MONTH, String.format(format, cal));
	}

	public static TimeObject getDay(Calendar cal, String format) {
		return unit(cal, Calendar.DAY_OF_MONTH, String.format(format, cal));
	}

	/**
	 * Two lines for TimeLayout2View: the day of the year, then the day and month.
	 */
	public static TimeObject getDayOfYear(Calendar cal) {
		return unit(cal, Calendar.DAY_OF_MONTH, String.format("%1$tj\n%1$te %1$tb", cal));
	}

	public static TimeObject getHour(Calendar cal, String format) {
		return unit(cal, Calendar.HOUR_OF_DAY, String.format(format, cal));
	}

	public static TimeObject getMinute(Calendar cal, String format) {
		return unit(cal, Calendar.MINUTE, String.format(format, cal));
	}

	public static TimeObject getSecond(Calendar cal, String format) {
		return unit(cal, Calendar.SECOND, String.format(format, cal));
	}
}
