/*
 * Steps a wheel by calendar days in UTC: add moves now by whole days, and the element spans that
 * day from midnight, labelled by the format applied to the moved Calendar.
 */
package nl.belratro.taiclock.dateslider.labeler;

import java.util.Calendar;

import nl.belratro.taiclock.dateslider.TimeObject;

/**
 * Labeler for the days of the month on the dialog.
 */
public class DayLabeler extends Labeler {
	private final String mFormatString;

	public DayLabeler(String formatString) {
		super(45, 60);
		mFormatString = formatString;
	}

	@Override
	public TimeObject add(long now, long timeToAdd) {
		return timeObjectfromCalendar(Util.addDays(now, (int) timeToAdd));
	}

	@Override
	protected TimeObject timeObjectfromCalendar(Calendar cal) {
		return Util.getDay(cal, mFormatString);
	}
}
