package nl.belratro.taiclock.dateslider;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import nl.belratro.taiclock.R;
import nl.belratro.taiclock.dateslider.labeler.Labeler;
import nl.belratro.taiclock.dateslider.timeview.TimeView;

/**
 * One wheel of a DateSlider: a row of TimeViews made by the labeler its layout attributes name.
 * The middle view holds the selected unit, the others the units before and after it. A drag
 * scrolls the row; once a neighbour is nearer the middle, the views are labelled one unit on and
 * the DateSlider gets the new time. Lifting the finger settles the row on the middle unit.
 */
public class ScrollLayout extends ViewGroup {
	private final Labeler mLabeler;
	private final int mElementWidth;
	private final int mElementHeight;
	DateSlider mDateSlider;
	private long mTime;
	private float mLastX;

	public ScrollLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.ScrollLayout);
		try {
			mLabeler = (Labeler) Class.forName(a.getString(R.styleable.ScrollLayout_labelerClass))
					.getConstructor(String.class).newInstance(a.getString(R.styleable.ScrollLayout_labelerFormat));
		} catch (ReflectiveOperationException e) {
			throw new IllegalArgumentException(e);
		}
		a.recycle();
		float density = getResources().getDisplayMetrics().density;
		mElementWidth = (int) (mLabeler.elementWidth * density);
		mElementHeight = (int) (mLabeler.elementHeight * density);
		// An odd count, enough to cover the screen's width while the row is dragged.
		int count = getResources().getDisplayMetrics().widthPixels / mElementWidth / 2 * 2 + 3;
		for (int i = 0; i < count; i++) {
			addView((View) mLabeler.createView(context, i == count / 2), new LayoutParams(mElementWidth, mElementHeight));
		}
	}

	/**
	 * Labels the views around the element holding time and marks those the DateSlider cannot
	 * select.
	 */
	void setTime(long time) {
		mTime = time;
		int half = getChildCount() / 2;
		for (int i = 0; i < getChildCount(); i++) {
			TimeObject element = mLabeler.add(time, i - half);
			TimeView view = (TimeView) getChildAt(i);
			view.setVals(element);
			view.setOutOfBounds(mDateSlider.isOutOfBounds(element));
		}
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		measureChildren(widthMeasureSpec, heightMeasureSpec);
		setMeasuredDimension(resolveSize(getChildCount() * mElementWidth, widthMeasureSpec),
				resolveSize(mElementHeight, heightMeasureSpec));
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		int left = (r - l - getChildCount() * mElementWidth) / 2;
		for (int i = 0; i < getChildCount(); i++) {
			getChildAt(i).layout(left, 0, left + mElementWidth, mElementHeight);
			left += mElementWidth;
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		switch (event.getActionMasked()) {
			case MotionEvent.ACTION_DOWN:
				mLastX = event.getX();
				break;
			case MotionEvent.ACTION_MOVE:
				int dx = (int) (mLastX - event.getX());
				mLastX -= dx;
				scrollBy(dx, 0);
				shift();
				break;
			default:
				scrollTo(0, 0);
		}
		return true;
	}

	/**
	 * Moves the selection one unit for each neighbour dragged past the middle. A neighbour out of
	 * bounds stops the row half an element from the middle.
	 */
	private void shift() {
		int half = getChildCount() / 2;
		while (Math.abs(getScrollX()) > mElementWidth / 2) {
			int direction = getScrollX() > 0 ? 1 : -1;
			TimeView next = (TimeView) getChildAt(half + direction);
			if (next.isOutOfBounds()) {
				scrollTo(direction * mElementWidth / 2, 0);
				return;
			}
			mDateSlider.setTime(mLabeler.addTime(mTime, direction));
			scrollBy(-direction * mElementWidth, 0);
		}
	}
}
