/*
 * Preference screen for the daydream's display format. It applies the defaults and loads the
 * settings XML, keeps the format list's summary showing the chosen entry, and stays bound to
 * ClockOffsetService between onStart and onStop. The change listener is registered in onResume and
 * removed in onPause; while it is registered, changing the format key also calls
 * startUpdateOffset(0) on the service once connected.
 */
package nl.belratro.taiclock.taidream;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.IBinder;
import android.preference.ListPreference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.util.Log;

import nl.belratro.taiclock.ClockOffsetService;
import nl.belratro.taiclock.R;

public class TAIDreamSettings extends PreferenceActivity
		implements SharedPreferences.OnSharedPreferenceChangeListener {
	private static final String LOG_TAG = "TAIDrmSttngs";
	/**
	 * TAIDream parses this key's value as an integer from 0 to 3.
	 */
	public static final String KEY_TAIDREAMFORMAT_PREFERENCE = "taidreamformat_preference";
	private ListPreference mTAIDreamFormatPreference;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// With readAgain false, defaults are written only on the first run and do not overwrite
		// values the user has chosen.
		PreferenceManager.setDefaultValues(this, R.xml.taidreamsettings,
				false);

		addPreferencesFromResource(R.xml.taidreamsettings);

		// TAIDream reads the same key.
		mTAIDreamFormatPreference = (ListPreference) getPreferenceScreen()
				.findPreference(KEY_TAIDREAMFORMAT_PREFERENCE);
	}

	/**
	 * ServiceConnection
	 * 
	 */
	static ClockOffsetService mService;
	/**
	 * Stays false until onServiceConnected, so onSharedPreferenceChanged never calls mService
	 * before a connection exists.
	 */
	boolean mBound = false;

	private ServiceConnection mConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			Log.d(LOG_TAG, "onServiceConnected");
			ClockOffsetService.LocalBinder binder = (ClockOffsetService.LocalBinder) service;
			// mService is static, so this assignment is seen by every instance of this activity.
			mService = binder.getService();
			mBound = true;
		}

		@Override
		public void onServiceDisconnected(ComponentName arg0) {
			Log.d(LOG_TAG, "onServiceDisconnected");
			mBound = false;
		}
	};

	@Override
	public void onStart() {
		super.onStart();
		// Bind to ClockOffsetService
		Log.d(LOG_TAG, "bindService");
		bindService(new Intent(this, ClockOffsetService.class), mConnection,
				Context.BIND_AUTO_CREATE);
	}

	@Override
	public void onResume() {
		super.onResume();
		// Set up a listener to be notified whenever settings change.
		getPreferenceScreen().getSharedPreferences()
				.registerOnSharedPreferenceChangeListener(this);

		// let user see current setting in summary
		CharSequence str = mTAIDreamFormatPreference.getEntry();
		// getEntry is null when the stored value matches no entry in the list.
		if (str != null) {
			mTAIDreamFormatPreference.setSummary(getString(R.string.taidreamformat_summary)
					+ " " + str.toString() + ".");
		} else {
			// Falls back to "0", which must be one of the list's values for the following getEntry
			// call to return text; since the listener is already registered, persisting this value
			// can fire onSharedPreferenceChanged.
			mTAIDreamFormatPreference.setValue("0");
			mTAIDreamFormatPreference.setSummary(getString(R.string.taidreamformat_summary)
					+ " " + mTAIDreamFormatPreference.getEntry().toString() + ".");
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		// Unregister the settings change listener
		getPreferenceScreen().getSharedPreferences()
				.unregisterOnSharedPreferenceChangeListener(this);
	}

	@Override
	public void onStop() {
		super.onStop();
		Log.d(LOG_TAG, "unbindService");
		// Pairs with the bind in onStart so each visible period holds exactly one binding.
		unbindService(mConnection);
		mBound = false;
	}

	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences,
			String key) {
		// Handle preference change
		if (key.equals(KEY_TAIDREAMFORMAT_PREFERENCE)) {
			// current setting as summary
			mTAIDreamFormatPreference.setSummary(getString(R.string.taidreamformat_summary)
					+ " " + mTAIDreamFormatPreference.getEntry().toString() + ".");
			if (mBound) {
				mService.startUpdateOffset(0);
			}
		}
	}
}
