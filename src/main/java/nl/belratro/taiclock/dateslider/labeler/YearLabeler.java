package nl.belratro.taiclock.dateslider.labeler;

import java.util.Calendar;

import nl.belratro.taiclock.dateslider.TimeObject;

/**
 * Labeler for the years on the dialog.
 */
public class YearLabeler extends Labeler {
	private final String mFormatString;

	public YearLabeler(String formatString) {
		super(70, 60);
		mFormatString = formatString;
	}

	@Override
	public TimeObject add(long now, long timeToAdd) {
		return timeObjectfromCalendar(Util.addYears(now, (int) timeToAdd));
	}

	/**
	 * Keeps the date within the year, as the calendar does: the day of the month, clamped to the
	 * year's length.
	 */
	@Override
	public long addTime(long time, int units) {
		return Util.addYears(time, units).getTimeInMillis();
	}

	@Override
	protected TimeObject timeObjectfromCalendar(Calendar cal) {
		return Util.getYear(cal, mFormatString);
	}
}
