/*
 * Starts the app the way a launcher does: it resolves the manifest's MAIN/LAUNCHER activity for
 * this package and builds it with the services bound. It lets the clock tick three times, printing
 * the six clock fields after each tick, then checks that the UTC date field shows today's date in
 * UTC.
 */
package nl.belratro.taiclock;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * The start: the manifest's launcher activity, run a few seconds, printing what the screen shows
 * (also the README's command to start the app).
 */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void launcherActivityShowsTodaysUtcDate() throws Exception {
        // setPackage limits the query to this app's activities, and the first match is taken as
        // the launcher activity.
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        ResolveInfo info = RuntimeEnvironment.getApplication().getPackageManager()
                .queryIntentActivities(launch, 0).get(0);
        Host.bindServices();
        // The class is loaded by the resolved name, so the test follows whatever the manifest
        // declares rather than naming TAIClock.
        Activity activity = Robolectric.buildActivity(
                Class.forName(info.activityInfo.name).asSubclass(Activity.class), launch).setup().get();
        int[] fields = {R.id.tvUTCD, R.id.tvUTCD1, R.id.tvUTCH, R.id.tvTAIhex, R.id.tvTAIdec, R.id.tvTAIH};
        for (int second = 0; second < 3; second++) {
            // The real sleep moves the wall clock, which the final check against new Date()
            // compares with, while idleFor runs the activity's one-second tick on the paused main
            // looper.
            Thread.sleep(1000);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            StringBuilder screen = new StringBuilder();
            for (int id : fields) {
                screen.append(((TextView) activity.findViewById(id)).getText()).append(" | ");
            }
            System.out.println(screen);
        }
        SimpleDateFormat day = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
        day.setTimeZone(TimeZone.getTimeZone("UTC"));
        assertEquals(day.format(new Date()),
                ((TextView) activity.findViewById(R.id.tvUTCD)).getText().toString());
    }
}
