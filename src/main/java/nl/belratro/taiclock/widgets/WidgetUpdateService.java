/*
 * Keeps app-widgets of four clock types ticking once per second from a foreground service, showing
 * UTC time, TAI seconds in hex or decimal, and a TAI-derived HH:mm:ss. Widget providers call the
 * static start, stop, setTextSize and delete methods, which change static per-type running flags
 * and per-widget text sizes that the service instance reads on every tick. onStartCommand goes to
 * the foreground, merges that state with copies serialized to private files, registers screen and
 * daydream receivers, binds ClockOffsetService for a time correction and posts the tick. The tick
 * reschedules itself on the Handler and pushes RemoteViews through AppWidgetManager for each
 * running type until the screen goes off, a daydream starts or the service is destroyed.
 */
package nl.belratro.taiclock.widgets;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.appwidget.AppWidgetManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.PowerManager;
import android.os.SystemClock;
import android.util.Log;
import android.util.TypedValue;
import android.widget.RemoteViews;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

import nl.belratro.taiclock.ClockOffsetService;
import nl.belratro.taiclock.R;
import nl.belratro.taiclock.TAIClock;
import nl.belratro.taiclock.TAIUtils;
import nl.belratro.taiclock.widgets.kgWidgetUpdateService.kgWidgetParams;

/**
 * Started-only foreground service in which one instance serves all four widget types; a type's
 * index 0 to 3 selects the same entry in classNames, widgetLayouts, textviewIds, textsizeIds, cn,
 * widgetTypeRunning and widgetLists.
 */
public class WidgetUpdateService extends Service {
    /**
     * Set once the binding to ClockOffsetService connects; until then the tick adds no clock
     * offset.
     */
    ClockOffsetService mService;
    private Handler mHandler = new Handler();
    private BroadcastReceiver mReceiver;
    /**
     * Ticking runs only while isScreenOn is true and isDreaming is false; the receiver keeps both
     * flags and restarts the tick only when both allow it.
     */
    private Boolean isScreenOn = true;
    private Boolean isDreaming = false;
    /**
     * Opens TAIClock when a widget's text is tapped; it is built in onStartCommand before the
     * first tick is posted, so doUpdate sees it set.
     */
    private PendingIntent pendingIntent = null;
    private static final String LOG_TAG = "WdgtUpdSrv";
    /**
     * True when bindService reported that a binding was asked for; onDestroy unbinds only then.
     */
    boolean mBound = false;

    private static final String[] classNames = {
            "nl.belratro.taiclock.widgets.UTCAppWidgetProvider",
            "nl.belratro.taiclock.widgets.TAIhexAppWidgetProvider",
            "nl.belratro.taiclock.widgets.TAIdecAppWidgetProvider",
            "nl.belratro.taiclock.widgets.TAIhmsAppWidgetProvider"
    };

    private static int[] widgetLayouts = {
            R.layout.utcwidget,
            R.layout.taihwidget,
            R.layout.taidwidget,
            R.layout.taihmswidget
    };

    private static int[] textviewIds = {
            R.id.utcwidgetid,
            R.id.taihwidgetid,
            R.id.taidwidgetid,
            R.id.taihmswidgetid
    };

    private static int[] textsizeIds = {
            R.dimen.textsizehs,
            R.dimen.textsizehs,
            R.dimen.textsizehstaid,
            R.dimen.textsizehs,
    };

    /**
     * Filled lazily in doUpdate from the package name and classNames, then reused on later ticks.
     */
    private static ComponentName cn[] = new ComponentName[]{null, null, null, null};
    private static AppWidgetManager awm = null;
    /**
     * Static so that start and stop, called without a service instance, share it with the tick;
     * saved to the file "widgettyperunning" and merged back by restoreWidgetTypeRunning.
     */
    private static Boolean[] widgetTypeRunning = new Boolean[]{false, false, false, false};
    /** Whether this process has read or written the saved widget state yet. */
    private static boolean widgetStateRead = false;
    /**
     * Shared by types 0 and 3; its time zone is set to UTC in start and on a null-intent restart,
     * so HH:mm:ss shows UTC and not device time.
     */
    private static SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm:ss");
    /**
     * Guards the one-time setup in onStartCommand so repeated start calls don't register the
     * receiver or bind again; onDestroy clears it.
     */
    private static Boolean serviceRunning = false;

