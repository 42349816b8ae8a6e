/*
 * Activity that shows the current UTC date, day of year and time, together with TAI seconds in hex
 * and decimal and the TAI time of day. A static runnable redraws once a second, adding the offset
 * from a bound ClockOffsetService. The user can freeze the display at a chosen moment through
 * slider or entry dialogs. Their callbacks write the shared static calendars cUTC and cTAI, stop
 * the tick and show clockButton. The visibility of clockButton is the only marker of frozen versus
 * live. The state is static, so it outlives a recreated activity, and onSaveInstanceState also
 * stores it in case the process is restarted.
 */
package nl.belratro.taiclock;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.DialogFragment;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import nl.belratro.taiclock.dateslider.DateSlider;

public class TAIClock extends AppCompatActivity implements MyAlertDialog.MyAlertDialogListener {

    /**
     * Dialog identifiers.
     */
    static final int ABOUT_DIALOG_ID = 0;
    /**
     * Ids 1 to 4 pick a slider in MySliderDialog; 0 and 5 to 8 go to showFragmentAlertDialog.
     */
    static final int DATE_DIALOG_ID = 1;
    static final int DATE1_DIALOG_ID = 2;
    static final int TAITIME_DIALOG_ID = 4;
    static final int UTCTIME_DIALOG_ID = 3;
    static final int TAIHEX_DIALOG_ID = 5;
    static final int TAIDEC_DIALOG_ID = 6;
    static final int CHANGES_DIALOG_ID = 7;
    static final int NUMBER_TOO_LARGE_DIALOG_ID = 8;
    /**
     * Preference read by setTAIfromDialog, defaulting to true, to decide whether an out-of-range
     * warning is shown.
     */
    static final String KEY_DATERANGE_CHECK = "daterangecheck";
    /**
     * Values for Timedialogtype that tell mTimeSetListener whether the picked time is TAI or UTC.
     */
    private final static int TAI_TIME_DIALOG = 2;
    private final static int UTC_TIME_DIALOG = 1;
    private static final String LOG_TAG = "TAIClock";
    /**
     * Stores the last versionCode whose changes dialog was shown.
     */
    private static final String KEY_CHANGELOG_VERSION_VIEWED = "changelogversion";
    private static Handler mHandler = new Handler();
    /**
     * All three formatters are switched to UTC in onCreate, and Locale.US keeps the output in
     * ASCII digits. The spaces in the last two patterns are part of the displayed text.
     */
    private static SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
    private static SimpleDateFormat dayOfYearFormat = new SimpleDateFormat(" yyyy-DDD ", Locale.US);
    private static SimpleDateFormat timeFormat = new SimpleDateFormat(" HH:mm:ss ", Locale.US);
    static TextView tvTAIhex;
    static TextView tvTAIdec;
    /**
     * Shared with MySliderDialog, which reads the range calendars and listeners directly.
     */
    static Calendar cTAI;
    static Calendar cTAImax;
    static Calendar cTAIzero;
    static Calendar cUTC;
    static Calendar cUTCmax;
    static SharedPreferences settings;
    /**
     * Null until onServiceConnected runs; while null, the tick adds no offset.
     */
    static ClockOffsetService mService;
    boolean mBound = false;
    private static Button clockButton;
    /**
     * Live tick: shows the offset-corrected current time and reschedules itself to land on the
     * next whole second.
     */
    private static Runnable mUpdateTimeTask = new Runnable() {
        @Override
        public void run() {
            Log.d(LOG_TAG, "updatetime");
            Calendar cUTCc = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
            long clockcorrms = 0;
            if (mService != null) clockcorrms += mService.ClockOffset;
            long currentTimeMillis = cUTCc.getTimeInMillis() + clockcorrms;

            cUTCc.setTimeInMillis(currentTimeMillis);

            long delay;
            // Milliseconds left until the next whole second. At …250 ms this gives 1000 − 250 =
            // 750. At exactly …000 it gives a full 1000.
            delay = 1000 - (currentTimeMillis + 1000) % 1000;

            // postAtTime counts on the uptime clock, so the delay is added to uptimeMillis, not to
            // wall time.
            mHandler.postAtTime(this, SystemClock.uptimeMillis() + delay);

            updateDisplay(cUTCc);
            // A ticking display is live, so the button that resumes the clock is hidden.
            clockButton.setVisibility(View.INVISIBLE);
        }
    };

