/*
 * Robolectric tests for the date and time slider dialogs that open when a clock field is tapped.
 * Each test opens a dialog and drags one wheel by whole element widths with synthetic touch
 * events. It then presses OK and checks that the display moved by one unit of that wheel, with
 * button1 shown. setUp clears TAIClock's static calendars, binds the services, builds the activity
 * and runs its queued tasks, so cUTC and cTAI hold the shown time when a test reads them.
 */
package nl.belratro.taiclock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

import nl.belratro.taiclock.dateslider.timeview.TimeView;

@RunWith(RobolectricTestRunner.class)
public class SliderTest {
	/**
	 * These are the millisecond shifts the tests expect for a one-element drag on the day, hour
	 * and minute wheels.
	 */
	private static final long MINUTE = 60000, HOUR = 60 * MINUTE, DAY = 24 * HOUR;
	private TAIClock activity;

	@Before
	public void setUp() {
		// The calendars are static, so they are cleared before the activity is built rather than
		// carried over from an earlier test.
		TAIClock.cUTC = null;
		TAIClock.cTAI = null;
		Host.bindServices();
		activity = Robolectric.buildActivity(TAIClock.class).setup().get();
		idle();
	}

	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static String format(String pattern, long time) {
		// The US locale and the UTC zone keep the expected strings independent of the machine's
		// defaults.
		SimpleDateFormat sdf = new SimpleDateFormat(pattern, Locale.US);
		sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
		return sdf.format(time);
	}

	private String text(int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	private Dialog open(int fieldId) {
		activity.findViewById(fieldId).performClick();
		idle();
		// The latest dialog is the one the tap just showed, after idle has run the click's posted
		// work.
		return ShadowDialog.getLatestDialog();
	}

	/** The wheel-th wheel (from 0) of the dialog, laid out by Robolectric on idle. */
	private static ViewGroup wheel(Dialog dialog, int wheel) {
		// The wheels start at child 1 of the main layout, so wheel n is child n + 1.
		return (ViewGroup) ((ViewGroup) dialog.findViewById(R.id.dateSliderMainLayout)).getChildAt(wheel + 1);
	}

	/** Drags the wheel by elements element widths to the left (later times), in steps. */
	private static void drag(Dialog dialog, int wheel, float elements) {
		ViewGroup w = wheel(dialog, wheel);
		// The element width comes from the wheel's first child and is only nonzero once
		// Robolectric has laid out the dialog. Four moves cover a quarter each, so one element of
		// width 100 moves x to 135, 110, 85 and 60, and the pointer is lifted at 60.
		float x = 160, width = w.getChildAt(0).getWidth();
		assertTrue(width > 0);
		long t = SystemClock.uptimeMillis();
		// Every event uses t as both down time and event time, so the wheel sees no elapsed time
		// between steps.
		w.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, 10, 0));
		for (int i = 1; i <= 4; i++) {
			w.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, x - i * elements * width / 4, 10, 0));
		}
		w.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, x - elements * width, 10, 0));
	}

	private void set(Dialog dialog) {
		// OK applies the slider's time, so the dialog must close and button1 must appear, as it
		// does for a frozen display.
		dialog.findViewById(R.id.dateSliderOkButton).performClick();
		idle();
		assertFalse(dialog.isShowing());
		assertEquals(View.VISIBLE, activity.findViewById(R.id.button1).getVisibility());
	}

	private static String title(Dialog dialog) {
		return ((TextView) dialog.findViewById(R.id.dateSliderTitleText)).getText().toString();
	}

	@Test
	public void dateSliderSetsNextDayKeepingTime() {
		Dialog dialog = open(R.id.tvUTCD);
		long utc = TAIClock.cUTC.getTimeInMillis();
		assertEquals("UTC date " + format("yyyy-MM-dd", utc), title(dialog));
		// Wheel 2 of the date dialog is the day, so one element to the left gives the next day,
		// and the time fields keep their values.
		drag(dialog, 2, 1);
		set(dialog);
		assertEquals(format("yyyy-MM-dd", utc + DAY), text(R.id.tvUTCD));
		assertEquals(format(" HH:mm:ss ", utc), text(R.id.tvUTCH));
	}

	@Test
	public void yearWheelKeepsTheDateAcrossALeapYear() {
		activity.setTAIfromDialog(TAIUtils.Date2TAI(new java.util.Date(1709294400000L))); // 2024-03-01 12:00 UTC
		Dialog dialog = open(R.id.tvUTCD);
		// The year wheel moves 2024-03-01 to 2025-03-01, keeping month and day although 2024 has a
		// 29 February.
		drag(dialog, 0, 1);
		set(dialog);
		assertEquals("2025-03-01", text(R.id.tvUTCD));
	}

	@Test
	public void yearDayOfYearSliderSetsNextDay() {
		Dialog dialog = open(R.id.tvUTCD1);
		long utc = TAIClock.cUTC.getTimeInMillis();
		drag(dialog, 1, 1);
		set(dialog);
		// DDD is the day of the year, so the year/day-of-year field must show the following day.
		assertEquals(format(" yyyy-DDD ", utc + DAY), text(R.id.tvUTCD1));
	}

	@Test
	public void utcTimeSliderSetsNextMinute() {
		Dialog dialog = open(R.id.tvUTCH);
		long utc = TAIClock.cUTC.getTimeInMillis();
		assertTrue(title(dialog).startsWith("UTC time "));
		// Wheel 1 of the UTC time dialog steps minutes.
		drag(dialog, 1, 1);
		set(dialog);
		assertEquals(format(" HH:mm:ss ", utc + MINUTE), text(R.id.tvUTCH));
	}

	@Test
	public void taiTimeSliderSetsNextHour() {
		Dialog dialog = open(R.id.tvTAIH);
		long tai = TAIClock.cTAI.getTimeInMillis();
		assertEquals("TAI time " + format("HH:mm:ss", tai), title(dialog));
		drag(dialog, 0, 1);
		set(dialog);
		assertEquals(format(" HH:mm:ss ", tai + HOUR), text(R.id.tvTAIH));
		// The UTC field follows at TAI minus 37 s (37000 ms), the same offset TAIClockTest checks
		// for dates after 2017.
		assertEquals(format(" HH:mm:ss ", tai + HOUR - 37000), text(R.id.tvUTCH));
	}

	@Test
	public void dragBefore1958StopsAtBound() {
		Dialog dialog = open(R.id.tvUTCD);
		// Dragging 200 elements right asks for far earlier years, but the wheel stops with 1958
		// selected.
		drag(dialog, 0, -200);
		ViewGroup years = wheel(dialog, 0);
		// The selected element is the middle child. The one before it, the year before 1958, must
		// be flagged out of bounds.
		int half = years.getChildCount() / 2;
		assertEquals("1958", ((TimeView) years.getChildAt(half)).getTimeText());
		assertTrue(((TimeView) years.getChildAt(half - 1)).isOutOfBounds());
		set(dialog);
		assertTrue(text(R.id.tvUTCD).startsWith("1958-"));
	}

	@Test
	public void cancelLeavesClockLive() {
		Dialog dialog = open(R.id.tvUTCH);
		drag(dialog, 0, 1);
		dialog.findViewById(R.id.dateSliderCancelButton).performClick();
		idle();
		assertFalse(dialog.isShowing());
		((TextView) activity.findViewById(R.id.tvUTCH)).setText("");
		shadowOf(Looper.getMainLooper()).idleFor(1, TimeUnit.SECONDS);
		assertEquals(View.INVISIBLE, activity.findViewById(R.id.button1).getVisibility());
		assertFalse(text(R.id.tvUTCH).isEmpty());
	}
}
