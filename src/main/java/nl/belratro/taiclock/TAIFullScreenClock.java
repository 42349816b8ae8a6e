/*
 * Shows one clock reading across the screen: TAI time, TAI seconds in decimal or hex, or UTC time,
 * chosen by the integer "id" extra of the starting intent. A self-rescheduling runnable on the
 * main handler reads UTC and adds the clock offset from ClockOffsetService once the binding has
 * delivered the service. It then redraws at each whole second. onStart binds the service and
 * starts the tick; onStop cancels the tick, the pending bar hiding and keep-screen-on before
 * unbinding. The action and status bars appear on resume or a tap and hide again 5 seconds later.
 */
package nl.belratro.taiclock;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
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
import android.view.WindowManager;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.DialogFragment;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

public class TAIFullScreenClock extends AppCompatActivity {

    private static final String LOG_TAG = "TAIFullScrnClk";

    private FontFitTextView tvFullScreenText;

    /**
     * Holds one of the view ids tvTAIH, tvTAIdec, tvTAIhex or tvUTCH taken from the intent; any
     * other value, including the default 0, leaves the text unchanged on every tick.
     */
    private int buttonId=0;

    /**
     * mHandler drives the once-per-second tick and mHideHandler only the delayed hiding of the
     * bars, so each can be cancelled without touching the other.
     */
    private Handler mHandler = new Handler();
    private Handler mHideHandler = new Handler();
    /**
     * Shared by the TAI and UTC time cases; onCreate sets it to UTC so neither reading is shifted
     * by the device time zone.
     */
    SimpleDateFormat sdf = new SimpleDateFormat("HH:mm:ss");

    /**
     * Stays null until onServiceConnected runs, and while it is null the tick uses the uncorrected
     * device time.
     */
    ClockOffsetService mService;
    boolean mBound = false;
    Intent emptyIntent = new Intent();

    SharedPreferences settings;

    private final FullScreenSupport fs = new FullScreenSupport();

    /**
     * Runs on the main thread and posts itself again on each run, so the single post in onStart
     * keeps it going until onStop removes it.
     */
    private Runnable mUpdateTimeTask = new Runnable() {
        public void run() {
            Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
            long now;

            // Check if offset service has already been bound to
            if (mService != null) {
                // get time offset
                now = cal.getTimeInMillis() + mService.ClockOffset;
            } else {
                // if not, use current time
                now = cal.getTimeInMillis();
            }
            // The calendar is moved to the corrected instant so updateDisplay formats the
            // offset-adjusted time.
            cal.setTimeInMillis(now);

            // Schedules the next run at the next whole second of the corrected clock: if now ends
            // in 250 ms, (now + 1000) % 1000 is 250 and the delay is 750 ms; exactly on a second
            // the delay is a full 1000 ms.
            mHandler.postAtTime(
                    this,
                    SystemClock.uptimeMillis() + 1000 - ((now + 1000) % 1000));

            updateDisplay(cal);
        }
    };

    private Runnable mHideActionBar = new Runnable() {
        @Override
        public void run() {
            fs.FullScreenOn();
        }
    };

    /**
     * All three TAI forms start from TAIUtils.Date2TAI, which returns whole TAI seconds since
     * TAIzero as an unsigned 32-bit value, so milliseconds are dropped.
     */
    private void updateDisplay(Calendar cal) {

        Date dt = cal.getTime();
        long TAIval = TAIUtils.Date2TAI(dt);

        switch (buttonId) {
            case R.id.tvTAIH:
                // Turns the TAI second count back into a Java epoch time by scaling to
                // milliseconds and adding TAIzero, so the UTC-zoned formatter prints TAI as
                // HH:mm:ss, ahead of UTC by the leap-second count from TAIUtils' table, 37 s after
                // its last entry.
                dt.setTime(TAIval * 1000L + TAIUtils.TAIzero);
                tvFullScreenText.setTextColor(getResources().getColor(R.color.TAIcolor));
                tvFullScreenText.setText(sdf.format(dt));
                break;
            case R.id.tvTAIdec:
                // no date available in TAI
                // instead TAI number is displayed
                //
                tvFullScreenText.setTextColor(getResources().getColor(R.color.TAIcolor));
                tvFullScreenText.setText(Long.toString(TAIval));
                break;
            case R.id.tvTAIhex:
                // no date available in TAI
                // instead TAI number in hex (internal) format is displayed
                //
                tvFullScreenText.setTextColor(getResources().getColor(R.color.TAIcolor));
                // The value is at most 0xFFFFFFFF, so this prints up to 8 upper-case hex digits.
                tvFullScreenText.setText(Long.toHexString(TAIval).toUpperCase());
                break;
            case R.id.tvUTCH:
                tvFullScreenText.setTextColor(getResources().getColor(R.color.UTCcolor));
                tvFullScreenText.setText(sdf.format(dt));
                break;
            default:
                break;
        }

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        // Builds the leap-second tables before any tick calls Date2TAI.
        if (!TAIUtils.initDone) {
            TAIUtils.init();
        }
        super.onCreate(savedInstanceState);
        PreferenceManager.setDefaultValues(this, R.xml.taisettings, false);
        this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN);
        setContentView(R.layout.fullscreentext);

