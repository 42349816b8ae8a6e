package nl.belratro.taiclock.dateslider.timeview;

import nl.belratro.taiclock.dateslider.TimeObject;

/**
 * This interface defines the requirements for a display view being a vertically scrolling wheel.
 * 
 */
public interface TimeView {
	
	public long getStartTime();

	public long getEndTime();

	public void setVals(TimeObject time);

	/**
	 * Overload that takes its values from another view instead of from a TimeObject.
	 */
	public void setVals(TimeView displayView);

	public void setGravity(int gravity);

	public void setOutOfBounds(boolean isOutOfBounds);

	public boolean isOutOfBounds();

	public String getTimeText();
}
