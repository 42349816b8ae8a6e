/*
 * Drives the seconds wheel: add shifts a time by seconds through Util and labels it with the
 * format string kept from construction.
 */
package nl.belratro.taiclock.dateslider.labeler;

import java.util.Calendar;

import nl.belratro.taiclock.dateslider.TimeObject;

/**
 * Labeler for the seconds on the dialog.
 */
public class SecondLabeler extends Labeler {
	private final String mFormatString;

	public SecondLabeler(String formatString) {
		super(45, 60);
		// Kept because timeObjectfromCalendar passes it to Util.getSecond on every label.
		mFormatString = formatString;
	}

	@Override
	public TimeObject add(long now, long timeToAdd) {
		return timeObjectfromCalendar(Util.addSeconds(now, timeToAdd));
	}

	@Override
	protected TimeObject timeObjectfromCalendar(Calendar cal) {
		return Util.getSecond(cal, mFormatString);
	}
}
