package nl.belratro.taiclock.dateslider;

import android.annotation.SuppressLint;

/**
 * Utility class used by {@link Labeler} to bundle the textual representation together with a valid startTime and endTime.
 * This makes it possible to have little overlap and still conserve a one to one mapping between the measured, continious time and the displayed text.
 */
public class TimeObject {
	public final CharSequence text;
	public final long startTime;
	public final long endTime;

	/**
	 * Fields are final and set only here. Nothing checks that startTime comes before endTime, so
	 * callers must pass a consistent range.
	 */
	public TimeObject(CharSequence text, long startTime, long endTime) {
		super();
		this.text = text;
		this.startTime = startTime;
		this.endTime = endTime;
	}

	@Override
	@SuppressLint("DefaultLocale")
	public String toString() {
		return String.format("TimeObject: '%s' [%d - %d]", text, startTime, endTime);
	}
}
