/*
 * Steps a wheel by hours: add moves now by 3600 seconds per unit, and the element spans that whole
 * UTC hour, so -2 gives the hour starting two hours before now's.
 */
package nl.belratro.taiclock.dateslider.labeler;

import java.util.Calendar;

import nl.belratro.taiclock.dateslider.TimeObject;

/**
 * Labeler for the hours on the dialog.
 */
public class HourLabeler extends Labeler {
	private final String mFormatString;

	public HourLabeler(String formatString) {
		super(45, 60);
		mFormatString = formatString;
	}

	@Override
	public TimeObject add(long now, long timeToAdd) {
		return timeObjectfromCalendar(Util.addSeconds(now, timeToAdd * 3600));
	}

	@Override
	protected TimeObject timeObjectfromCalendar(Calendar cal) {
		return Util.getHour(cal, mFormatString);
	}
}
