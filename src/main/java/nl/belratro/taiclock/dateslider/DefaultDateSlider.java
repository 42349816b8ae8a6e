/*
 * Ties DateSlider to the defaultdateslider layout; a null min or max calendar leaves that side
 * unbounded, and the window gets no title bar.
 */
package nl.belratro.taiclock.dateslider;

import android.content.Context;

import java.util.Calendar;

import nl.belratro.taiclock.R;

/**
 * Date slider with year, month and day-of-month wheels.
 */
public class DefaultDateSlider extends DateSlider {
	public DefaultDateSlider(Context context, OnDateSetListener callBack, Calendar cal, Calendar minCal, Calendar maxCal) {
		super(context, R.layout.defaultdateslider, callBack, cal, minCal, maxCal);
	}
}
