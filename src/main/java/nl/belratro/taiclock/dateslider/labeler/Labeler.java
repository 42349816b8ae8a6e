package nl.belratro.taiclock.dateslider.labeler;

import android.content.Context;

import java.util.Calendar;

import nl.belratro.taiclock.dateslider.TimeObject;
import nl.belratro.taiclock.dateslider.timeview.TimeTextView;
import nl.belratro.taiclock.dateslider.timeview.TimeView;

/**
 * Gives a wheel the unit it shows: the element holding a time, the element a number of units
 * away, and the view one element is shown in.
 */
public abstract class Labeler {
	/** Width and height of one element in dp. */
	public final int elementWidth;
	public final int elementHeight;

	public Labeler(int elementWidth, int elementHeight) {
		this.elementWidth = elementWidth;
		this.elementHeight = elementHeight;
	}

	/**
	 * Returns the element timeToAdd units away from the one holding now; 0 gives the element of
	 * now itself.
	 */
	public abstract TimeObject add(long now, long timeToAdd);

	protected abstract TimeObject timeObjectfromCalendar(Calendar cal);

	/**
	 * Returns time moved by units elements, keeping its place within the element as far as the
	 * element reached is long enough.
	 */
	public long addTime(long time, int units) {
		TimeObject from = add(time, 0), to = add(time, units);
		return to.startTime + Math.min(time - from.startTime, to.endTime - to.startTime);
	}

	/**
	 * isCenterView is true for the view in the middle of the wheel, the selected one.
	 */
	public TimeView createView(Context context, boolean isCenterView) {
		return new TimeTextView(context, isCenterView, 25);
	}
}
