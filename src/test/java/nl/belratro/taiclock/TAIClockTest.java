/*
 * Robolectric tests for the main screen. They cover the live UTC/TAI display, entering a TAI count
 * as hex or decimal through the entry dialogs, the clamping and range warning for oversized
 * counts, resuming the live clock with button1, and the About and Changes dialogs. A visible
 * button1 marks a display frozen on an entered time, and a hidden one marks the live clock.
 * leapSecondRules checks TAIUtils' UTC-to-TAI conversion at a few leap-second boundaries.
 */
package nl.belratro.taiclock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.inputmethodservice.Keyboard;
import android.inputmethodservice.KeyboardView;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Method;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Locale;
import java.util.TimeZone;

/** The main screen: live clock, TAI count entry, back to the clock, About and Changes. */
@RunWith(RobolectricTestRunner.class)
public class TAIClockTest {

    private TAIClock activity;

    @Before
    public void launch() {
        // The calendars are static, so they are cleared before each build rather than reused from
        // an earlier test.
        TAIClock.cUTC = null;
        TAIClock.cTAI = null;
        Host.bindServices();
        activity = Robolectric.buildActivity(TAIClock.class).setup().get();
        // Idle runs the first tick and shows the Changes dialog, which
        // aboutShowsVersionAndChangesShowOncePerVersion finds as the latest dialog.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private AlertDialog openEntry(int fieldId) {
        activity.findViewById(fieldId).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private static void press(AlertDialog dialog, int keypadId, int... codes) throws Exception {
        // getOnKeyboardActionListener is protected in KeyboardView, so reflection reaches the
        // listener the dialog installed and feeds it key codes directly instead of touches.
        Method listener = KeyboardView.class.getDeclaredMethod("getOnKeyboardActionListener");
        listener.setAccessible(true);
        KeyboardView.OnKeyboardActionListener keys =
                (KeyboardView.OnKeyboardActionListener) listener.invoke(dialog.findViewById(keypadId));
        for (int code : codes) keys.onKey(code, new int[]{code});
    }

    private void click(AlertDialog dialog, int which) {
        dialog.getButton(which).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void liveDisplayShowsUtcAndTheMatchingTaiCount() throws Exception {
        SimpleDateFormat utc = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
        utc.setTimeZone(TimeZone.getTimeZone("UTC"));
        // The test parses the displayed date and time rather than reading the clock again, so the
        // TAI fields are checked against the same second even if a tick falls in between.
        long shown = utc.parse(text(R.id.tvUTCD) + text(R.id.tvUTCH)).getTime();
        long count = TAIUtils.Date2TAI(new java.util.Date(shown));
        assertEquals(Long.toString(count), text(R.id.tvTAIdec));
        assertEquals(Long.toHexString(count).toUpperCase(), text(R.id.tvTAIhex));
        // The TAI time field is the shown UTC time plus 37 s.
        assertEquals(utc.format(shown + 37000).substring(11), text(R.id.tvTAIH).trim());
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.button1).getVisibility());
    }