    /**
     * Fills every display field from one UTC moment. The TAI fields come from TAIUtils.Date2TAI,
     * which yields seconds counted from the TAIUtils.TAIzero epoch in milliseconds.
     */
    private static void updateDisplay(Calendar cUTCc) {
        Date dt = cUTCc.getTime();
        tvUTCD.setText(dateFormat.format(dt));
        tvUTCD1.setText(dayOfYearFormat.format(dt));
        tvUTCH.setText(timeFormat.format(dt));

        long secTAI = TAIUtils.Date2TAI(dt);
        tvTAIhex.setText(Long.toHexString(secTAI).toUpperCase());
        tvTAIdec.setText(Long.toString(secTAI));
        // Reuses dt for the TAI time of day, so this must come after the UTC fields are formatted.
        // For example, secTAI 10 becomes TAIzero + 10000 ms, and that is formatted with the UTC
        // time formatter.
        dt.setTime(secTAI * 1000 + TAIUtils.TAIzero);
        tvTAIH.setText(timeFormat.format(dt));
    }

    /**
     * Date pick: stops the tick and copies only year and day of year into cUTC, keeping its time
     * of day. It then recomputes cTAI from the new UTC milliseconds. cUTC and cTAI must be
     * non-null, which showFragmentSliderDialog ensures before any slider opens.
     */
    static DateSlider.OnDateSetListener mDateSetListener =
            new DateSlider.OnDateSetListener() {

                public void onDateSet(DateSlider view, Calendar selectedDate) {

                    mHandler.removeCallbacks(mUpdateTimeTask);

                    cUTC.set(Calendar.YEAR, selectedDate.get(Calendar.YEAR));
                    cUTC.set(Calendar.DAY_OF_YEAR, selectedDate.get(Calendar.DAY_OF_YEAR));

                    final long msUTC = cUTC.getTimeInMillis();

                    cTAI.setTimeInMillis(TAIUtils.UTC2TAImsecs(msUTC));

                    updateDisplay(cUTC);
                    clockButton.setVisibility(View.VISIBLE);
                }
            };

