/*
 * Date slider dialog on the year and day-of-year layout; its constructors only pick that layout
 * and pass everything else through, the shorter one leaving the bounds to the superclass.
 */
package nl.belratro.taiclock.dateslider;

import android.content.Context;

import java.util.Calendar;

import nl.belratro.taiclock.R;

public class YearDayOfYearSlider extends DateSlider {
	public YearDayOfYearSlider(Context context, OnDateSetListener callBack, Calendar cal, Calendar minCal, Calendar maxCal) {
		super(context, R.layout.yeardayofyearslider, callBack, cal, minCal, maxCal);
	}

	public YearDayOfYearSlider(Context context, OnDateSetListener callBack, Calendar cal) {
		super(context, R.layout.yeardayofyearslider, callBack, cal);
	}
}
