/*
 * Drives the dialog's day-of-year wheel: add moves a time by whole days through Util and labels
 * the result with Util's day-of-year text, and createView supplies the two-part layout view used
 * for each wheel cell.
 */
package nl.belratro.taiclock.dateslider.labeler;

import android.content.Context;

import java.util.Calendar;

import nl.belratro.taiclock.dateslider.TimeObject;
import nl.belratro.taiclock.dateslider.timeview.TimeLayout2View;
import nl.belratro.taiclock.dateslider.timeview.TimeView;

/**
 * Labeler for the day of the year shown on the dialog.
 */
public class DayOfYearLabeler extends Labeler {

	public DayOfYearLabeler(String formatString) {
		super(90, 60);
		// note formatString is not used
	}

	@Override
	public TimeObject add(long now, long timeToAdd) {
		// The step count is cast to int, so a value outside int range wraps before reaching
		// Util.addDays.
		return timeObjectfromCalendar(Util.addDays(now, (int) timeToAdd));
	}

	@Override
	protected TimeObject timeObjectfromCalendar(Calendar cal) {
		return Util.getDayOfYear(cal);
	}

	@Override
	public TimeView createView(Context context, boolean realTimePortrait) {
		return new TimeLayout2View(context, realTimePortrait, 30, 10, 0.8f);
	}
}
