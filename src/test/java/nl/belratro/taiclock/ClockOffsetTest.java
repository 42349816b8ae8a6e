/*
 * Tests ClockOffsetService under Robolectric against a separate SNTP server process run from
 * stubs/SntpServer.java with a given offset. Each test writes the preferences first. The tests
 * then wait for the notification posted after a request and check the offset kept, the next update
 * time, the clock display, a restart, and the toasts shown when offline.
 */
package nl.belratro.taiclock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedSystemClock;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.time.LocalTime;
import java.time.ZoneOffset;
import java.util.List;
import java.util.concurrent.TimeUnit;

/** ClockOffsetService against stubs/SntpServer.java, which pool.ntp.org resolves to. */
@RunWith(RobolectricTestRunner.class)
public class ClockOffsetTest {

    /**
     * Static so that stopStub can end the process after each test, even after a failed assertion.
     */
    static Process stub;

    /** Starts the SNTP stand-in and waits (bounded) until it answers. */
    static void startStub(long offsetMs) throws Exception {
        // Runs the server source file with the current JVM's java launcher, passes the offset in
        // milliseconds and discards the output.
        stub = new ProcessBuilder(System.getProperty("java.home") + "/bin/java",
                "stubs/SntpServer.java", Long.toString(offsetMs))
                .redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
        // Polls the server with SntpClient, using 200 ms timeouts and 100 ms pauses; the loop
        // fails after 100 tries or once the process has exited.
        for (int i = 0; !new SntpClient().requestTime("127.0.0.1", 200); i++) {
            assertTrue("SNTP stub not answering", stub.isAlive() && i < 100);
            Thread.sleep(100);
        }
    }

    /** Waits (bounded) for the AsyncTask's result, idling the main looper for onPostExecute. */
    static List<Notification> awaitNotifications() throws InterruptedException {
        NotificationManager nm = (NotificationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.NOTIFICATION_SERVICE);
        // Each round sleeps while the request runs, then idles the main looper so the posted
        // result runs; after 100 rounds it returns whatever is there.
        for (int i = 0; i < 100 && shadowOf(nm).getAllNotifications().isEmpty(); i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return shadowOf(nm).getAllNotifications();
    }

    static String title(Notification n) {
        return n.extras.getCharSequence(Notification.EXTRA_TITLE).toString();
    }

    @After
    public void stopStub() throws InterruptedException {
        if (stub != null) {
            stub.destroy();
            stub.waitFor(10, TimeUnit.SECONDS);
            stub = null;
        }
    }

    private static void prefs(String interval) {
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putBoolean("sntp", true).putString("sntpupdate_preference", interval)
                .putLong("ClockOffset", 1234).commit();
    }

    @Test
    public void measuredOffsetCorrectsClockAndSurvivesRestart() throws Exception {
        prefs("15");
        ShadowSystemClock.advanceBy(Duration.ofDays(3)); // up for three days before this run
        startStub(3000);
        ClockOffsetService service = Host.bindServices();
        TAIClock clock = Robolectric.buildActivity(TAIClock.class).setup().get();
        List<Notification> posted = awaitNotifications();

        assertEquals(1, posted.size());
        assertEquals(clock.getString(R.string.TAIClockOffsetUpdated), title(posted.get(0)));
        // The server answers 3000 ms ahead, so the measured offset must lie within 500 ms of that,
        // and the next update must be 15 minutes of uptime away.
        assertEquals(3000, service.ClockOffset, 500);
        assertEquals(15 * 60000, service.nextClockOffsetUpdate - SystemClock.uptimeMillis(), 1000);

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        int shown = LocalTime.parse(((TextView) clock.findViewById(R.id.tvUTCH)).getText()
                .toString().trim()).toSecondOfDay();
        // floorMod keeps the difference in 0..86399 across midnight, so 00:00:02 shown against
        // 23:59:59 gives 3, inside the 2 to 4 seconds around the 3000 ms offset.
        int ahead = Math.floorMod(shown - LocalTime.now(ZoneOffset.UTC).toSecondOfDay(), 86400);
        assertTrue("display ahead by " + ahead + " s", ahead >= 2 && ahead <= 4);

        // The remaining wait is taken before the restart so that the new service can be held to it
        // within a second.
        long left = service.nextClockOffsetUpdate - SystemClock.uptimeMillis();
        service.onDestroy();
        ShadowPausedSystemClock.reset(); // a reboot: the uptime clock starts again
        ClockOffsetService restarted = Robolectric.buildService(ClockOffsetService.class).create().get();
        assertEquals(service.ClockOffset, restarted.ClockOffset);
        assertEquals(left, restarted.nextClockOffsetUpdate - SystemClock.uptimeMillis(), 1000);
    }

    @Test
    public void unansweredRequestKeepsOffset() throws Exception {
        // No server is started in this test, so the request goes unanswered: the notification says
        // not updated and the stored 1234 stays.
        prefs("0");
        ClockOffsetService service = Host.bind(ClockOffsetService.class);
        List<Notification> posted = awaitNotifications();

        assertEquals(1, posted.size());
        assertEquals(service.getString(R.string.TAIClockOffsetNotUpdated), title(posted.get(0)));
        assertEquals(1234, service.ClockOffset);
    }

    @Test
    public void offlineToastIntervalAndTimeChange() {
        prefs("15");
        Application app = RuntimeEnvironment.getApplication();
        // A null active network makes the service show the noInet toast.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE))
                .setActiveNetworkInfo(null);
        ClockOffsetService service = Host.bind(ClockOffsetService.class);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(app.getString(R.string.noInet), ShadowToast.getTextOfLatestToast());
        assertEquals(1, ShadowToast.shownToastCount());

        // One second short of 15 minutes, no new toast shows; the next second brings the retry's
        // toast.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(15).minusSeconds(1));
        assertEquals(1, ShadowToast.shownToastCount());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(2, ShadowToast.shownToastCount());

        prefs("0");
        // With interval 0, the retry gives a third toast and no further one over two days, and
        // nextClockOffsetUpdate stays 0.
        service.startUpdateOffset(0);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofDays(2));
        assertEquals(3, ShadowToast.shownToastCount());
        assertEquals(0, service.nextClockOffsetUpdate);

        // A time change broadcast brings one more attempt and its toast.
        app.sendBroadcast(new Intent(Intent.ACTION_TIME_CHANGED));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(4, ShadowToast.shownToastCount());
    }
}
