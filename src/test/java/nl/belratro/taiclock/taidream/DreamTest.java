/*
 * Robolectric tests for the daydream and its settings screen. The first test runs the dream once
 * for each of the four display formats, with a bound ClockOffsetService whose offset is 90
 * minutes. It checks the shown text and colour against the offset-corrected time and checks that
 * the text changes after one tick. The second test reads the dream's metadata as the system's
 * dream settings would, checks that it names an exported TAIDreamSettings, and checks the format
 * summary, including the reset of an unknown stored value to "0".
 */
package nl.belratro.taiclock.taidream;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.content.res.XmlResourceParser;
import android.os.Looper;
import android.preference.ListPreference;
import android.preference.PreferenceManager;
import android.service.dreams.DreamService;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Date;
import java.util.TimeZone;

import nl.belratro.taiclock.Host;
import nl.belratro.taiclock.R;
import nl.belratro.taiclock.TAIUtils;

/** The daydream and its settings. */
@RunWith(RobolectricTestRunner.class)
public class DreamTest {

    private static final long OFFSET = 5_400_000; // the service's clock offset: 90 minutes

    private final Context app = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);

    /**
     * Format 0 is UTC time, 1 is TAI time, 2 is the decimal TAI count and any other value the
     * uppercase hex count.
     */
    private static String expected(int format, long ms) {
        SimpleDateFormat hms = new SimpleDateFormat("HH:mm:ss");
        hms.setTimeZone(TimeZone.getTimeZone("UTC"));
        long tai = TAIUtils.Date2TAI(new Date(ms));
        switch (format) {
            case 0: return hms.format(new Date(ms));
            // Turning the count back into milliseconds from TAIzero and printing it in UTC gives
            // the TAI time of day.
            case 1: return hms.format(new Date(tai * 1000 + TAIUtils.TAIzero));
            case 2: return Long.toString(tai);
            default: return Long.toHexString(tai).toUpperCase();
        }
    }

    /** Asserts the dream shows the value of format for the offset-corrected current time. */
    private static String assertShowsNow(TextView tv, int format, long before) {
        String shown = tv.getText().toString();
        // The dream reads the time somewhere between before and after, so either reading's value
        // is accepted.
        long after = System.currentTimeMillis() + OFFSET;
        assertTrue(format + ": " + shown, shown.equals(expected(format, before))
                || shown.equals(expected(format, after)));
        return shown;
    }

    @Test
    public void dreamShowsEachFormatTickingWithOffset() throws Exception {
        for (int format = 0; format < 4; format++) {
            // A freshly bound service for each format carries the 90-minute offset that the dream
            // adds to the time it shows.
            Host.bindServices().ClockOffset = OFFSET;
            prefs.edit().putString("taidreamformat_preference", Integer.toString(format)).commit();
            TAIDream dream = Robolectric.buildService(TAIDream.class).create().get();
            Activity host = Robolectric.buildActivity(Activity.class).setup().get();
            // DreamService keeps its window in the private mWindow field, so a real activity
            // window is set there to give the dream's view calls a window to work on.
            Field window = DreamService.class.getDeclaredField("mWindow");
            window.setAccessible(true);
            window.set(dream, host.getWindow());
            long before = System.currentTimeMillis() + OFFSET;
            // The calls follow the system's order, attach and then start dreaming, and idle runs
            // the first display update.
            dream.onAttachedToWindow();
            dream.onDreamingStarted();
            shadowOf(Looper.getMainLooper()).idle();

            TextView tv = dream.findViewById(R.id.tvFullScreenTxt);
            String first = assertShowsNow(tv, format, before);
            // Only the UTC format uses the UTC colour; the three TAI formats use the TAI colour.
            assertEquals(app.getColor(format == 0 ? R.color.UTCcolor : R.color.TAIcolor),
                    tv.getCurrentTextColor());

            // The real sleep moves the wall clock, and idleFor runs the one-second tick, so the
            // shown value must differ from the first.
            Thread.sleep(1000);
            before = System.currentTimeMillis() + OFFSET;
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            assertNotEquals(first, assertShowsNow(tv, format, before));
            // The dream is stopped and detached in reverse order before the next format builds a
            // new one.
            dream.onDreamingStopped();
            dream.onDetachedFromWindow();
        }
    }

    @Test
    public void dreamSettingsEntryShowsFormatAndResetsUnknownValue() throws Exception {
        // The settings entry of the dream, as the system's dream settings read it.
        PackageManager pm = app.getPackageManager();
        // The dream's metadata XML is loaded from its service entry, and the loop skips to the
        // root start tag.
        ServiceInfo si = pm.getServiceInfo(new ComponentName(app, TAIDream.class),
                PackageManager.GET_META_DATA);
        XmlResourceParser xml = si.loadXmlMetaData(pm, DreamService.DREAM_META_DATA);
        while (xml.next() != XmlResourceParser.START_TAG) ;
        // settingsActivity is read in the Android namespace as a flattened component name and must
        // be exported, so that the system's settings can launch it.
        ComponentName entry = ComponentName.unflattenFromString(xml.getAttributeValue(
                "http://schemas.android.com/apk/res/android", "settingsActivity"));
        assertEquals(TAIDreamSettings.class.getName(), entry.getClassName());
        assertTrue(pm.getActivityInfo(entry, 0).exported);

        Host.bindServices();
        prefs.edit().putString("taidreamformat_preference", "1").commit();
        TAIDreamSettings settings = Robolectric.buildActivity(TAIDreamSettings.class).setup().get();
        ListPreference format = (ListPreference) settings.findPreference("taidreamformat_preference");
        // Stored format "1" gives the TAI time summary.
        assertEquals("Daydream shows TAI time.", format.getSummary().toString());
        settings.finish();

        // "9" is not a known format, so opening the settings stores "0" back and shows the UTC
        // summary.
        prefs.edit().putString("taidreamformat_preference", "9").commit();
        settings = Robolectric.buildActivity(TAIDreamSettings.class).setup().get();
        format = (ListPreference) settings.findPreference("taidreamformat_preference");
        assertEquals("0", prefs.getString("taidreamformat_preference", null));
        assertEquals("Daydream shows UTC time.", format.getSummary().toString());
    }
}