    /**
     * One list per widget type of kgWidgetParams entries, each a widget id with a text size used
     * as pixels that overrides the type's default; the array is saved to "widgetlists".
     */
    @SuppressWarnings("unchecked")
    static ArrayList<kgWidgetParams>[] widgetLists = new ArrayList[4];
    // if same widget is configured more than once, most recent overwrites older

    @Override
    public IBinder onBind(Intent intent) {
        Log.d(LOG_TAG, "onBind()");
        return null; /* only started service */
    }

    /**
     * Serializes the four running flags to the private file "widgettyperunning", replacing its
     * earlier contents; errors are only printed.
     */
    private void saveWidgetTypeRunning() {

        try (FileOutputStream fos = openFileOutput("widgettyperunning", Context.MODE_PRIVATE);
             ObjectOutputStream oos = new ObjectOutputStream(fos)) {
            oos.writeObject(widgetTypeRunning);

        } catch(IOException ioe) {
            ioe.printStackTrace();
        }
    }

    /**
     * Merges saved flags by OR, so a type runs if either this process or the file says so:
     * in-process {true,false,false,false} and saved {false,false,true,false} give
     * {true,false,true,false}. A missing file leaves the flags as they are.
     */
    @SuppressWarnings("unchecked")
    private void restoreWidgetTypeRunning() {
        Log.d(LOG_TAG, "restoreWidgetTypeRunning");
        try (FileInputStream fis = this.getApplicationContext().openFileInput("widgettyperunning");
             ObjectInputStream ois = new ObjectInputStream(fis)) {
            // Types marked running in this process stay running beside the saved ones.
            Boolean[] saved = (Boolean[]) ois.readObject();
            for (int t = 0; t < saved.length; t++) widgetTypeRunning[t] |= saved[t];
            Log.d(LOG_TAG, "widgetTypeRunning length = " + widgetTypeRunning.length +
                    ", status: " + widgetTypeRunning[0] + widgetTypeRunning[1] + widgetTypeRunning[2] + widgetTypeRunning[3]);

        } catch(FileNotFoundException fnfe) {
            Log.d(LOG_TAG, "widgettyperunning not found");
        } catch(IOException ioe) {
            ioe.printStackTrace();
        } catch(ClassNotFoundException cnfe) {
            cnfe.printStackTrace();
        }
    }

    /**
     * Writes all four lists as one object to "widgetlists"; lists never created are written as
     * null.
     */
    private void saveWidgetLists() {
        try (FileOutputStream fos = openFileOutput("widgetlists", Context.MODE_PRIVATE);
             ObjectOutputStream oos = new ObjectOutputStream(fos)) {
            oos.writeObject(widgetLists);

        } catch(IOException ioe) {
            ioe.printStackTrace();
        }
    }

    /**
     * Swaps in the saved array, then replays every in-process entry through setTextSize against
     * it, so the in-process size wins for a widget in both and saved sizes of other widgets are
     * kept. E.g. saved type 2 {7:30} and in-process {7:40, 9:20} give {7:40, 9:20}.
     */
    @SuppressWarnings("unchecked")
    private void restoreWidgetLists() {
        Log.d(LOG_TAG, "restoreWidgetLists");
        try (FileInputStream fis = this.getApplicationContext().openFileInput("widgetlists");
             ObjectInputStream ois = new ObjectInputStream(fis)) {
            // Sizes set in this process replace the saved ones of the same widget.
            ArrayList<kgWidgetParams>[] set = widgetLists;
            widgetLists = (ArrayList<kgWidgetParams>[])ois.readObject();
            for (int t = 0; t < set.length; t++)
                if (set[t] != null) for (kgWidgetParams p : set[t]) setTextSize(t, p.widgetId, p.textsize);
            Log.d(LOG_TAG, "widgetLists length : " + ((widgetLists[0] != null) ? widgetLists[0].size() : "-")
                    + ", " + ((widgetLists[1] != null) ? widgetLists[1].size() : "-")
                    + ", " + ((widgetLists[2] != null) ? widgetLists[2].size() : "-")
                    + ", " + ((widgetLists[3] != null) ? widgetLists[3].size() : "-")
            );

        } catch(FileNotFoundException fnfe) {
            Log.d(LOG_TAG, "widgetlists not found");
        } catch(IOException ioe) {
            ioe.printStackTrace();
        } catch(ClassNotFoundException cnfe) {
            cnfe.printStackTrace();
        }
    }

