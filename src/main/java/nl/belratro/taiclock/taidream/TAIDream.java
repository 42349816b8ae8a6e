/*
 * Shows the current time in a full-screen, non-interactive daydream, once per second, as UTC, TAI
 * clock time, a decimal TAI count or that count in upper-case hex, chosen by a stored preference.
 * onAttachedToWindow reads the settings and builds the view, onDreamingStarted binds to
 * ClockOffsetService and starts the tick, and each tick adds the service's clock offset to the UTC
 * time before drawing. The tick reschedules itself until the window detaches, and the service is
 * unbound when dreaming stops.
 */
package nl.belratro.taiclock.taidream;

import android.annotation.TargetApi;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.service.dreams.DreamService;
import android.util.Log;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

import nl.belratro.taiclock.ClockOffsetService;
import nl.belratro.taiclock.FontFitTextView;
import nl.belratro.taiclock.R;
import nl.belratro.taiclock.TAIUtils;

/**
 * Clock Dream type for UTC/TAI time.
 * A constantly updating UTC/TAI clock in the 'Daydream' screensaver.
 */
@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
public class TAIDream extends DreamService {
	private static final String LOG_TAG = "TAIDream";

	private Handler mHandler = new Handler();
	
    SharedPreferences settings;
	
	private int dreamFormat;

	/**
	 * Set to UTC in onAttachedToWindow, so the HH:mm:ss text never follows the device time zone.
	 */
	SimpleDateFormat sdf = new SimpleDateFormat("HH:mm:ss");

	private FontFitTextView tvFullScreenText;

	/**
	 * Rescheduling happens before drawing, so time spent in updateDisplay does not push later
	 * ticks off the second boundary.
	 */
	private Runnable mUpdateTimeTask = new Runnable() {
		public void run() {
			Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
			long tmpClockOffset = 0;
			// Until the service connects, mService is null and the plain device clock is shown.
			if (mService != null) {tmpClockOffset = mService.ClockOffset;}
			long dtmillis = cal.getTimeInMillis() + tmpClockOffset;
			cal.setTimeInMillis(dtmillis);
			// Aligns the next run to the next whole corrected second: if dtmillis ends in 250 ms,
			// (dtmillis+1000)%1000 is 250 and the delay is 750 ms; on an exact second the delay is
			// a full 1000 ms.
			mHandler.postAtTime(this, SystemClock.uptimeMillis() + 1000
					- ((dtmillis+1000) % 1000));
			updateDisplay(cal);
		}
	};

	/**
	 * ServiceConnection
	 * 
	 */
	ClockOffsetService mService;
	boolean mBound = false;

	private ServiceConnection mConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			Log.d(LOG_TAG, "onServiceConnected");
			ClockOffsetService.LocalBinder binder = (ClockOffsetService.LocalBinder) service;
			mService = binder.getService();
			mBound = true;
		}

		@Override
		public void onServiceDisconnected(ComponentName arg0) {
			Log.d(LOG_TAG, "onServiceDisconnected");
			mBound = false;
		}
	};


	/**
	 * Formats the values 0 to 3 of dreamFormat; any other value leaves the text as it was.
	 */
	private void updateDisplay(Calendar cal) {
		Date d = cal.getTime();

		long tai = TAIUtils.Date2TAI(d);

		switch (dreamFormat) {
		case 0: /* UTC Time */
			tvFullScreenText.setTextColor(getResources().getColor(R.color.UTCcolor));
			tvFullScreenText.setText(sdf.format(d));
			break;
		case 1: /* TAI Time */
			// tai is in seconds, so it is scaled to milliseconds and shifted by TAIzero to give a
			// Date whose HH:mm:ss reads as TAI clock time.
			d.setTime(tai * 1000L +TAIUtils.TAIzero);
			tvFullScreenText.setTextColor(getResources().getColor(R.color.TAIcolor));
			tvFullScreenText.setText(sdf.format(d));
			break;
		case 2: // TAI
			tvFullScreenText.setTextColor(getResources().getColor(R.color.TAIcolor));
			tvFullScreenText.setText(Long.toString(tai));

			break;
		case 3: // TAI Hex
			tvFullScreenText.setTextColor(getResources().getColor(R.color.TAIcolor));
			tvFullScreenText.setText(Long.toHexString(tai).toUpperCase()
					);
			break;
		}
	}

	@Override
	public void onAttachedToWindow() {
		super.onAttachedToWindow();

		// Date2TAI in updateDisplay needs TAIUtils initialised first.
		if (!TAIUtils.initDone) {
			TAIUtils.init();
		}

		settings = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
		// The preference is stored as a string; the default "0" selects UTC, and a non-numeric
		// value would throw NumberFormatException here.
		dreamFormat = Integer.parseInt(settings.getString(TAIDreamSettings.KEY_TAIDREAMFORMAT_PREFERENCE,"0"));
    	if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
    		boolean screenBright = settings.getBoolean("dreambright", false);
    		setScreenBright(screenBright);
    	}

    	sdf.setTimeZone(TimeZone.getTimeZone("UTC"));

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
			setInteractive(false);
		}
    	if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
			setFullscreen(true);
		}
    	if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
			setContentView(R.layout.fullscreentext);
		}
    	if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
    		tvFullScreenText = findViewById(R.id.tvFullScreenTxt);
    	}
    }
    
    
	@Override
	public void onDreamingStarted() {
		super.onDreamingStarted();
		Log.d(LOG_TAG, "bindService");
		bindService(new Intent(this, ClockOffsetService.class), mConnection,
				Context.BIND_AUTO_CREATE);
		// Zero delay draws the first frame at once instead of waiting a second.
		mHandler.postDelayed(mUpdateTimeTask, 0);
	}

	@Override
	public void onDreamingStopped() {
		super.onDreamingStopped();
		// Bound in onDreamingStarted, whether or not it has connected yet.
		Log.d(LOG_TAG, "unbindService");
		unbindService(mConnection);
		mBound = false;
	}

	@Override
	public void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		// Removes the pending tick so the self-rescheduling runnable stops.
		mHandler.removeCallbacks(mUpdateTimeTask);
	}
}
