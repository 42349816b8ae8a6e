/*
 * Keeps home-screen clock widgets showing UTC time, local time with its zone abbreviation, and the
 * date, redrawing them on each minute boundary from a foreground service. A Runnable on a shared
 * Handler reads the provider's widget ids, adds the offset from a bound ClockOffsetService once it
 * connects, fills one RemoteViews per widget and pushes it, then reposts itself for the next
 * minute. Per-widget text sizes live in a static list that static methods edit, that is serialized
 * to a private file, and that is read back when empty. A broadcast receiver pauses the loop while
 * the screen is off or dreaming and restarts it on wake or a 12/24-hour change.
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
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.PowerManager;
import android.os.SystemClock;
import android.preference.PreferenceManager;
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
import java.io.Serializable;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

import nl.belratro.taiclock.ClockOffsetService;
import nl.belratro.taiclock.R;
import nl.belratro.taiclock.TAIClock;

public class kgWidgetUpdateService extends Service {
	/**
	 * Static, so they outlive one service instance: running keeps a later onStartCommand from
	 * registering the receiver again, and bgnd picks the layout with a background on every tick.
	 */
	private static Boolean running = false, bgnd = false;
	private Boolean is24h, isScreenOn = true, isDreaming = false;
	private final static String LOG_TAG = "kgWdgtUpdSrv";
	private BroadcastReceiver mReceiver;
	/**
	 * Returned from onBind so a bound client can call setBackground on this instance.
	 */
	private final IBinder mBinder = new kgWLocalBinder();	
	/**
	 * sdfutc always yields "HH:mm", which the update task splits at character 2; sdfdate is built
	 * lazily and rebuilt on locale change so it reloads the format string for the new locale.
	 */
	private static SimpleDateFormat sdfutc = new SimpleDateFormat("HH:mm"), sdfdate = null;
	private static Handler mHandler = new Handler();
	private Intent TaiClockIntent = null;
	private PendingIntent pendingIntent = null;
	private static AppWidgetManager awm;
	private static ComponentName cn;
	private static RemoteViews updateViews = null;
	/**
	 * Fallback pixel sizes, reread from dimension resources on every tick and used for widgets
	 * with no entry in kgWidgetList.
	 */
	private static float utcTextSizeDef = 0, localTextSizeDef = 0, dateTextSizeDef = 0;
	/**
	 * Static so setTextSize and delete can edit it without a service instance; it may be null, and
	 * each reader first puts an empty list in its place.
	 */
	static ArrayList<kgWidgetParams> kgWidgetList = null;
	
	public class kgWLocalBinder extends Binder {
		public kgWidgetUpdateService getService() {
			return kgWidgetUpdateService.this;
		}
	}
	
	/**
	 * Writes the whole list with Java serialization to the app-private file "kgwidgetlist"; an I/O
	 * failure is printed and otherwise ignored.
	 */
	private void saveWidgetList() {
		try (FileOutputStream fos = openFileOutput("kgwidgetlist", MODE_PRIVATE);
				ObjectOutputStream fos_os = new ObjectOutputStream(fos)) {
			fos_os.writeObject(kgWidgetList);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * One entry per widget: its id and the pixel size for the UTC digits, from which the other
	 * texts are scaled. Saved files read back only while the class stays Serializable with this
	 * serialVersionUID.
	 */
	static class kgWidgetParams implements Serializable {
		private static final long serialVersionUID = 1L;
		int widgetId;
		float textsize;
	}
	
	/**
	 * Starts from an empty list, so a missing file, an I/O error or an unknown class still leaves
	 * a usable empty list; a successful read replaces it.
	 */
	private void restoreWidgetList() {
		Log.d(LOG_TAG, "restoreWdgtLst");
		kgWidgetList = new ArrayList<kgWidgetParams>();
		try (FileInputStream o = getApplicationContext().openFileInput("kgwidgetlist");
				ObjectInputStream ois = new ObjectInputStream(o)) {
			kgWidgetList = (ArrayList<kgWidgetParams>)ois.readObject();
			Log.d(LOG_TAG, "kgWidgetlist length = " + kgWidgetList.size());
		} catch (FileNotFoundException e) {
			Log.d(LOG_TAG, "kgwidgetlist not found");
		} catch (IOException e) {
			e.printStackTrace();
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Uses the foreground-start path, so onStartCommand calls startForeground before anything
	 * else.
	 */
	public static void start(Context c)
	{
		Log.d(LOG_TAG, "Starting serving kgUTCwidget");
		ContextCompat.startForegroundService(c, new Intent(c, kgWidgetUpdateService.class));
	}
	
	public static void stop(Context c) {
		Log.d(LOG_TAG, "Stopping Service");
		c.stopService(new Intent(c, kgWidgetUpdateService.class));
	}
	
	/**
	 * Replaces the entry with a matching widgetId, otherwise appends: with [{5,80}],
	 * setTextSize(5,120) gives [{5,120}] and setTextSize(7,90) adds a second entry. The change
	 * stays in memory until the next save.
	 */
	public static void setTextSize(int id, float txtsize) {
		Log.d(LOG_TAG, "setTxtSz wid = " + id + ", txtsz = " + txtsize);
		kgWidgetParams p = new kgWidgetParams();
		p.widgetId = id;
		p.textsize = txtsize;
		if (kgWidgetList == null) {
			kgWidgetList = new ArrayList<kgWidgetParams>();
		}
		if (kgWidgetList.isEmpty()) {
			kgWidgetList.add(p);
		} else {
			// The array copy keeps list order, so index i in it is the same position in
			// kgWidgetList for set(i, p).
			kgWidgetParams[] l = kgWidgetList.toArray(new kgWidgetParams[0]);		
			for (int i = 0; i < l.length; i++) {
				if (l[i].widgetId == id) {
					kgWidgetList.set(i, p);
					return;
				}					
			}
			kgWidgetList.add(p);
		}
	}
	
	/**
	 * Drops the first entry matching each given id and skips ids without one; nothing is saved
	 * here.
	 */
	public static void delete(int[] appWidgetIds) {
		if (kgWidgetList == null || kgWidgetList.isEmpty()) {
			return;
		}
		for (int j = 0; j < appWidgetIds.length; j++) {
			int i = appWidgetIds[j];
			for (int k = 0; k < kgWidgetList.size(); k++) {
				if (kgWidgetList.get(k).widgetId == i) {
					kgWidgetList.remove(k);
					// Leaving the inner loop right after remove avoids reading past the element
					// that shifted into position k.
					break;
				}
			}
		}
	}

	@Override
	public IBinder onBind(Intent intent) {
		Log.d(LOG_TAG, "onBind");
		return mBinder;
	}
	
	/**
	 * Changes the layout for later ticks and redraws at once when the screen is on and not
	 * dreaming; the task removes pending copies of itself first, so the minute schedule is not
	 * doubled.
	 */
	public void setBackground(Boolean bg) {
		bgnd = bg;
		if (mHandler == null) {
			mHandler = new Handler();
		}
		if (isScreenOn && !isDreaming) {
			mHandler.postDelayed(mUpdateTimeTask, 0);
		}
	}
	
	ClockOffsetService mService;
	boolean mBound = false;
	
	/**
	 * mService stays null until the connection arrives, so early ticks show the device clock with
	 * no offset.
	 */
	private ServiceConnection mConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			Log.d(LOG_TAG, "onServiceConnected");
			ClockOffsetService.LocalBinder binder = (ClockOffsetService.LocalBinder) service;
			mService = binder.getService();
			mBound = true;			
		}
		
		@Override
		public void onServiceDisconnected(ComponentName className) {
			Log.d(LOG_TAG, "onServiceDisconnected");
			mService = null;
		}
		
	};
	
	private Runnable mUpdateTimeTask = new Runnable() {
		@Override
		public void run() {
			// Clearing pending copies first means any immediate repost leaves exactly one
			// scheduled run.
			mHandler.removeCallbacks(mUpdateTimeTask);
			if (awm == null) {
				Log.d(LOG_TAG, "mUpdateTimeTask awm = null");
				awm = AppWidgetManager.getInstance(kgWidgetUpdateService.this.getApplicationContext());
			}
			if (cn == null) {
				Log.d(LOG_TAG, "mUpdateTimeTask cn = null");
				cn = new ComponentName("nl.belratro.taiclock","nl.belratro.taiclock.widgets.kgUTCAppWidgetProvider");
			}
			// Only widgets of the provider named in cn are updated.
			int[] appWidgetIds = awm.getAppWidgetIds(cn);
			Log.d(LOG_TAG, "Updating " + appWidgetIds.length + " ids");
			String ids = "";
			for(int i = 0; i < appWidgetIds.length; i++) {
				ids += appWidgetIds[i] + ", ";
			}
			Log.d(LOG_TAG, "  ids: " + ((ids.length() > 0) ? ids : "none"));
			// Returns before rescheduling, so with no widgets the minute loop stops until
			// something posts the task again.
			if (appWidgetIds.length == 0) {
				return;
			}
			DateFormat df = android.text.format.DateFormat.getTimeFormat(getApplicationContext());
			Date d;
			Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
			long currms;
			// ClockOffset is added in milliseconds to the UTC system time; without a connected
			// ClockOffsetService the offset is 0.
			currms = cal.getTimeInMillis() + ((mService!=null)?mService.ClockOffset:0);
			cal.setTimeInMillis(currms);
			// Targets the next whole minute of the corrected time: if currms % 60000 is 15000, the
			// delay is 60000 - 15000 = 45000 ms. The schedule is set before the views are built
			// and counts uptime, which does not advance in deep sleep.
			mHandler.postAtTime(this,SystemClock.uptimeMillis()+60000L-((currms + 60000L) % 60000L));
			d = cal.getTime();
			sdfutc.setTimeZone(TimeZone.getTimeZone("UTC")); // Make sure it still is UTC after tzone change
			String utctime = sdfutc.format(d);
			TimeZone tzone = TimeZone.getDefault();
			// Local time in the user's 12/24-hour format and the default time zone.
			String cts = df.format(d);	
			int splitpos = 0;
			// Split the local time after its leading digits; no split if it has only digits
			for (splitpos = 0; splitpos < cts.length(); splitpos++) {
				if (!Character.isDigit(cts.charAt(splitpos))) {
					break;
				}
			}
			// For "9:05 AM" the loop stops at 1, giving "9" and ":05 AM"; for an all-digit string
			// splitpos returns to 0, leaving the hours view empty and the minutes view with
			// everything.
			if (splitpos >= cts.length()) {
				splitpos = 0;
			}
			if (sdfdate == null) {
				sdfdate = new SimpleDateFormat(getString(R.string.kgdateformat));
			}
			String date = sdfdate.format(d);
			// One RemoteViews is shared by every widget, built anew each tick (with the layout that
			// bgnd selects), since every setter appends an action that it keeps.
			if (bgnd) {
				updateViews = new RemoteViews(cn.getPackageName(), R.layout.kgutcwidgetbg);
				// pendingIntent comes from onStartCommand; a tap anywhere on the widget opens
				// TAIClock.
				updateViews.setOnClickPendingIntent(R.id.kgutcwidgetbg, pendingIntent);
			} else {
				updateViews = new RemoteViews(cn.getPackageName(), R.layout.kgutcwidgetnobg);
				updateViews.setOnClickPendingIntent(R.id.kgutcwidgetnobg, pendingIntent);					
			}
			utcTextSizeDef = getResources().getDimension(R.dimen.textsizeutc);
			localTextSizeDef = getResources().getDimension(R.dimen.textsizedef);
			dateTextSizeDef = getResources().getDimension(R.dimen.textsizedate);
			float utcTextSize, localTextSize, dateTextSize;
			if (kgWidgetList == null) {
				kgWidgetList = new ArrayList<kgWidgetParams>();
			}
			kgWidgetParams[] l = kgWidgetList.toArray(new kgWidgetParams[0]);
			Log.d(LOG_TAG,"widgetparamlist length = " + l.length);			
			int i;
			for (int widgetId : appWidgetIds) {
				// setTextViewTextSize needs Jelly Bean or later; older versions keep the layout's
				// sizes.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
					utcTextSize = utcTextSizeDef;
					localTextSize = localTextSizeDef;
					dateTextSize = dateTextSizeDef;
					for (i = 0; i < l.length; i++) {
						if (l[i].widgetId == widgetId) {
							// A stored size of 100 px gives local time 60 px and date 25 px.
							utcTextSize = l[i].textsize;
							localTextSize = utcTextSize * 0.6f;
							dateTextSize = utcTextSize * 0.25f;
							Log.d(LOG_TAG, "wid = " + widgetId + ", changed txtsz = " + utcTextSize);
							break;
						}
					}
					// Actions pile up across loop iterations, but each widget's own setters come
					// last for the same views and override earlier ones.
					updateViews.setTextViewTextSize(R.id.kgutchours, TypedValue.COMPLEX_UNIT_PX, utcTextSize);
					updateViews.setTextViewTextSize(R.id.kgutcminutes, TypedValue.COMPLEX_UNIT_PX, utcTextSize);				
					updateViews.setTextViewTextSize(R.id.kgdefhours, TypedValue.COMPLEX_UNIT_PX, localTextSize);
					updateViews.setTextViewTextSize(R.id.kgdefminutes, TypedValue.COMPLEX_UNIT_PX, localTextSize);
					updateViews.setTextViewTextSize(R.id.kgdate, TypedValue.COMPLEX_UNIT_PX, dateTextSize);
					Log.d(LOG_TAG, "updating wid " + widgetId + ", textsize = " + utcTextSize);
				}
				// "14:07" becomes "14" and ":07 UTC".
				updateViews.setTextViewText(R.id.kgutchours, utctime.substring(0, 2));
				updateViews.setTextViewText(R.id.kgutcminutes, utctime.substring(2) + " UTC");
				updateViews.setTextViewText(R.id.kgdefhours, cts.substring(0, splitpos));
				// The abbreviation is the daylight or standard short name, whichever applies at
				// this moment.
				updateViews.setTextViewText(R.id.kgdefminutes, cts.substring(splitpos) + " " + 
										tzone.getDisplayName(tzone.inDaylightTime(d), TimeZone.SHORT));
				updateViews.setTextViewText(R.id.kgdate, date);
				if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
					Log.d(LOG_TAG, "updating wid " + widgetId);				
				}
				awm.updateAppWidget(widgetId, updateViews);			
			}
		}
	};

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		Log.d(LOG_TAG, "onStartCommand: intent = " + intent);
		// Notification id 2; done first because the service was started through
		// startForegroundService.
		startForeground(2, getNotification());
		Log.d(LOG_TAG, "Should be in foreground now");
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
			// A null intent is how the system restarts a START_STICKY service after killing it, so
			// the list comes back from file and the screen state is queried instead of assumed on.
			if (intent == null) { 
				restoreWidgetList();
				isScreenOn = ((PowerManager)getApplicationContext().getSystemService(POWER_SERVICE)).isScreenOn();
			} else {
				if (kgWidgetList == null) { 
					kgWidgetList = new ArrayList<kgWidgetParams>();
				}
				// On an ordinary start an empty in-memory list is reloaded from file; a non-empty
				// one is written out, persisting sizes set by setTextSize.
				if (kgWidgetList.isEmpty()) {
					restoreWidgetList();
				} else {
					saveWidgetList();
				}
			}
		}
		// Inverted preference: kgwidgetbg true, the default, gives bgnd false and the
		// no-background layout.
		bgnd = !PreferenceManager.getDefaultSharedPreferences(getBaseContext()).getBoolean("kgwidgetbg", true);
		TaiClockIntent = new Intent(getBaseContext(), TAIClock.class);
		pendingIntent = PendingIntent.getActivity(getBaseContext(), 0, TaiClockIntent, 0);		
		if (cn == null) {
			Log.d(LOG_TAG, "onStartCommand: cn = null");
			cn = new ComponentName("nl.belratro.taiclock","nl.belratro.taiclock.widgets.kgUTCAppWidgetProvider");
		}

		// Together these keep repeated start commands from registering the receiver a second time.
		if (!running && mReceiver == null) {
			Log.d(LOG_TAG, "Setting up broadcastreceiver");
			IntentFilter filterScreenOff = new IntentFilter(Intent.ACTION_SCREEN_OFF);
			IntentFilter filterScreenOn = new IntentFilter(Intent.ACTION_SCREEN_ON);
			IntentFilter filterDaydreamStart = new IntentFilter(Intent.ACTION_DREAMING_STARTED);
			IntentFilter filterDaydreamStop = new IntentFilter(Intent.ACTION_DREAMING_STOPPED);
			IntentFilter filterShutdown = new IntentFilter(Intent.ACTION_SHUTDOWN);
			IntentFilter filterLocaleChanged = new IntentFilter(Intent.ACTION_LOCALE_CHANGED);
			IntentFilter filterTimeChanged = new IntentFilter(Intent.ACTION_TIME_CHANGED);
			mReceiver = new BroadcastReceiver() {
				@Override
				public void onReceive(Context context, Intent intent) {
					String action = intent.getAction();
					if (Intent.ACTION_SCREEN_OFF.equals(action)) {
						isScreenOn = false;
						Log.d(LOG_TAG, "Screen Off, Stop updating");
						mHandler.removeCallbacks(mUpdateTimeTask);
						Log.d(LOG_TAG, "Screen Off, Saving arraylist");
						// Screen-off is also a save point, since the process may be killed while
						// idle.
						saveWidgetList();
					} else if (Intent.ACTION_DREAMING_STARTED.equals(action)) {
						isDreaming = true;
						Log.d(LOG_TAG, "Daydream start, Stop updating");
						mHandler.removeCallbacks(mUpdateTimeTask); 
					} else if (Intent.ACTION_SCREEN_ON.equals(action)) {
						isScreenOn = true;
						Log.d(LOG_TAG, "Screen on");
						// Updates resume only when the screen is on and no daydream is running;
						// dreaming-stopped checks the mirror condition.
						if (!isDreaming) {
							Log.d(LOG_TAG, "Screen on, Restart updates");
							mHandler.postDelayed(mUpdateTimeTask, 0); 
						}
					} else if (Intent.ACTION_DREAMING_STOPPED.equals(action)) {
						isDreaming = false;
						Log.d(LOG_TAG, "Daydream stop");
						if (isScreenOn) {
							Log.d(LOG_TAG, "Daydream stop, Restart updates");
							mHandler.postDelayed(mUpdateTimeTask, 0);							
						}
					} else if (Intent.ACTION_SHUTDOWN.equals(action)) {
						Log.d(LOG_TAG, "Shutdown, Saving arraylist");
						saveWidgetList();
					} else if (Intent.ACTION_LOCALE_CHANGED.equals(action)) {
						sdfdate = new SimpleDateFormat(getString(R.string.kgdateformat));
					} else if (Intent.ACTION_TIME_CHANGED.equals(action)) {
						Boolean n = android.text.format.DateFormat.is24HourFormat(getApplicationContext());
						// is24h holds the format seen at the last start command; the widgets
						// redraw early only when it flipped.
						if (is24h != n) {
							is24h = n;
							Log.d(LOG_TAG, "12/24h setting changed");
							if (isScreenOn && !isDreaming) {
								mHandler.removeCallbacks(mUpdateTimeTask);
								mHandler.postDelayed(mUpdateTimeTask, 0); 
							}
						}
					}
				}
			};
			registerReceiver(mReceiver, filterScreenOff);
			registerReceiver(mReceiver, filterScreenOn);
			registerReceiver(mReceiver, filterDaydreamStart);
			registerReceiver(mReceiver, filterDaydreamStop);
			registerReceiver(mReceiver, filterShutdown);
			registerReceiver(mReceiver, filterLocaleChanged);
			registerReceiver(mReceiver, filterTimeChanged);
		}
		
		Log.d(LOG_TAG, "onStartCommand, bindService");
		// Binds on every start command. The offset is applied only after onServiceConnected;
		// mBound tells onDestroy that a binding was asked for.
		mBound = bindService(new Intent(getBaseContext(), ClockOffsetService.class), mConnection, Context.BIND_AUTO_CREATE);

		if (mHandler == null) {
			mHandler = new Handler();
		}
		if (isScreenOn && !isDreaming) {
			mHandler.postDelayed(mUpdateTimeTask, 0);
		}
		// Baseline for the time-changed check in the receiver.
		is24h = android.text.format.DateFormat.is24HourFormat(getApplicationContext());
		running = true;
		// START_STICKY has the system recreate the service after a kill, delivering a null intent.
		return START_STICKY;
	}
	
	@Override
	public void onDestroy() {
		Log.d(LOG_TAG, "onDestroy");
		if (mReceiver != null) {
			// One call removes all seven registrations of this receiver.
			unregisterReceiver(mReceiver);
		}
		mHandler.removeCallbacks(mUpdateTimeTask); 
		running = false;
		if (mBound) {
			Log.d(LOG_TAG, "onDestroy, unbindService");
			unbindService(mConnection);
			mBound = false;
			mService = null;
		}
	}
	
	/**
	 * Creates the low-importance channel on Android O and later only if it is missing, then builds
	 * the ongoing notification that startForeground needs.
	 */
	public Notification getNotification() {
		NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && nm.getNotificationChannel(getString(R.string.channel_id)) == null) {
			NotificationChannel channel = new NotificationChannel(getString(R.string.channel_id), getString(R.string.app_name_short), NotificationManager.IMPORTANCE_LOW);
			channel.setDescription(getString(R.string.channel_description));
			nm.createNotificationChannel(channel);
		}
		return new NotificationCompat.Builder(getApplicationContext(), getString(R.string.channel_id))
				.setSmallIcon(android.R.drawable.stat_sys_warning).setOngoing(true)
				.setContentTitle(getString(R.string.widget_notif_title))
				.setContentText(getString(R.string.widget_notif_text)).build();
	}
}