    /**
     * Marks the type running before the service starts, so the tick and onStartCommand's save
     * already see it; startForegroundService obliges the service to call startForeground soon,
     * which onStartCommand does first.
     */
    public static void start(Context context, int wdgttype) {
        timeFormat.setTimeZone(TimeZone.getTimeZone("UTC"));

        widgetTypeRunning[wdgttype] = true;

        Log.d(LOG_TAG, "Starting serving widgettype " + wdgttype);
        ContextCompat.startForegroundService(context, new Intent(context,
                WidgetUpdateService.class));
    }

    /**
     * Clears the type's flag and stops the whole service only once all four flags are false; until
     * then the stopped type's widgets are simply skipped by the next tick.
     */
    public static void stop(Context context, int wdgttype) {

        widgetTypeRunning[wdgttype] = false;

        Log.d(LOG_TAG, "Stopping serving widgettype " + wdgttype);

        if(!widgetTypeRunning[0] && !widgetTypeRunning[1] && !widgetTypeRunning[2] && !widgetTypeRunning[3]) {
            Log.d(LOG_TAG, "Stopping Service");
            context.stopService(new Intent(context, WidgetUpdateService.class));
        }
    }

    /**
     * Keeps at most one entry per widget id in the type's list: an entry with the same id is
     * replaced in place, otherwise the new one is appended. E.g. {5:30} with setTextSize(t, 5, 40)
     * becomes {5:40}, then setTextSize(t, 6, 25) gives {5:40, 6:25}.
     */
    public static void setTextSize(int wdgttype, int widgetid, float textsize) {

        Log.d(LOG_TAG, "setTxtSz wdgttype = " + wdgttype + ", wid = " + widgetid + ", txtsz = " + textsize);

        kgWidgetParams kwp = new kgWidgetParams();
        kwp.widgetId = widgetid;
        kwp.textsize = textsize;

        if(widgetLists[wdgttype] == null) {
            widgetLists[wdgttype] = new ArrayList<>();
        }

        if(widgetLists[wdgttype].isEmpty()) {
            widgetLists[wdgttype].add(kwp);
        } else {
            // Searches a copy while writing through set on the live list; the indexes match
            // because the list isn't changed during the search.
            kgWidgetParams[] kwpa = widgetLists[wdgttype].toArray(new kgWidgetParams[0]);
            for(int i = 0; i < kwpa.length; i++) {
                if(kwpa[i].widgetId == widgetid) {
                    widgetLists[wdgttype].set(i, kwp);
                    return;
                }
            }
            widgetLists[wdgttype].add(kwp);
        }

    }

    /**
     * Removes the entry of each given widget id from the type's list; the break after the first
     * match relies on setTextSize keeping ids unique. A null or empty list, or ids without an
     * entry, change nothing.
     */
    public static void delete(int wdgttype, int[] widgetid) {

        ArrayList<kgWidgetParams> kwpList = widgetLists[wdgttype];
        if(kwpList == null) return;
        if(kwpList.isEmpty()) return;

        for(int w : widgetid) {
            for (int i = 0; i < kwpList.size(); i++) {
                if (kwpList.get(i).widgetId == w) {
                    kwpList.remove(i);
                    break;
                }
            }
        }
    }

