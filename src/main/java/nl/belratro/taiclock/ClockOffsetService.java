/*
 * Keeps an offset, in milliseconds, between the device clock and an SNTP server while a client is
 * bound. onBind schedules mUpdateClockOffsetTask on the main Handler. Each run of that task, if
 * the "sntp" preference is on, launches SntpOffsetTask when online and reschedules itself by the
 * configured interval; a time-change broadcast forces an immediate run. SntpOffsetTask queries the
 * server off the main thread, then stores the offset, refreshes the settings summary and posts a
 * notification. The offset and the next update time are written to SharedPreferences in onDestroy
 * and read back in onCreate, so they survive a restart.
 */
package nl.belratro.taiclock;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.Gravity;
import android.widget.Toast;

import androidx.core.app.NotificationCompat;

import java.text.DateFormat;
import java.util.Date;

public class ClockOffsetService extends Service {
	/**
	 * Lets a client bound in the same process reach this instance directly, for example to call
	 * startUpdateOffset.
	 */
	public class LocalBinder extends Binder {
		public ClockOffsetService getService() {
			return ClockOffsetService.this;
		}
	}

	private class SntpOffsetTask extends AsyncTask<Void, Void, Result> {
		@Override
		protected Result doInBackground(Void... params) {
			// Starts out invalid with offset 0; only a successful request marks it valid, so
			// onPostExecute never adopts the offset from a failed request.
			Result result = new Result(0, false);
			if (client == null) {
				client = new SntpClient();
				Log.d(LOG_TAG, "Sntpclient (re)created");
			}
			// Queries pool.ntp.org with a 2000 ms timeout on the background thread.
			if (client.requestTime("pool.ntp.org", 2000)) {
				result.offset = client.getClockOffset();
				result.valid = true;
			}
			return result;
		}

