/*
 * Robolectric tests for the settings screen. One test opens it from the main screen's menu and
 * checks its preferences and toolbar. The other checks that a changed measurement interval makes
 * the bound ClockOffsetService measure again and show the result in the summary. Each test binds
 * the app's services through Host before building an activity, so that the activity's bindService
 * calls reach a created service. The second test starts ClockOffsetTest's stub with a 3000 ms
 * offset, and the @After hook stops it.
 */
package nl.belratro.taiclock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.Intent;
import android.os.Looper;
import android.preference.ListPreference;
import android.preference.PreferenceManager;
import android.widget.ImageButton;

import androidx.appcompat.widget.Toolbar;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

/** TAISettings from the options menu, and its interval reaching ClockOffsetService. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    @After
    public void stopStub() throws InterruptedException {
        // This runs after every test, including the one that never started a stub, through a fresh
        // ClockOffsetTest instance.
        new ClockOffsetTest().stopStub();
    }

    @Test
    public void opensFromMenuWithToolbarWhoseArrowCloses() {
        Host.bindServices();
        TAIClock clock = Robolectric.buildActivity(TAIClock.class).setup().get();
        shadowOf(clock).clickMenuItem(R.id.settings);
        // clickMenuItem only records the started intent, so the test builds TAISettings itself
        // from that intent to check that the menu targets it.
        Intent started = shadowOf(clock).getNextStartedActivity();
        assertEquals(TAISettings.class.getName(), started.getComponent().getClassName());
        TAISettings settings = Robolectric.buildActivity(TAISettings.class, started).setup().get();

        for (String key : new String[] {"sntp", "sntpupdate_preference", "customkeyboard",
                "daterangecheck", "fullscreenon", "kgwidgetbg"}) {
            assertNotNull(key, settings.findPreference(key));
        }
        Toolbar toolbar = settings.findViewById(R.id.toolbar);
        assertEquals(settings.getString(R.string.Settings), toolbar.getTitle());
        assertNotNull(toolbar.getLogo());
        assertNotNull(toolbar.getNavigationIcon());
        // The navigation arrow sits in an ImageButton child of the toolbar, so clicking each
        // ImageButton child presses it, and the activity must then be finishing.
        for (int i = 0; i < toolbar.getChildCount(); i++) {
            if (toolbar.getChildAt(i) instanceof ImageButton) toolbar.getChildAt(i).performClick();
        }
        assertTrue(settings.isFinishing());
    }

    @Test
    public void changedIntervalMeasuresAgainAndSummaryShowsOffset() throws Exception {
        // The stub answers with a 3000 ms offset, and the check below allows 500 ms around it.
        ClockOffsetTest.startStub(3000);
        // sntp on, with the next measurement a day ahead, so only the change starts one.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putBoolean("sntp", true)
                .putLong("nextClockOffsetUpdate", System.currentTimeMillis() + 86400000).commit();
        ClockOffsetService service = Host.bindServices();
        TAISettings settings = Robolectric.buildActivity(TAISettings.class).setup().get();
        // With no measurement due for a day, running the queued main-looper tasks must leave the
        // offset at 0.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, service.ClockOffset);

        ListPreference interval = (ListPreference) settings.findPreference("sntpupdate_preference");
        // Only this change can start the measurement, and awaitNotifications waits for what it
        // posts: exactly one notification.
        interval.setValue("15");
        List<Notification> posted = ClockOffsetTest.awaitNotifications();

        assertEquals(1, posted.size());
        assertEquals(3000, service.ClockOffset, 500);
        String summary = interval.getSummary().toString();
        // The summary joins the chosen interval with the measured offset in msecs, read from the
        // service so both sides use the same number.
        assertTrue(summary, summary.contains("Every 15 minutes.\n"
                + settings.getString(R.string.Offsetis) + " " + service.ClockOffset + " msecs."));
        assertTrue(summary, summary.contains(settings.getString(R.string.nextupdate)));
    }
}
