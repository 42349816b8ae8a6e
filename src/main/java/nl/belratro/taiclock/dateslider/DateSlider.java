package nl.belratro.taiclock.dateslider;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import nl.belratro.taiclock.R;

/**
 * Dialog showing its layout: a title with the selected time, one ScrollLayout wheel per unit, and
 * Set / Cancel. Every wheel follows the time any wheel is moved to. Set passes the selected
 * time, in the zone of the Calendar given, to the listener.
 */
public class DateSlider extends Dialog {

	public interface OnDateSetListener {
		void onDateSet(DateSlider view, Calendar selectedDate);
	}

	private final int mLayoutId;
	private final OnDateSetListener mListener;
	private final Calendar mTime;
	private final long mMinTime;
	private final long mMaxTime;
	private final int mShowMode;
	private final List<ScrollLayout> mWheels = new ArrayList<>();
	private TextView mTitleText;
	private String mTitleFormat;

	/**
	 * Null min or max dates leave that side unbounded. showMode is the window feature requested
	 * before the layout is shown; 1 (Window.FEATURE_NO_TITLE) gives the plain slider, whose only
	 * title is the layout's own.
	 */
	public DateSlider(Context context, int layoutId, OnDateSetListener listener, Calendar initialTime, Calendar minTime, Calendar maxTime, int showMode) {
		super(context);
		mLayoutId = layoutId;
		mListener = listener;
		mTime = (Calendar) initialTime.clone();
		mMinTime = minTime == null ? Long.MIN_VALUE : minTime.getTimeInMillis();
		mMaxTime = maxTime == null ? Long.MAX_VALUE : maxTime.getTimeInMillis();
		mShowMode = showMode;
	}

	public DateSlider(Context context, int layoutId, OnDateSetListener listener, Calendar initialTime, Calendar minTime, Calendar maxTime) {
		this(context, layoutId, listener, initialTime, minTime, maxTime, 1);
	}

	public DateSlider(Context context, int layoutId, OnDateSetListener listener, Calendar initialTime) {
		this(context, layoutId, listener, initialTime, null, null, 1);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(mShowMode);
		setContentView(mLayoutId);
		mTitleText = findViewById(R.id.dateSliderTitleText);
		// The layout's title text is the Formatter pattern the selected time is shown by.
		mTitleFormat = mTitleText.getText().toString();
		ViewGroup main = findViewById(R.id.dateSliderMainLayout);
		for (int i = 0; i < main.getChildCount(); i++) {
			View child = main.getChildAt(i);
			if (child instanceof ScrollLayout) {
				((ScrollLayout) child).mDateSlider = this;
				mWheels.add((ScrollLayout) child);
			}
		}
		findViewById(R.id.dateSliderOkButton).setOnClickListener(v -> {
			if (mListener != null) mListener.onDateSet(this, mTime);
			dismiss();
		});
		findViewById(R.id.dateSliderCancelButton).setOnClickListener(v -> dismiss());
		setTime(mTime.getTimeInMillis());
	}

	/**
	 * Selects time, kept within the bounds, and moves every wheel and the title to it.
	 */
	void setTime(long time) {
		mTime.setTimeInMillis(Math.max(mMinTime, Math.min(mMaxTime, time)));
		for (ScrollLayout wheel : mWheels) {
			wheel.setTime(mTime.getTimeInMillis());
		}
		mTitleText.setText(String.format(getTitleFormat(), mTime));
	}

	protected String getTitleFormat() {
		return mTitleFormat;
	}

	boolean isOutOfBounds(TimeObject element) {
		return element.endTime < mMinTime || element.startTime > mMaxTime;
	}
}