		@Override
		protected void onPostExecute(Result result) {
			String ticker;
			String contentTitle;
			String contentText;
			if (result.valid) {
				// The offset is adopted only from a valid result; after a failure the previous
				// ClockOffset is kept.
				ClockOffset = result.offset;
				ticker = getString(R.string.Offsetis) + " " + ClockOffset
						+ " msecs";
				contentTitle = getString(R.string.TAIClockOffsetUpdated);
				contentText = getString(R.string.Offsetis) + " " + ClockOffset
						+ " msecs";
				// The summary is refreshed only while TAISettings holds that preference object.
				if (TAISettings.mSntpUpdatePreference != null) {
					String nextUpdate = "";
					// nextClockOffsetUpdate is on the uptime clock, so the remaining delta is
					// added to the wall clock to show a date; 600000 ms left shows a time ten
					// minutes from now. With no update pending the line is left out.
					long delta = nextClockOffsetUpdate
							- SystemClock.uptimeMillis();
					if (delta > 0) {
						Date offsetDate = new Date();
						offsetDate.setTime(offsetDate.getTime() + delta);
						nextUpdate = "\n"
								+ getString(R.string.nextupdate)
								+ " "
								+ DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT).format(offsetDate);
					}
					TAISettings.mSntpUpdatePreference.setSummary(getString(R.string.sntpupdate_summary)
							+ " "
							+ TAISettings.mSntpUpdatePreference.getEntry()
									.toString()
							+ ".\n"
							+ getString(R.string.Offsetis)
							+ " "
							+ ClockOffset
							+ " msecs." + nextUpdate);
				}
			} else {
				ticker = getString(R.string.OffsetUpdateFailed);
				contentTitle = getString(R.string.TAIClockOffsetNotUpdated);
				contentText = getString(R.string.OffsetUpdateFailed);
			}
			NotificationManager notificationManager;
			notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
			// Create channel to show notifications.
			String channelId  = getString(R.string.channel_id);
			// Channels exist only from API 26; the channel is created once and reused after that.
			if(android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
			   && notificationManager.getNotificationChannel(channelId) == null) {
				NotificationChannel notificationChannel = new NotificationChannel(
						channelId,
						getString(R.string.app_name_short),
						NotificationManager.IMPORTANCE_LOW);
				notificationChannel.setDescription(getString(R.string.channel_description));
				notificationManager.createNotificationChannel(notificationChannel);
			}
			// Create notification.
			PendingIntent contentIntent;
			contentIntent = PendingIntent.getActivity(getBaseContext(), 0,
					emptyIntent, 0);
			Notification notification = new NotificationCompat.Builder(getApplicationContext(),
			                          getString(R.string.channel_id))
					.setSmallIcon(android.R.drawable.stat_sys_warning)
					.setTicker(ticker).setAutoCancel(true)
					.setContentTitle(contentTitle)
					.setContentText(contentText)
					.setContentIntent(contentIntent)
					.build();
			// Posted through mNotificationManager, which onBind assigns, while the local manager
			// only handles the channel; the fixed NOTIFICATION_ID makes each result replace the
			// previous notification.
			mNotificationManager.notify(NOTIFICATION_ID, notification);
		}
	}

	private class TimeChangedReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			// A changed wall clock invalidates the offset, so an update runs as soon as the main
			// thread is free.
			mHandler.post(mUpdateClockOffsetTask);
		}
	}

	private static final String LOG_TAG = "ClockOffsetSrv";
	private static final int NOTIFICATION_ID = 1;

	/**
	 * An Intent with no target, used only as the notification's content intent.
	 */
	Intent emptyIntent = new Intent();
	private final IBinder mBinder = new LocalBinder();
	private Handler mHandler = new Handler();
	private BroadcastReceiver receiver;
	private SntpClient client = new SntpClient();
	/**
	 * Uptime-clock time of the next scheduled update; 0 means none is scheduled.
	 */
	long nextClockOffsetUpdate = 0;
	public long ClockOffset = 0;
	private NotificationManager mNotificationManager;
	SharedPreferences settings;
	private Runnable mUpdateClockOffsetTask = new Runnable() {
		public void run() {
			Log.d(LOG_TAG, "Offset update");
			// Drops any queued runs, so after this run at most the one scheduled below is left
			// pending.
			mHandler.removeCallbacks(mUpdateClockOffsetTask);
			settings = PreferenceManager
					.getDefaultSharedPreferences(getBaseContext());
			// With SNTP off, nothing is fetched or rescheduled, so updates stop until something
			// posts the task again.
			Boolean sntp = settings.getBoolean("sntp", false);
			if (sntp) {
				// The interval is stored as a string of minutes: "60" gives 60 * 60 * 1000 =
				// 3600000 ms, while "0" turns off rescheduling and clears nextClockOffsetUpdate.
				long SNTPupdate = Long.parseLong(settings.getString(
						TAISettings.KEY_SNTPUPDATE_PREFERENCE, "0"));
				long delta = SNTPupdate * 60 * 1000;
				if (isOnline()) { // Get the clock offset from NTP server.
					new SntpOffsetTask().execute();
				} else {
					Toast noInetToast = Toast.makeText(getApplicationContext(), R.string.noInet,
					                          Toast.LENGTH_LONG);
			        noInetToast.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.TOP,0,0);
			        noInetToast.show();
				}
				// Scheduling happens whether or not the device was online, so an offline run still
				// retries at the next interval.
				if (delta > 0) { // Schedule next clock offset update.
					nextClockOffsetUpdate = SystemClock.uptimeMillis() + delta;
					mHandler.postAtTime(this, nextClockOffsetUpdate);
				} else {
					nextClockOffsetUpdate = 0;
				}
			}
		}
	};

	@Override
	public void onCreate() {
		Log.d(LOG_TAG, "onCreate");
		// Register receiver for TIME_SET.
		receiver = new TimeChangedReceiver();
		IntentFilter filter = new IntentFilter(Intent.ACTION_TIME_CHANGED);
		registerReceiver(receiver, filter);
		settings = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
		// Restores the values saved in onDestroy. The next update is saved as a wall clock time,
		// since the uptime clock starts again at each boot.
		long next = settings.getLong("nextClockOffsetUpdate", 0);
		// Example: a stored wall time of W+600000, read back when the wall clock shows W+100000,
		// gives uptime now + 500000. A time already past gives a negative delta, which onBind
		// turns into an immediate run.
		nextClockOffsetUpdate = (next == 0) ? 0 : next - System.currentTimeMillis() + SystemClock.uptimeMillis();
		ClockOffset = settings.getLong("ClockOffset", 0);
	}

	@Override
	public IBinder onBind(Intent intent) {
		Log.d(LOG_TAG, "onBind");
		mNotificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		// Delay until the saved next update; zero or negative means the update is overdue and runs
		// right away.
		long delta = nextClockOffsetUpdate - SystemClock.uptimeMillis();
		Log.d(LOG_TAG, "onBind: delta = "+delta);
		mHandler
				.postDelayed(mUpdateClockOffsetTask, (delta <= 0) ? 0 : delta);
		return mBinder;
	}

	@Override
	public boolean onUnbind(Intent intent) {
		Log.d(LOG_TAG, "onUnbind");
		// Stops the periodic schedule and clears this service's notifications once clients unbind.
		mHandler.removeCallbacks(mUpdateClockOffsetTask);
		mNotificationManager.cancelAll();
		return false;
	}

	@Override
	public void onDestroy() {
		Log.d(LOG_TAG, "onDestroy");
		unregisterReceiver(receiver);
		receiver = null;
		// The reverse of the conversion in onCreate: the remaining uptime delta is added to the
		// current wall clock.
		settings.edit().putLong("nextClockOffsetUpdate", (nextClockOffsetUpdate == 0) ? 0
				: nextClockOffsetUpdate - SystemClock.uptimeMillis() + System.currentTimeMillis())
				.commit();
		settings.edit().putLong("ClockOffset", ClockOffset).commit();
	}

	public void startUpdateOffset(long delay) {
		// Replaces any pending run, so the next update happens after delay ms.
		mHandler.removeCallbacks(mUpdateClockOffsetTask);
		mHandler.postDelayed(mUpdateClockOffsetTask, delay);
	}

	private boolean isOnline() {
		try {
			ConnectivityManager cm = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
			NetworkInfo netInfo = cm.getActiveNetworkInfo();
			// With no active network, netInfo is null; the resulting exception is caught, so that
			// case also reports offline.
			return netInfo.isConnected();
		} catch (Exception e) {
			return false;
		}
	}
}