    @Test
    public void hexKeypadEntryFreezesTheDisplayAndButtonResumesIt() throws Exception {
        AlertDialog dialog = openEntry(R.id.tvTAIhex);
        int right = KeyEvent.KEYCODE_DPAD_RIGHT, del = Keyboard.KEYCODE_DELETE;
        // Eight right moves and eight deletes clear up to eight prefilled digits from the end.
        // Then "123" is typed, left puts the cursor between 2 and 3, delete drops the 2, and 'A'
        // is inserted there, giving "1A3".
        press(dialog, R.id.hexadecimal_keyboard_view, right, right, right, right, right, right, right, right,
                del, del, del, del, del, del, del, del, '1', '2', '3', KeyEvent.KEYCODE_DPAD_LEFT, del, 'A');
        assertEquals("1A3", ((EditText) dialog.findViewById(R.id.taihex_edit)).getText().toString());
        click(dialog, DialogInterface.BUTTON_POSITIVE);

        assertEquals("1A3", text(R.id.tvTAIhex));
        // 0x1A3 is 419 s after the TAI origin, shown as 1958-01-01 00:06:59 with no offset added
        // at that date.
        assertEquals("419", text(R.id.tvTAIdec));
        assertEquals("1958-01-01", text(R.id.tvUTCD));
        assertEquals("00:06:59", text(R.id.tvUTCH).trim());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.button1).getVisibility());

        activity.findViewById(R.id.button1).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // A date string after "2026" means a current year, so the button brought back the live
        // clock.
        assertTrue(text(R.id.tvUTCD).compareTo("2026") > 0);
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.button1).getVisibility());
    }

    @Test
    public void decimalEntryStripsLettersAndFreezesOnTheCount() {
        AlertDialog dialog = openEntry(R.id.tvTAIdec);
        EditText field = dialog.findViewById(R.id.taidec_edit);
        field.setText("1000");
        // The field's filter removes the inserted letter, leaving "1000", which is 1000 s, or
        // 00:16:40 after the origin.
        field.getText().insert(2, "x");
        assertEquals("1000", field.getText().toString());
        click(dialog, DialogInterface.BUTTON_POSITIVE);
        assertEquals("1000", text(R.id.tvTAIdec));
        assertEquals("00:16:40", text(R.id.tvUTCH).trim());
    }

    @Test
    public void tooLargeCountIsClampedAndDoNotWarnTurnsTheCheckOff() {
        AlertDialog entry = openEntry(R.id.tvTAIhex);
        ((EditText) entry.findViewById(R.id.taihex_edit)).setText("8000000000000000");
        click(entry, DialogInterface.BUTTON_POSITIVE);
        assertEquals("FFFFFFFF", text(R.id.tvTAIhex));
        AlertDialog warning = (AlertDialog) ShadowDialog.getLatestDialog();
        assertNotSame(entry, warning);
        // The warning's negative button stores false under KEY_DATERANGE_CHECK.
        click(warning, DialogInterface.BUTTON_NEGATIVE);
        assertFalse(TAIClock.settings.getBoolean(TAIClock.KEY_DATERANGE_CHECK, true));

        entry = openEntry(R.id.tvTAIhex);
        ((EditText) entry.findViewById(R.id.taihex_edit)).setText("123456789");
        click(entry, DialogInterface.BUTTON_POSITIVE);
        // With the check off, another too-large count (0x123456789) is clamped without a new
        // dialog: the latest dialog is still the entry.
        assertSame(entry, ShadowDialog.getLatestDialog());
        assertEquals("FFFFFFFF", text(R.id.tvTAIhex));

        // The negative button of an entry dialog leaves button1 hidden, so the live clock shows.
        click(openEntry(R.id.tvTAIdec), DialogInterface.BUTTON_NEGATIVE);
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.button1).getVisibility());
    }

    @Test
    public void emptyEntryResumesTheClockAndOverlongCountsAreClamped() {
        for (int field : new int[]{R.id.taihex_edit, R.id.taidec_edit}) {
            // An empty hex or decimal entry resumes the live clock, as a current-year date shows.
            AlertDialog entry = openEntry(field == R.id.taihex_edit ? R.id.tvTAIhex : R.id.tvTAIdec);
            ((EditText) entry.findViewById(field)).setText("");
            click(entry, DialogInterface.BUTTON_POSITIVE);
            assertEquals(View.INVISIBLE, activity.findViewById(R.id.button1).getVisibility());
            assertTrue(text(R.id.tvUTCD).compareTo("2026") > 0);
        }
        AlertDialog entry = openEntry(R.id.tvTAIdec);
        ((EditText) entry.findViewById(R.id.taidec_edit)).setText("99999999999999999999");
        click(entry, DialogInterface.BUTTON_POSITIVE);
        assertEquals("4294967295", text(R.id.tvTAIdec));
        assertNotSame(entry, ShadowDialog.getLatestDialog());
    }

    @Test
    public void systemKeyboardLayoutsWhenCustomKeyboardIsOff() {
        // With the custom keyboard off, the hex entry dialog still has its edit field but no
        // keypad view.
        TAIClock.settings.edit().putBoolean(MyAlertDialog.KEY_CUSTOM_KEYBOARD, false).commit();
        AlertDialog dialog = openEntry(R.id.tvTAIhex);
        assertTrue(dialog.findViewById(R.id.taihex_edit) != null);
        assertTrue(dialog.findViewById(R.id.hexadecimal_keyboard_view) == null);
    }

    @Test
    public void aboutShowsVersionAndChangesShowOncePerVersion() {
        AlertDialog changes = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(activity.getString(R.string.changes_message),
                ((TextView) changes.findViewById(android.R.id.message)).getText().toString());
        // A second launch must not show Changes again, so the latest dialog stays the one from the
        // first launch.
        Robolectric.buildActivity(TAIClock.class).setup();
        shadowOf(Looper.getMainLooper()).idle();
        assertSame(changes, ShadowDialog.getLatestDialog());

        shadowOf(activity).clickMenuItem(R.id.about);
        shadowOf(Looper.getMainLooper()).idle();
        TextView about = ShadowDialog.getLatestDialog().findViewById(android.R.id.message);
        // The About message ends with the version " 1.0".
        assertTrue(about.getText().toString().endsWith(" 1.0"));
    }

    @Test
    public void leapSecondRules() {
        GregorianCalendar cal = new GregorianCalendar(TimeZone.getTimeZone("UTC"));
        cal.clear();
        // The UTC second 2016-12-31 23:59:59 to 2017-01-01 00:00:00 spans two TAI seconds because
        // of the inserted leap second.
        cal.set(2016, Calendar.DECEMBER, 31, 23, 59, 59);
        long before = TAIUtils.Date2TAI(cal.getTime());
        cal.add(Calendar.SECOND, 1);
        assertEquals(before + 2, TAIUtils.Date2TAI(cal.getTime()));

        cal.set(1971, Calendar.DECEMBER, 31, 23, 59, 59);
        // Before 1972 the count is the plain seconds since TAIzero, and one second later it jumps
        // by 11: the 10 s offset that starts in 1972 plus the elapsed second.
        long seconds = (cal.getTimeInMillis() - TAIUtils.TAIzero) / 1000;
        assertEquals(seconds, TAIUtils.Date2TAI(cal.getTime()));
        cal.add(Calendar.SECOND, 1);
        assertEquals(seconds + 11, TAIUtils.Date2TAI(cal.getTime()));

        cal.set(2030, Calendar.JANUARY, 1, 0, 0, 0);
        // By 2030 the offset is 37 s in both the count and the millisecond conversion.
        assertEquals((cal.getTimeInMillis() - TAIUtils.TAIzero) / 1000 + 37, TAIUtils.Date2TAI(cal.getTime()));
        assertEquals(cal.getTimeInMillis() + 37000, TAIUtils.UTC2TAImsecs(cal.getTimeInMillis()));

        cal.set(2020, Calendar.JUNE, 15, 12, 0, 0);
        long ms = cal.getTimeInMillis() + 123;
        // Converting UTC to TAI and back returns the same millisecond, fraction included.
        assertEquals(ms, TAIUtils.TAI2UTCmsecs(TAIUtils.UTC2TAImsecs(ms)));
    }
}