    static DateSlider.OnDateSetListener mTimeSetListener =
            new DateSlider.OnDateSetListener() {

                public void onDateSet(DateSlider view, Calendar time) {

                    mHandler.removeCallbacks(mUpdateTimeTask);

                    // The slider only returns a Calendar, so the type stored when the dialog
                    // opened decides which scale the value is on and which calendar is derived
                    // from it.
                    if (Timedialogtype == TAI_TIME_DIALOG) {
                        cTAI.setTimeInMillis(time.getTimeInMillis());
                        final long msTAI = cTAI.getTimeInMillis();
                        cUTC.setTimeInMillis(TAIUtils.TAI2UTCmsecs(msTAI));
                    } else {
                        cUTC.setTimeInMillis(time.getTimeInMillis());
                        final long msUTC = cUTC.getTimeInMillis();
                        cTAI.setTimeInMillis(TAIUtils.UTC2TAImsecs(msUTC));
                    }
                    // Applied after cTAI is derived, so only cUTC gets the 500 ms; cTAI keeps the
                    // slider's milliseconds.
                    cUTC.set(Calendar.MILLISECOND, 500);

                    updateDisplay(cUTC);
                    clockButton.setVisibility(View.VISIBLE);
                }
            };
    private static TextView tvUTCD;
    private static TextView tvUTCD1;
    private static TextView tvUTCH;
    private static TextView tvTAIH;
    /**
     * Set by doEditTAIHMS and doTimePicker just before the slider opens, and kept across restarts
     * through the saved state.
     */
    private static int Timedialogtype;
    private ServiceConnection mConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName className,
                                       IBinder service) {
            // This is called when the connection with the service has been
            // established, giving us the service object we can use to
            // interact with the service.  Because we have bound to a explicit
            // service that we know is running in our own process, we can
            // cast its IBinder to a concrete class and directly access it.

            Log.d(LOG_TAG, "onServiceConnected");
            mService = ((ClockOffsetService.LocalBinder) service).getService();
            mBound = true;
        }

        public void onServiceDisconnected(ComponentName arg0) {
            // This is called when the connection with the service has been
            // unexpectedly disconnected -- that is, its process crashed.
            Log.d(LOG_TAG, "onServiceDisconnected");
            mBound = false;
        }
    };

    /**
     * Long press opens the full-screen clock for the pressed view only while live. When frozen it
     * returns false, leaving the event unconsumed.
     */
    private View.OnLongClickListener TAILongClickListener =
            new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View view) {
                    if (clockButton.getVisibility() != View.VISIBLE) {
                        final Intent intent = new Intent(getBaseContext(), TAIFullScreenClock.class).putExtra("id", view.getId());
                        startActivity(intent);
                    } else
                        return false;
                    return true;
                }
            };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        getSupportActionBar().setTitle(R.string.app_name_short);
        getSupportActionBar().setDisplayOptions(ActionBar.DISPLAY_SHOW_HOME | ActionBar.DISPLAY_SHOW_TITLE);
        getSupportActionBar().setIcon(R.mipmap.taiicon);

        // Leap-second data is loaded once per process, guarded by TAIUtils' static flag.
        if (!TAIUtils.initDone) {
            // check if number of leap seconds initialised.
            TAIUtils.init();
        }

        // With false, the XML defaults are written only if they were never applied before, so user
        // choices are not overwritten.
        PreferenceManager.setDefaultValues(this, R.xml.taisettings, false);

        // Must happen before the first updateDisplay below, or the fields would show device-local
        // time.
        dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
        dayOfYearFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
        timeFormat.setTimeZone(TimeZone.getTimeZone("UTC"));

        setContentView(R.layout.main);

        tvTAIhex = findViewById(R.id.tvTAIhex);
        tvTAIhex.setOnLongClickListener(TAILongClickListener);
        tvTAIdec = findViewById(R.id.tvTAIdec);
        tvTAIdec.setOnLongClickListener(TAILongClickListener);

        tvUTCD = findViewById(R.id.tvUTCD);
        tvUTCD1 = findViewById(R.id.tvUTCD1);

        tvUTCH = findViewById(R.id.tvUTCH);
        tvUTCH.setOnLongClickListener(TAILongClickListener);

        tvTAIH = findViewById(R.id.tvTAIH);
        tvTAIH.setOnLongClickListener(TAILongClickListener);

        clockButton = findViewById(R.id.button1);
        // Removes the button's text transformation so its label shows as written, not upper-cased.
        clockButton.setTransformationMethod(null);

        if (savedInstanceState != null) {

            // Saved values are restored only when the statics are gone, meaning the process was
            // restarted. If the statics survived, they hold the newer state. A saved 0 is treated
            // as absent.
            if (cUTC == null || cTAI == null) {

                final long msUTC = savedInstanceState.getLong("timeUTC", 0);
                if (msUTC != 0) {
                    cUTC = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
                    cUTC.setTimeInMillis(msUTC);

                    updateDisplay(cUTC);
                }
                final long msTAI = savedInstanceState.getLong("timeTAI", 0);
                if (msTAI != 0) {
                    cTAI = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
                    cTAI.setTimeInMillis(msTAI);
                }

                Timedialogtype = savedInstanceState.getInt("timedialogtype");

            }
        }

        // Slider bounds are rebuilt on every create. The lower bound is the TAI epoch plus 500 ms.
        cTAIzero = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        cTAIzero.setTimeInMillis(TAIUtils.TAIzero + 500);
        cUTCmax = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        cUTCmax.setTimeInMillis(TAIUtils.UTCmax);
        cTAImax = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        cTAImax.setTimeInMillis(TAIUtils.TAImax);

        int clockbuttonstate = View.INVISIBLE;

        if (savedInstanceState != null) {
            if (savedInstanceState.containsKey("clockbutton")) {
                clockbuttonstate = savedInstanceState.getInt("clockbutton");
            }
        }

        // A saved visible button means the display was frozen, so any queued tick is removed to
        // keep the restored time on screen.
        if (clockbuttonstate == View.VISIBLE) {
            clockButton.setVisibility(View.VISIBLE);
            mHandler.removeCallbacks(mUpdateTimeTask);
        }
    }

    @Override
    public void onStart() {
        super.onStart();

        try {
            PackageInfo packageInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            int version = packageInfo.versionCode;

            settings = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
            int versionviewed = settings.getInt(KEY_CHANGELOG_VERSION_VIEWED, 0);

            // Shows the changes dialog once per new versionCode. The version is recorded before
            // the dialog is shown.
            if (versionviewed < version) {
                // show changes dialog
                SharedPreferences.Editor editor = settings.edit();
                editor.putInt(KEY_CHANGELOG_VERSION_VIEWED, version);
                editor.apply();
                showFragmentAlertDialog(CHANGES_DIALOG_ID);
            }
        } catch (PackageManager.NameNotFoundException e) {
            //should never happen
        }

        Log.d(LOG_TAG, "bindService");
        // BIND_AUTO_CREATE starts the service if needed. mService is filled in later by
        // onServiceConnected, so early ticks run without the offset.
        bindService(new Intent(TAIClock.this, ClockOffsetService.class), mConnection,
                Context.BIND_AUTO_CREATE);

        // Ticks only while live. A delay of 0 queues the first update to run right after the
        // lifecycle callbacks.
        if (clockButton.getVisibility() != View.VISIBLE) {
            mHandler.postDelayed(mUpdateTimeTask, 0);
        } else {
            mHandler.removeCallbacks(mUpdateTimeTask);
        }
        // Repaints the stored moment. When live, the queued tick overwrites it at once.
        if (cUTC != null) {
            updateDisplay(cUTC);
        }
    }

    @Override
    public void onResume() {

        Log.d(LOG_TAG, "onResume");
        super.onResume();

        // A newer activity instance inflates a fresh layout, leaving the static view references
        // pointing at old views. Comparing one id detects this, and then all references and
        // long-click listeners are set again.
        if (findViewById(R.id.tvTAIhex) != tvTAIhex) {

            // restore textview views
            Log.d(LOG_TAG, "Restoring textviews");
            tvTAIhex = findViewById(R.id.tvTAIhex);
            tvTAIhex.setOnLongClickListener(TAILongClickListener);
            tvTAIdec = findViewById(R.id.tvTAIdec);
            tvTAIdec.setOnLongClickListener(TAILongClickListener);
            tvUTCD = findViewById(R.id.tvUTCD);
            tvUTCD1 = findViewById(R.id.tvUTCD1);
            tvUTCH = findViewById(R.id.tvUTCH);
            tvUTCH.setOnLongClickListener(TAILongClickListener);
            tvTAIH = findViewById(R.id.tvTAIH);
            tvTAIH.setOnLongClickListener(TAILongClickListener);

        }

    }

    @Override
    public void onStop() {
        super.onStop();

        // Stops ticking while not visible. The unbind matches the bind of onStart, whether or
        // not it has connected yet.
        mHandler.removeCallbacks(mUpdateTimeTask);
        Log.d(LOG_TAG, "unbindService");
        unbindService(mConnection);
        mBound = false;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * Restarts ticking; the tick itself hides clockButton again.
     */
    public void doClock(View view) {

        mHandler.postDelayed(mUpdateTimeTask, 0);
    }

    /**
     * When live, snapshots the offset-corrected current time into cUTC so the dialog starts there.
     * When frozen, the frozen value is kept. Reads mService, so it relies on the service having
     * connected.
     */
    public void doEditTAIhex(View view) {

        if (clockButton.getVisibility() == View.INVISIBLE) {
            cUTC = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
            long msUTC = cUTC.getTimeInMillis();
            msUTC += mService.ClockOffset;
            cUTC.setTimeInMillis(msUTC);
        }
        showFragmentAlertDialog(TAIHEX_DIALOG_ID);
    }

    public void doEditTAIdec(View view) {

        if (clockButton.getVisibility() == View.INVISIBLE) {
            cUTC = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
            long msUTC = cUTC.getTimeInMillis();
            msUTC += mService.ClockOffset;
            cUTC.setTimeInMillis(msUTC);
        }
        showFragmentAlertDialog(TAIDEC_DIALOG_ID);
    }

    /**
     * Like the other editors, but also derives cTAI, because the TAI slider is seeded from cTAI.
     */
    public void doEditTAIHMS(View view) {

        if (clockButton.getVisibility() == View.INVISIBLE) {
            cUTC = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
            long msUTC = cUTC.getTimeInMillis();
            msUTC += mService.ClockOffset;
            cUTC.setTimeInMillis(msUTC);
            cTAI = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
            cTAI.setTimeInMillis(TAIUtils.UTC2TAImsecs(msUTC));
        }

        // Tells mTimeSetListener that the picked value is TAI time.
        Timedialogtype = TAI_TIME_DIALOG;
        showFragmentSliderDialog(TAITIME_DIALOG_ID);
    }

    public void doDatePicker(View view) {

        if (clockButton.getVisibility() == View.INVISIBLE) {
            cUTC = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
            long msUTC = cUTC.getTimeInMillis();
            msUTC += mService.ClockOffset;
            cUTC.setTimeInMillis(msUTC);
        }
        showFragmentSliderDialog(DATE_DIALOG_ID);
    }

    public void doDate1Picker(View view) {

        if (clockButton.getVisibility() == View.INVISIBLE) {
            cUTC = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
            long msUTC = cUTC.getTimeInMillis();
            msUTC += mService.ClockOffset;
            cUTC.setTimeInMillis(msUTC);
        }
        showFragmentSliderDialog(DATE1_DIALOG_ID);
    }

    public void doTimePicker(View view) {

        if (clockButton.getVisibility() == View.INVISIBLE) {
            cUTC = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
            long msUTC = cUTC.getTimeInMillis();
            msUTC += mService.ClockOffset;
            cUTC.setTimeInMillis(msUTC);
        }

        // Tells mTimeSetListener that the picked value is UTC time.
        Timedialogtype = UTC_TIME_DIALOG;
        showFragmentSliderDialog(UTCTIME_DIALOG_ID);
    }

    /**
     * Passes only the id; the alert dialog reports back through setTAIfromDialog or resumeClock.
     */
    void showFragmentAlertDialog(int dialogid) {

        // create and display dialog
        Bundle args = new Bundle();
        args.putInt("dialogid", dialogid);
        DialogFragment dialog = new MyAlertDialog();
        dialog.setArguments(args);
        dialog.show(getSupportFragmentManager(), "alertdialog");
    }

    /**
     * Creates missing calendars lazily. The TAI slider is seeded with cTAI's milliseconds and
     * every other slider with cUTC's.
     */
    void showFragmentSliderDialog(int dialogid) {

        // create and display slider dialog
        if (cUTC == null) {
            cUTC = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        }
        if (cTAI == null) {
            long msUTC = cUTC.getTimeInMillis();
            msUTC += mService.ClockOffset;
            cTAI = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
            cTAI.setTimeInMillis(TAIUtils.UTC2TAImsecs(msUTC));
        }
        MySliderDialog sliderDialog = MySliderDialog.newInstance(dialogid, (dialogid == TAITIME_DIALOG_ID) ? cTAI.getTimeInMillis() : cUTC.getTimeInMillis());
        sliderDialog.show(getSupportFragmentManager(), "sliderdialog");
    }

    @Override
    public void setTAIfromDialog(long TAIsetSeconds) {

        // TAI seconds are held to 32 bits. Anything from 0x100000000 (4294967296) up becomes
        // 0xFFFFFFFF (4294967295). The warning appears unless the range check is turned off.
        if (TAIsetSeconds >= 0x100000000L) {
            if (settings.getBoolean(TAIClock.KEY_DATERANGE_CHECK, true)) {
                showFragmentAlertDialog(TAIClock.NUMBER_TOO_LARGE_DIALOG_ID);
            }
            TAIsetSeconds = 0xFFFFFFFFL;
        }

        mHandler.removeCallbacks(mUpdateTimeTask);

        if (cTAI == null) {
            cTAI = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        }

        if (cUTC == null) {
            cUTC = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        }

        // Seconds back to milliseconds on the TAIzero scale. For example, 10 s gives TAIzero +
        // 10000, and TAI2UTCmsecs then maps that to UTC.
        final long msTAI = TAIsetSeconds * 1000 + TAIUtils.TAIzero;

        cTAI.setTimeInMillis(msTAI);
        cUTC.setTimeInMillis(TAIUtils.TAI2UTCmsecs(msTAI));

        updateDisplay(cUTC);
        // Showing the button marks the display as frozen at the entered moment.
        clockButton.setVisibility(View.VISIBLE);

    }

    @Override
    public void resumeClock() {
        // Called from the alert dialog to go live again; the tick hides the button.
        mHandler.postDelayed(mUpdateTimeTask, 0);
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {

        super.onSaveInstanceState(savedInstanceState);

        // Written only when set, matching onCreate, which reads a missing key as 0 and skips it.
        if (cUTC != null) savedInstanceState.putLong("timeUTC", cUTC.getTimeInMillis());
        if (cTAI != null) savedInstanceState.putLong("timeTAI", cTAI.getTimeInMillis());
        savedInstanceState.putInt("timedialogtype", Timedialogtype);
        // Saves the raw visibility value, which onCreate compares with View.VISIBLE to restore the
        // frozen state.
        savedInstanceState.putInt("clockbutton", clockButton.getVisibility());
    }

    /**
     * Populate the activity's options menu.
     *
     * @param menu The options menu in which you place your items.
     *
     * @return true if the menu is to be displayed.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        final MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.optionsmenu, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Settings opens its own activity; about and changes reuse the alert dialog with their
        // ids.
        switch (item.getItemId()) {
            case R.id.settings:
                final Intent intent = new Intent(getBaseContext(), TAISettings.class);
                startActivity(intent);
                return true;
            case R.id.about:
                showFragmentAlertDialog(TAIClock.ABOUT_DIALOG_ID);
                return true;
            case R.id.changes:
                showFragmentAlertDialog(TAIClock.CHANGES_DIALOG_ID);
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }
}
