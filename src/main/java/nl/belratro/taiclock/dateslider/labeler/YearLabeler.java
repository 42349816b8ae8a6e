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

	@Override
	protected TimeObject timeObjectfromCalendar(Calendar cal) {
		return Util.getYear(cal, mFormatString);
	}
}
