package nl.belratro.taiclock.dateslider.labeler;

import java.util.Calendar;

import nl.belratro.taiclock.dateslider.TimeObject;

/**
 * Labeler for the months on the dialog.
 */
public class MonthLabeler extends Labeler {
	private final String mFormatString;

	public MonthLabeler(String formatString) {
		super(60, 60);
		mFormatString = formatString;
	}

	@Override
	public TimeObject add(long now, long timeToAdd) {
		return timeObjectfromCalendar(Util.addMonths(now, (int) timeToAdd));
	}

	/**
	 * Keeps the date within the month, as the calendar does: the day of the month, clamped to the
	 * month's length.
	 */
	@Override
	public long addTime(long time, int units) {
		return Util.addMonths(time, units).getTimeInMillis();
	}

	@Override
	protected TimeObject timeObjectfromCalendar(Calendar cal) {
		return Util.getMonth(cal, mFormatString);
	}
}
