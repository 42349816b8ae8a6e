/*
 * Shows one wheel element as a single centred label, keeping the element's start and end times
 * beside its text so the wheel can read back what each view holds.
 */
package nl.belratro.taiclock.dateslider.timeview;

import android.content.Context;
import android.graphics.Typeface;
import android.view.Gravity;
import android.widget.TextView;

import nl.belratro.taiclock.dateslider.TimeObject;

/**
 * One-line TimeView. Out of bounds it is dimmed; the center view of a wheel is bold.
 */
public class TimeTextView extends TextView implements TimeView {
	private long startTime;
	private long endTime;
	private boolean outOfBounds;

	public TimeTextView(Context context, boolean isCenterView, int textSize) {
		super(context);
		setGravity(Gravity.CENTER);
		// The one-argument setTextSize takes scaled pixel (sp) units.
		setTextSize(textSize);
		if (isCenterView) setTypeface(Typeface.DEFAULT_BOLD);
	}

	public long getStartTime() {
		return startTime;
	}

	public long getEndTime() {
		return endTime;
	}

	public void setVals(TimeObject time) {
		setText(time.text);
		startTime = time.startTime;
		endTime = time.endTime;
	}

	public void setVals(TimeView displayView) {
		setVals(new TimeObject(displayView.getTimeText(), displayView.getStartTime(), displayView.getEndTime()));
	}

	public void setOutOfBounds(boolean isOutOfBounds) {
		outOfBounds = isOutOfBounds;
		// The wheel checks the outOfBounds field; the 0.3 alpha only dims the view.
		setAlpha(isOutOfBounds ? 0.3f : 1f);
	}

	public boolean isOutOfBounds() {
		return outOfBounds;
	}

	public String getTimeText() {
		return getText().toString();
	}
}
