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

	@Override
	protected TimeObject timeObjectfromCalendar(Calendar cal) {
		return Util.getMonth(cal, mFormatString);
	}
}
