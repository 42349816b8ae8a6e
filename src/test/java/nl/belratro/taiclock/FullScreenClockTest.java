/*
 * Tests that a long press on each live TAIClock field starts TAIFullScreenClock showing that value
 * in the field's colour, and that a value frozen from the dialog opens nothing. Also tests the
 * full-screen action bar timing, keep-screen-on and up navigation, and that the fullscreentext
 * layout shrinks longer text to fit its width.
 */
package nl.belratro.taiclock;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.time.Duration;

/** A long press on a live field of TAIClock opens TAIFullScreenClock with that value. */
@RunWith(RobolectricTestRunner.class)
public class FullScreenClockTest {

    private TAIClock startClock() {
        Host.bindServices();
        TAIClock clock = Robolectric.buildActivity(TAIClock.class).setup().get();
        // Runs one second of the main looper's queued work before the fields are read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        return clock;
    }

    @Test
    public void longPressOnLiveFieldShowsItFullScreen() {
        TAIClock clock = startClock();
        // Each pair holds a field and the colour resource that its full-screen text must use.
        int[][] fields = {{R.id.tvTAIhex, R.color.TAIcolor}, {R.id.tvTAIdec, R.color.TAIcolor},
                {R.id.tvTAIH, R.color.TAIcolor}, {R.id.tvUTCH, R.color.UTCcolor}};
        for (int[] field : fields) {
            TextView tv = clock.findViewById(field[0]);
            String before = tv.getText().toString().trim();
            assertTrue(tv.performLongClick());
            Intent next = shadowOf(clock).getNextStartedActivity();
            assertEquals(TAIFullScreenClock.class.getName(), next.getComponent().getClassName());
            TAIFullScreenClock fs = Robolectric.buildActivity(TAIFullScreenClock.class, next).setup().get();
            TextView big = fs.findViewById(R.id.tvFullScreenTxt);
            String shown = big.getText().toString();
            // A second may pass in between: then both move on one tick.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            String after = tv.getText().toString().trim();
            // The full-screen value is read before a one-second idle and the field after it, so
            // the value from either side of that tick is accepted.
            assertTrue(before + "/" + after + " vs " + shown, shown.equals(before) || shown.equals(after));
            assertEquals(clock.getColor(field[1]), big.getCurrentTextColor());
        }
    }

    @Test
    public void longPressWhileFrozenOpensNothing() {
        TAIClock clock = startClock();
        // A value set from the dialog freezes the display: 0x12345678 shows as its hex digits, and
        // the long press is then not handled.
        clock.setTAIfromDialog(0x12345678L);
        TextView hex = clock.findViewById(R.id.tvTAIhex);
        assertEquals("12345678", hex.getText().toString());
        assertFalse(hex.performLongClick());
        assertNull(shadowOf(clock).getNextStartedActivity());
    }

    @Test
    public void actionBarHidesAfter5sShowsOnTapScreenStaysOnUpReturns() {
        Host.bindServices();
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication())
                .edit().putBoolean("fullscreenon", true).commit();
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), TAIFullScreenClock.class)
                .putExtra("id", R.id.tvUTCH);
        TAIFullScreenClock fs = Robolectric.buildActivity(TAIFullScreenClock.class, intent).setup().get();
        TextView big = fs.findViewById(R.id.tvFullScreenTxt);
        assertTrue(big.getKeepScreenOn());
        assertTrue(fs.getSupportActionBar().isShowing());
        // The bar still shows at 4.9 s and is hidden by 5.1 s in total, so the hide delay falls
        // between the two.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(4900));
        assertTrue(fs.getSupportActionBar().isShowing());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        assertFalse(fs.getSupportActionBar().isShowing());
        big.performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1)); // the show animation
        assertTrue(fs.getSupportActionBar().isShowing());

        shadowOf(fs).clickMenuItem(android.R.id.home);
        Intent up = shadowOf(fs).getNextStartedActivity();
        assertEquals(TAIClock.class.getName(), up.getComponent().getClassName());
        // CLEAR_TOP takes up navigation back to an existing TAIClock instead of stacking a new
        // one.
        assertTrue((up.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void fontFitGivesLongerTextSmallerSizeFillingWidth() {
        TextView v = (TextView) LayoutInflater.from(RuntimeEnvironment.getApplication())
                .inflate(R.layout.fullscreentext, null);
        // The 600 by 400 pixel layout gives the view a size to fit text to; NATIVE graphics mode
        // gives real text measurement.
        v.layout(0, 0, 600, 400);
        v.setText("12:34:56");
        float shortSize = v.getTextSize();
        // The short text fills the 600 pixel width to within 30 pixels; the longer one must get a
        // smaller size and still measure under 600.
        assertEquals(600, v.getPaint().measureText("12:34:56"), 30);
        v.setText("4294967295");
        assertTrue(v.getTextSize() < shortSize);
        assertTrue(v.getPaint().measureText("4294967295") < 600);
    }
}