        getSupportActionBar().setTitle(R.string.app_name_short);
        getSupportActionBar().setDisplayOptions(ActionBar.DISPLAY_SHOW_TITLE| ActionBar.DISPLAY_SHOW_HOME|ActionBar.DISPLAY_HOME_AS_UP);
        getSupportActionBar().setIcon(R.mipmap.taiicon);

        sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
        tvFullScreenText = findViewById(R.id.tvFullScreenTxt);
        // Each tap cancels any pending hide, shows the bars and restarts the 5-second countdown,
        // so the bars stay up while taps keep coming within 5 s.
        tvFullScreenText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mHideHandler.removeCallbacks(mHideActionBar);
                fs.FullScreenOff();
                mHideHandler.postDelayed(mHideActionBar, 5000);
            }
        });
    }

    @Override
    public void onStart() {
        super.onStart();

        Intent i = getIntent();
        // Re-read on every start, so the displayed form follows the intent the activity currently
        // holds.
        buttonId = i.getIntExtra("id", 0);

        settings = PreferenceManager.getDefaultSharedPreferences(getBaseContext());

        // Keeps the display awake only when the "fullscreenon" preference is set; onStop clears it
        // again.
        if (settings.getBoolean("fullscreenon", false)) {
            tvFullScreenText.setKeepScreenOn(true);
        }
        // Bind to the ClockOffsetService
        Log.d(LOG_TAG, "bindService");
        // The binding completes asynchronously, so the first ticks can run without the offset.
        bindService(new Intent(this, ClockOffsetService.class), mConnection, Context.BIND_AUTO_CREATE);
        // Starts the tick at once rather than on a second boundary; the first run then aligns
        // later runs to whole seconds.
        mHandler.postDelayed(mUpdateTimeTask, 0);
    }
    @Override
    public void onResume() {

        super.onResume();

        // Shows the bars whenever the activity returns to the foreground and schedules them to
        // hide after 5 s.
        fs.FullScreenOff();
        mHideHandler.postDelayed(mHideActionBar, 5000);
    }

    @Override
    public void onStop() {
        super.onStop();

        // Both runnables are removed so no tick or hide runs while the activity is stopped.
        mHandler.removeCallbacks(mUpdateTimeTask);
        mHideHandler.removeCallbacks(mHideActionBar);
        tvFullScreenText.setKeepScreenOn(false);
        // Unbind from the service, bound in onStart whether or not it has connected yet
        Log.d(LOG_TAG, "unbindService");
        unbindService(mConnection);
        mBound = false;
    }
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.optionsmenu, menu);
        return super.onCreateOptionsMenu(menu);
    }

    /** Called when an item in the options menu is selected */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {
            case android.R.id.home:
                Intent intent = new Intent(this, TAIClock.class);
                // CLEAR_TOP closes the activities above an existing TAIClock in this task, this
                // one included, instead of stacking another copy.
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
                return true;
            case R.id.about:
                // show dialog stating author and version information
                showFragmentAlertDialog(TAIClock.ABOUT_DIALOG_ID);
                return true;
            case R.id.changes:
                // show dialog listing the changes
                showFragmentAlertDialog(TAIClock.CHANGES_DIALOG_ID);
                return true;
            case R.id.settings:
                // open settings view
                startActivity(new Intent(getBaseContext(), TAISettings.class));
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }
    /**
     * Passes the dialog id to MyAlertDialog under the "dialogid" argument key and shows it with
     * the fragment tag "alertdialog".
     */
    void showFragmentAlertDialog(int id) {
        // Create arguments to be supplied to the dialog create method
        Bundle b = new Bundle();
        b.putInt("dialogid", id);

        DialogFragment newFragment = new MyAlertDialog();
        newFragment.setArguments(b);
        newFragment.show(getSupportFragmentManager(), "alertdialog");
    }

    /** Defines callbacks for service binding, passed to bindService() */
    private ServiceConnection mConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className,
                                       IBinder binder) {
            Log.d(LOG_TAG, "onServiceConnected");
            // We've bound to ClockOffsetService, cast the IBinder and get the service instance
            ClockOffsetService.LocalBinder b = (ClockOffsetService.LocalBinder) binder;
            // From the next run on, the tick adds this service's ClockOffset.
            mService = b.getService();
            mBound = true;
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            Log.d(LOG_TAG, "onServiceDisconnected");
            // mService is left set, so the tick keeps reading the offset from the last service
            // instance.
            mBound = false;
        }
    };

    /**
     * Routes bar showing and hiding through the FullScreenImpl interface; HCFullScreenImpl is its
     * only implementation here.
     */
    private class FullScreenSupport {

        final FullScreenImpl IMPL = new HCFullScreenImpl();

        void FullScreenOn() {
            IMPL.FullScreenOn();
        }

        void FullScreenOff() {
            IMPL.FullScreenOff();
        }

        class HCFullScreenImpl implements FullScreenImpl {

            @Override
            public void FullScreenOn() {
                // Hides the action bar, requests a full-screen window and hides the status bar
                // through the text view's system UI flags; FullScreenOff undoes each of the three
                // steps.
                getSupportActionBar().hide();
                getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
                tvFullScreenText.setSystemUiVisibility(View.STATUS_BAR_HIDDEN);
            }

            @Override
            public void FullScreenOff() {
                getSupportActionBar().show();
                getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
                tvFullScreenText.setSystemUiVisibility(View.STATUS_BAR_VISIBLE);
            }
        }
    }
    interface FullScreenImpl {
        void FullScreenOn();
        void FullScreenOff();
    }
}