    /**
     * Receives the ClockOffsetService instance through its LocalBinder; a disconnection only logs,
     * so mService keeps the last instance.
     */
    private  ServiceConnection mConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            Log.d(LOG_TAG, "onServiceConnected");
            // We've bound to ClockOffsetService, cast the IBinder and get the service instance
            ClockOffsetService.LocalBinder binder = (ClockOffsetService.LocalBinder) service;
            mService = binder.getService();
            mBound = true;
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            Log.d(LOG_TAG, "onServiceDisconnected");
        }
    };

    /**
     * Runs on the main-thread Handler once per second: computes the offset-corrected time,
     * reschedules itself, then formats and pushes the text of each running type.
     */
    private Runnable mUpdateTimeTask = new Runnable() {
        @Override
        public void run() {

            long now;
            Calendar calendar= Calendar.getInstance(TimeZone.getTimeZone("UTC"));
            // ClockOffset is added in milliseconds to the device clock; it counts as 0 before the
            // binding connects.
            now = calendar.getTimeInMillis() + ((mService != null) ? mService.ClockOffset : 0);
            // The delay below aligns to the corrected clock: for now ending in 678 ms, (now +
            // 1000) % 1000 is 678, so the next run is 322 ms away, at the next whole corrected
            // second. Rescheduling before the updates keeps that rate however long they take.
            calendar.setTimeInMillis(now);

            // reschedule at the start of the next second
            mHandler.postAtTime(this, SystemClock.uptimeMillis() + 1000 - (now + 1000) % 1000);

            Date date = calendar.getTime();

            // Types 1, 2 and 3 all derive from this one TAI second count of the corrected date.
            long taiseconds = TAIUtils.Date2TAI(date);

            String smsg;

            // Fetched on the first tick and kept in the static field for doUpdate.
            if(awm == null) {
                Log.d(LOG_TAG, "mUpdateTimeTask: awm = null");
                awm = AppWidgetManager.getInstance(getApplicationContext());
            }

            if(widgetTypeRunning[0]) {
                smsg = timeFormat.format(date);
                doUpdate(0, smsg);
            }

            if (widgetTypeRunning[1]) {
                smsg = Long.toHexString(taiseconds).toUpperCase();
                doUpdate(1, smsg);
            }

            if (widgetTypeRunning[2]) {
                smsg = Long.toString(taiseconds);
                doUpdate(2, smsg);
            }

            // Must stay last among the types, because it overwrites date, which type 0 formats
            // above.
            if (widgetTypeRunning[3]) {
                // Turns the TAI seconds back into milliseconds shifted by TAIUtils.TAIzero so the
                // UTC formatter prints the TAI count as HH:mm:ss.
                date.setTime(taiseconds * 1000 + TAIUtils.TAIzero);
                smsg = timeFormat.format(date);
                doUpdate(3, smsg);
            }
        }

    };

    /**
     * Pushes smsg to every placed widget of one type, giving each its own text size from
     * widgetLists or the type's dimension default.
     */
    private void doUpdate(int wdgttype, String smsg) {
        if(cn[wdgttype] == null) {
            Log.d(LOG_TAG, "mUpdateTimeTask: cn[" + wdgttype + "] = null");
            cn[wdgttype] = new ComponentName("nl.belratro.taiclock", classNames[wdgttype]);
        }
        // Ids of all placed widgets whose provider is this type's class; an empty array ends the
        // update below.
        int[] wid = awm.getAppWidgetIds(cn[wdgttype]);
        Log.d(LOG_TAG, "Updating type " + wdgttype + ": "+ wid.length + " ids");
        String txt = "";
        for(int j=0; j<wid.length; j++) {
            txt = txt + wid[j] + ", ";
        }
        Log.d(LOG_TAG, "  ids: " + ((txt.length() > 0)?txt:"none"));

        if(wid.length == 0) return; // don't waste resources: no update if no widget present

        // getDimension returns the default already in pixels, matching COMPLEX_UNIT_PX used when
        // the size is set.
        float txtsz = getResources().getDimension(textsizeIds[wdgttype]);

        float txtszf;

        if(widgetLists[wdgttype] == null) {
            widgetLists[wdgttype] = new ArrayList<>();
        }

        kgWidgetParams[] widgetparamlist = widgetLists[wdgttype].toArray(new kgWidgetParams[0]);
        Log.d(LOG_TAG, "widgetparamlist " + wdgttype + " length: " + widgetparamlist.length);
        // One RemoteViews is reused for every widget of the type; the size is set again on each
        // pass, so a widget without an entry gets the default back instead of the previous
        // widget's size.
        RemoteViews views = new RemoteViews("nl.belratro.taiclock", widgetLayouts[wdgttype]);

        for(int j=0; j<wid.length ; j++) {   // for all widgets of this type
            int w = wid[j];
            // Text size is set only on Jelly Bean and later; older versions keep the layout's
            // size.
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                txtszf = txtsz;
                for(int i=0; i<widgetparamlist.length;i++) {
                    if(widgetparamlist[i].widgetId == w) {
                        txtszf = (widgetparamlist[i].textsize);
                        Log.d(LOG_TAG, "wid = " + w + ", changed txtsz = " + txtszf);
                        break;
                    }
                }

                views.setTextViewTextSize(textviewIds[wdgttype], TypedValue.COMPLEX_UNIT_PX, txtszf);
                Log.d(LOG_TAG, "updating wid " + w + ", textsize = " + txtszf);
            }

            views.setTextViewText(textviewIds[wdgttype], smsg);
            views.setOnClickPendingIntent(textviewIds[wdgttype], pendingIntent);

            if(Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                Log.d(LOG_TAG, "updating wid " + w);
            }

            // Sends the whole view set for widget w, replacing its previous views.
            awm.updateAppWidget(w, views);
        }
    }

    /**
     * Always calls startForeground first, as a service started with startForegroundService must. A
     * null intent means the system restarted this START_STICKY service after its process was
     * killed, so saved state is read back and the screen state queried. Otherwise empty in-process
     * state is filled from the files, and non-empty state is merged once per process and then
     * saved, so the files hold what the providers set. Setup below runs once per service lifetime.
     */
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.d(LOG_TAG, "onStartCommand");

        startForeground(2, getNotification());
        Log.d(LOG_TAG, "Should be in foreground now");

        if(intent == null) {
            restoreWidgetTypeRunning();
            restoreWidgetLists();
            PowerManager PWR = (PowerManager) getApplicationContext().getSystemService(Context.POWER_SERVICE);
            isScreenOn = PWR.isScreenOn();
            timeFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
        } else {
            // order weird -> assume worst case.
            if (!widgetTypeRunning[0] && !widgetTypeRunning[1] && !widgetTypeRunning[2] && !widgetTypeRunning[3])
                restoreWidgetTypeRunning();
            else {
                // A new process first reads back the state saved before it, then saves it all.
                if (!widgetStateRead) restoreWidgetTypeRunning();
                saveWidgetTypeRunning();
            }

            if (widgetLists[0] == null && widgetLists[1] == null && widgetLists[2] == null && widgetLists[3] == null)
                restoreWidgetLists();
            else {
                if (!widgetStateRead) restoreWidgetLists();
                saveWidgetLists();
            }
        }
        // Later starts in this process skip the restores in the else branch and only save.
        widgetStateRead = true;

        // Already set up: a further start only refreshed the saved state above.
        if(serviceRunning) return START_STICKY;

        Intent i = new Intent(getBaseContext(), TAIClock.class);
        pendingIntent = PendingIntent.getActivity(getBaseContext(), 0, i, 0);
        IntentFilter filterScreenOff = new IntentFilter(Intent.ACTION_SCREEN_OFF);
        IntentFilter filterScreenOn = new IntentFilter(Intent.ACTION_SCREEN_ON);
        IntentFilter filterDaydreamStart = new IntentFilter(Intent.ACTION_DREAMING_STARTED);
        IntentFilter filterDaydreamStop = new IntentFilter(Intent.ACTION_DREAMING_STOPPED);
        IntentFilter filterShutdown = new IntentFilter(Intent.ACTION_SHUTDOWN);

        // Stops the tick while the screen is off or a daydream runs, and resumes it only when the
        // screen is on and no daydream runs; screen off and shutdown also save both state files.
        mReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                if (Intent.ACTION_SCREEN_OFF.equals(action)) {
                    isScreenOn = false;
                    Log.d(LOG_TAG, "Screen Off, Stop updating");
                    // Dropping the pending self-post ends the tick chain until something posts the
                    // task again.
                    mHandler.removeCallbacks(mUpdateTimeTask);
                    Log.d(LOG_TAG, "Screen Off, Saving widgetTypeRunning");
                    saveWidgetTypeRunning();
                    Log.d(LOG_TAG, "Screen Off, Saving widgetLists");
                    saveWidgetLists();
                } else if (Intent.ACTION_DREAMING_STARTED.equals(action)) {
                    isDreaming = true;
                    Log.d(LOG_TAG, "Daydream start, Stop updating");
                    mHandler.removeCallbacks(mUpdateTimeTask);
                } else if (Intent.ACTION_SCREEN_ON.equals(action)) {
                    isScreenOn = true;
                    Log.d(LOG_TAG, "Screen on");
                    if (!isDreaming) {
                        Log.d(LOG_TAG, "Screen on, restart updates");
                        mHandler.postDelayed(mUpdateTimeTask, 0);
                    }
                } else if (Intent.ACTION_DREAMING_STOPPED.equals(action)) {
                    isDreaming = false;
                    Log.d(LOG_TAG, "Daydream stop");
                    if (isScreenOn) {
                        Log.d(LOG_TAG, "Daydream stop, restart updates");
                        mHandler.postDelayed(mUpdateTimeTask, 0);
                    }
                } else if (Intent.ACTION_SHUTDOWN.equals(action)) {
                    Log.d(LOG_TAG, "Shutdown, Saving widgetTypeRunning");
                    saveWidgetTypeRunning();
                    Log.d(LOG_TAG, "Shutdown, Saving widgetLists");
                    saveWidgetLists();
                }
            }
        };
        registerReceiver(mReceiver, filterScreenOff);
        registerReceiver(mReceiver, filterScreenOn);
        registerReceiver(mReceiver, filterDaydreamStart);
        registerReceiver(mReceiver, filterDaydreamStop);
        registerReceiver(mReceiver, filterShutdown);

        Log.d(LOG_TAG, "onStartCommand, bindService");
        // mBound tells onDestroy that a binding was asked for, whether or not it has connected.
        mBound = bindService(new Intent(getApplicationContext(), ClockOffsetService.class), mConnection, Context.BIND_AUTO_CREATE);

        if(mHandler == null) mHandler = new Handler();
        // Starts the chain at once; if the screen is off or a daydream runs, the receiver starts
        // it later.
        if(isScreenOn && !isDreaming) mHandler.postDelayed(mUpdateTimeTask, 0);

        serviceRunning = true;

        return START_STICKY;
    }

    /**
     * Undoes onStartCommand's setup: unregisters the receiver, ends the tick chain, clears
     * serviceRunning so a later start sets up again, and unbinds if a binding was asked for. The
     * static flags and lists stay in memory.
     */
    public void onDestroy() {
        Log.d(LOG_TAG, "onDestroy");

        if(mReceiver != null) unregisterReceiver(mReceiver);

        mHandler.removeCallbacks(mUpdateTimeTask);

        serviceRunning = false;

        if (mBound) {
            Log.d(LOG_TAG, "onDestroy, unbindService");
            unbindService(mConnection);
            mBound = false;
        }
    }

    /**
     * Builds the ongoing notification startForeground needs; on Android O and later its channel is
     * created once with low importance, because notifications there must name an existing channel.
     */
    public Notification getNotification() {
        NotificationManager mgr = (NotificationManager)
                getSystemService(NOTIFICATION_SERVICE);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            if (mgr.getNotificationChannel(getString(R.string.channel_id)) == null) {
                CharSequence name = getString(R.string.app_name_short);
                String description = getString(R.string.channel_description);
                int importance = NotificationManager.IMPORTANCE_LOW;
                NotificationChannel channel = new NotificationChannel(getString(R.string.channel_id), name, importance);
                channel.setDescription(description);
                mgr.createNotificationChannel(channel);
            }
        }

        NotificationCompat.Builder builder =
                new NotificationCompat.Builder(getApplicationContext(), getString(R.string.channel_id))
                        .setSmallIcon(android.R.drawable.stat_sys_warning)
                        .setOngoing(true)
                        .setContentTitle(getString(R.string.widget_notif_title))
                        .setContentText(getString(R.string.widget_notif_text));

        return builder.build();
    }
}
