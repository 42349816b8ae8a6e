/*
 * Steps a wheel by minutes: add moves now by 60 seconds per unit, so 1 from 10:05:30 lands on
 * 10:06:30 and the element spans 10:06:00 to 10:06:59.999 UTC.
 */
package nl.belratro.taiclock.dateslider.labeler;

import java.util.Calendar;

import nl.belratro.taiclock.dateslider.TimeObject;

/**
 * Labeler for the minutes on the dialog.
 */
public class MinuteLabeler extends Labeler {
	private final String mFormatString;

	public MinuteLabeler(String formatString) {
		super(45, 60);
		mFormatString = formatString;
	}

	@Override
	public TimeObject add(long now, long timeToAdd) {
		return timeObjectfromCalendar(Util.addSeconds(now, timeToAdd * 60));
	}

	@Override
	protected TimeObject timeObjectfromCalendar(Calendar cal) {
		return Util.getMinute(cal, mFormatString);
	}
}
