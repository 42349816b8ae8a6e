/*
 * Date slider dialog built on the time slider layout, whose title can switch to a TAI time title.
 * After setTAITitle, getTitleFormat returns that string resource instead of the inherited format.
 * The constructors choose only the bounds and show mode, defaulting the mode to 1 and the bounds
 * to null.
 */
package nl.belratro.taiclock.dateslider;

import android.content.Context;

import java.util.Calendar;

import nl.belratro.taiclock.R;

public class TimeSlider extends DateSlider {

	/**
	 * Starts false; setTAITitle sets it and nothing resets it, so one dialog keeps the TAI title
	 * once asked.
	 */
	private Boolean isTAI = false;

	public TimeSlider(Context context, OnDateSetListener callBack, Calendar cal, Calendar minDate, Calendar maxDate) {
		super(context, R.layout.timeslider, callBack, cal, minDate, maxDate, 1);
	}

	public TimeSlider(Context context, OnDateSetListener callBack, Calendar cal, Calendar minDate, Calendar maxDate, int showMode) {
		super(context, R.layout.timeslider, callBack, cal, minDate, maxDate, showMode);
	}

	public TimeSlider(Context context, OnDateSetListener callBack, Calendar cal, int showMode) {
		super(context, R.layout.timeslider, callBack, cal, null, null, showMode);
	}

	/**
	 * Delegates to the six-argument form with no min or max date and show mode 1.
	 */
	public TimeSlider(Context context, OnDateSetListener callBack, Calendar cal) {
		this(context, callBack, cal, null, null, 1);
	}

	public void setTAITitle() {
		isTAI = true;
	}

	@Override
	protected String getTitleFormat() {
		return isTAI ? getContext().getString(R.string.dateSliderTAITimeTitle) : super.getTitleFormat();
	}

}
