/*
 * Shows one wheel element as two stacked TimeTextViews: setVals splits the element's text at its
 * first line break. The top view keeps the start and end times and the out-of-bounds flag that the
 * getters read back; the bottom view holds only text. The vertical weights share the height as
 * topWeight and 1 - topWeight.
 */
package nl.belratro.taiclock.dateslider.timeview;

import android.content.Context;
import android.view.Gravity;
import android.widget.LinearLayout;

import nl.belratro.taiclock.dateslider.TimeObject;

/**
 * TimeView of two lines: the text up to its first line break on top, the rest below in smaller
 * type. The top line takes topWeight of the height.
 */
public class TimeLayout2View extends LinearLayout implements TimeView {
	private final TimeTextView topView;
	private final TimeTextView bottomView;

	public TimeLayout2View(Context context, boolean isCenterView, int topTextSize, int bottomTextSize, float topWeight) {
		super(context);
		setOrientation(VERTICAL);
		topView = new TimeTextView(context, isCenterView, topTextSize);
		bottomView = new TimeTextView(context, isCenterView, bottomTextSize);
		addView(topView, new LayoutParams(LayoutParams.MATCH_PARENT, 0, topWeight));
		addView(bottomView, new LayoutParams(LayoutParams.MATCH_PARENT, 0, 1 - topWeight));
	}

	public long getStartTime() {
		return topView.getStartTime();
	}

	public long getEndTime() {
		return topView.getEndTime();
	}

	public void setVals(TimeObject time) {
		// A limit of 2 keeps any further line breaks in the bottom text, and text without a break
		// leaves the bottom line empty.
		String[] lines = time.text.toString().split("\n", 2);
		topView.setVals(new TimeObject(lines[0], time.startTime, time.endTime));
		bottomView.setText(lines.length > 1 ? lines[1] : "");
	}

	/**
	 * Copies another view's element; this class's getTimeText rejoins both lines with a break, so
	 * such text splits back into the same two lines here.
	 */
	public void setVals(TimeView displayView) {
		setVals(new TimeObject(displayView.getTimeText(), displayView.getStartTime(), displayView.getEndTime()));
	}

	public void setOutOfBounds(boolean isOutOfBounds) {
		topView.setOutOfBounds(isOutOfBounds);
		bottomView.setOutOfBounds(isOutOfBounds);
	}

	public boolean isOutOfBounds() {
		return topView.isOutOfBounds();
	}

	public String getTimeText() {
		return topView.getTimeText() + "\n" + bottomView.getTimeText();
	}
}
