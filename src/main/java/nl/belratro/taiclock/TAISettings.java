/*
 * Preference screen for the clock settings that keeps the sntp update-frequency summary in step
 * with ClockOffsetService. onStart binds that service and kgWidgetUpdateService, and onStop
 * unbinds both; the service references are static, so they outlive a single instance. Between
 * onResume and onPause it listens for preference changes. It requests an offset update when sntp
 * settings change and passes the widget background choice to the widget service. The summary shows
 * the chosen frequency, the current offset and, when an update is scheduled, the wall-clock time
 * of the next one.
 */
package nl.belratro.taiclock;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.IBinder;
import android.os.SystemClock;
import android.preference.ListPreference;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.MenuItem;

import java.text.DateFormat;
import java.util.Date;

import nl.belratro.taiclock.widgets.kgWidgetUpdateService;

public class TAISettings extends ActionBarSettings
        implements SharedPreferences.OnSharedPreferenceChangeListener {

    public static final String LOG_TAG = "TAISettings";

    /**
     * Key of the update-frequency ListPreference in R.xml.taisettings, used both to find that
     * preference and to recognise its change events.
     */
    static final String KEY_SNTPUPDATE_PREFERENCE = "sntpupdate_preference";

    static ClockOffsetService mService;

    /**
     * Static so updateOffsetPreferenceSummary can reach it; onDestroy sets it to null, and summary
     * updates then return early.
     */
    static ListPreference mSntpUpdatePreference;

    /** Called when the activity is first created. */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Set default preferences from XML definition if
        // not already the case
        PreferenceManager.setDefaultValues(this, R.xml.taisettings, false);
        // Load the preferences from an XML resource
        addPreferencesFromResource(R.xml.taisettings);
        mSntpUpdatePreference = (ListPreference) getPreferenceScreen().findPreference(KEY_SNTPUPDATE_PREFERENCE);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Bind to ClockOffsetService and kgWidgetUpdateService
        Log.d(LOG_TAG, "bindService");
        // Both bindings complete asynchronously; until mConnection fires, the summary shows an
        // offset of 0 and no next update.
        bindService(new Intent(this, ClockOffsetService.class), mConnection, Context.BIND_AUTO_CREATE);
        bindService(new Intent(this, kgWidgetUpdateService.class), mWidgetConnection, Context.BIND_AUTO_CREATE);
    }

    @Override
    public void onResume() {
        super.onResume();
        Log.d(LOG_TAG,"onResume");
        // Set up a listener whenever a key changes
        getPreferenceScreen().getSharedPreferences()
                .registerOnSharedPreferenceChangeListener(this);
        // Refreshes the summary on every resume, because the offset or next update time may have
        // changed while the screen was hidden.
        updateOffsetPreferenceSummary();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Unregister the listener whenever a key changes
        getPreferenceScreen().getSharedPreferences()
                .unregisterOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void onStop() {
        super.onStop();
        // Unbind from the services, bound in onStart whether or not they have connected yet
        Log.d(LOG_TAG, "ClkSrv unbindService");
        unbindService(mConnection);
        mBound = false;
        Log.d(LOG_TAG, "kgW unbindService");
        unbindService(mWidgetConnection);
        mWidgetBound = false;
    }
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        mSntpUpdatePreference = null;
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {

        Log.d(LOG_TAG,"PrefChange key = " + key);

        // A new frequency refreshes the summary and, when the clock service is bound, calls
        // startUpdateOffset(0L) so the service acts on it.
        if (key.equals(KEY_SNTPUPDATE_PREFERENCE)) {
            updateOffsetPreferenceSummary();

            if (mBound) {
                mService.startUpdateOffset(0L);
            }
        }
        if (key.equals("sntp")) {
            // With sntp on and the service bound, an update is requested. Otherwise a known
            // service gets nextClockOffsetUpdate cleared to 0, which makes the summary's delta
            // negative and drops the next-update line.
            if (prefs.getBoolean("sntp", false) && mBound) {
                // sntp enabled and service bound
                mService.startUpdateOffset(0L);
            } else if (mService != null) {
                mService.nextClockOffsetUpdate = 0;
                updateOffsetPreferenceSummary();
            }
        }
        if (key.equals("kgwidgetbg")) {
            // The preference is inverted before it reaches setBackground, and a missing value
            // reads as true, so false is sent. The change is not passed on if the widget service
            // has not connected.
            boolean wbg = !prefs.getBoolean("kgwidgetbg", true);
            if (mWidgetBound) mWidgetService.setBackground(wbg);
        }
    }

    /** Set update frequency preference summary to current frequency, clock offset and next update time */
    private void updateOffsetPreferenceSummary() {

        // Returns quietly when the preference is absent, as after onDestroy has cleared the static
        // field.
        if (mSntpUpdatePreference == null) {
            Log.d(LOG_TAG,"updtOffstPrfSum: mSntpUpdatePreference = null");
            return;
        }
        // getEntry gives the display label for the current value, or null when the stored value
        // matches none of the list's entries.
        CharSequence entry = mSntpUpdatePreference.getEntry();

        if (entry != null) {
            String sNextUpdate = "";

            if (mService != null) {
                // nextClockOffsetUpdate is on the uptime clock, so the remaining time is measured
                // against uptimeMillis and then added to the current wall-clock time: a delta of
                // 3,600,000 ms shows the date and time one hour from now.
                long delta = mService.nextClockOffsetUpdate - SystemClock.uptimeMillis();

                Log.d(LOG_TAG,"updtOffstPrfSum: delta = " + delta);

                if (delta > 0) {
                    Date d1 = new Date();
                    d1.setTime(d1.getTime() + delta);
                    sNextUpdate = "\n" + getBaseContext().getString(R.string.nextupdate) + " "
                            + DateFormat.getDateTimeInstance(DateFormat.SHORT,DateFormat.SHORT).format(d1);
                }
            } else {
                Log.d(LOG_TAG,"updtOffstPrfSum: mService = null");
            }
            // Reads "<sntpupdate_summary> <entry>.", then a line "<Offsetis> <offset> msecs.",
            // then the optional next-update line; without a service the offset shows as 0.
            mSntpUpdatePreference.setSummary(
                    getString(R.string.sntpupdate_summary) + " " +
                    entry.toString() + "." +
                    "\n" + getString(R.string.Offsetis) + " " +
                    (mService != null ? mService.ClockOffset : "0") + " msecs." +
                    sNextUpdate);
        }
        else {
            // apparently sntpupdate_preference has no valid entry (value)
            // fall back to value "0"
            mSntpUpdatePreference.setValue("0");
            // After setValue("0") the entry is read again for the label and lower-cased; this
            // branch shows neither offset nor next update.
            mSntpUpdatePreference.setSummary(getString(R.string.sntpupdate_summary)
                    + " " + mSntpUpdatePreference.getEntry().toString().toLowerCase() + ".");
        }
    }

    /** Defines callbacks for service binding, passed to bindService() */
    private ServiceConnection mConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className,
                                       IBinder binder) {
            Log.d(LOG_TAG, "ClkSrv onServiceConnected");
            // We've bound to ClockOffsetService, cast the IBinder and get the service instance
            ClockOffsetService.LocalBinder b = (ClockOffsetService.LocalBinder) binder;
            // Stored in the static field that onSharedPreferenceChanged also uses; the summary is
            // refreshed at once so it shows the real offset instead of 0.
            mService = b.getService();
            mBound = true;
            updateOffsetPreferenceSummary();
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            Log.d(LOG_TAG, "ClkSrv onServiceDisconnected");
            // Only the flag is cleared, so a later sntp-off change can still reset
            // nextClockOffsetUpdate on the kept service reference.
            mBound = false;
        }
    };
    boolean mBound = false;

    /** Defines callbacks for service binding, passed to bindService() */
    private ServiceConnection mWidgetConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className,
                                       IBinder binder) {
            Log.d(LOG_TAG, "kgW onServiceConnected");
            // We've bound to kgWidgetUpdateService, cast the IBinder and get the service instance
            kgWidgetUpdateService.kgWLocalBinder b = (kgWidgetUpdateService.kgWLocalBinder) binder;
            // Until this runs, mWidgetBound is false and background changes are not passed on.
            mWidgetService = b.getService();
            mWidgetBound = true;
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            Log.d(LOG_TAG, "kgW onServiceDisconnected");
            mWidgetBound = false;
        }
    };
    static kgWidgetUpdateService mWidgetService;
    boolean mWidgetBound = false;
}
