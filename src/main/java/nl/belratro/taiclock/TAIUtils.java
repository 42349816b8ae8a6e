package nl.belratro.taiclock;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.TimeZone;

public final class TAIUtils {

    /**
     * Epoch milliseconds of 1958-01-01 00:00 UTC, set by init(); every second count in this class
     * is relative to it.
     */
    public static long TAIzero;
    public static long UTCmax, TAImax;

    public static Boolean initDone = false;

    /*
     * Data on leap seconds: year, month, and TAI-UTC offset in seconds
     * from the first day of that month.
     * This data must be updated in case any new leap seconds are announced.
     */
    static final int[][] leapdates = {
            {1972, 1, 10}, {1972, 7, 11}, {1973, 1, 12}, {1974, 1, 13},
            {1975, 1, 14}, {1976, 1, 15}, {1977, 1, 16}, {1978, 1, 17},
            {1979, 1, 18}, {1980, 1, 19}, {1981, 7, 20}, {1982, 7, 21},
            {1983, 7, 22}, {1985, 7, 23}, {1988, 1, 24}, {1990, 1, 25},
            {1991, 1, 26}, {1992, 7, 27}, {1993, 7, 28}, {1994, 7, 29},
            {1996, 1, 30}, {1997, 7, 31}, {1999, 1, 32}, {2006, 1, 33},
            {2009, 1, 34}, {2012, 7, 35}, {2015, 7, 36}, {2017, 1, 37}
    };
    // Per leap date: UTC seconds after TAIzero and TAI-UTC offset; filled by init()
    private static int[][] leapdatesutc = new int[leapdates.length][2];

    private TAIUtils() {}

    /*
     * Returns the number of leap seconds (TAI-UTC) in effect at the given
     * UTC time, expressed as unsigned seconds after TAIzero.
     */
    private static int leapsecsutc(int utc) {
        int i;

        // Start from the end of the array
        for (i = leapdatesutc.length-1; i >= 0; i--) {
            // Second counts are compared as unsigned 32-bit values. 2^31 s is about 68 years, so
            // counts after early 2026 turn negative as int and would fail a signed comparison.
            if ((utc & 0xffffffffL) >= (leapdatesutc[i][0] & 0xffffffffL))
                return leapdatesutc[i][1];
        }
        // Times before the first table entry (1972) get no offset.
        return 0;
    }

    /*
     * Returns the number of leap seconds (TAI-UTC) in effect at the given
     * TAI time, expressed as unsigned seconds after TAIzero.
     */
    private static int leapsecstai(int tai) {
        int i;

        // Start from the end of the array
        for (i = leapdatesutc.length-1; i >= 0; i--) {
            // Each entry takes effect in TAI at its UTC threshold plus its own offset. For
            // example, the 2017 entry applies from UTC threshold + 37.
            if ((tai & 0xffffffffL) >= ((leapdatesutc[i][0] + leapdatesutc[i][1]) & 0xffffffffL))
                return leapdatesutc[i][1];
        }
        return 0;
    }

    public static void init() {

        GregorianCalendar g = new GregorianCalendar(TimeZone.getTimeZone("UTC"));
        int i;

        // set(y, m, d, h, min, s) leaves milliseconds untouched, so they are cleared first;
        // otherwise the current time's milliseconds would leak into every threshold.
        g.set(Calendar.MILLISECOND, 0);
        g.set(1958, 0, 1, 0, 0, 0);
        TAIzero = g.getTime().getTime();

        for (i = 0; i < leapdatesutc.length; i++) {
            // Calendar months are 0-based and the table's are 1-based.
            g.set(leapdates[i][0], leapdates[i][1] - 1, 1, 0, 0, 0);
            leapdatesutc[i][0] = (int) ((g.getTime().getTime() - TAIzero) / 1000L);
            leapdatesutc[i][1] = leapdates[i][2];
        }

        // -1 read as unsigned is 0xffffffff, the largest TAI count, so this subtracts the latest
        // offset to get the largest representable UTC time.
        UTCmax = TAIzero + (0xffffffffL - leapsecstai(-1)) * 1000L + 500L;
        TAImax = TAIzero + 0xffffffffL * 1000L  + 500L;

        initDone = true;
    }

    public static long Date2TAI(Date d) {

        long ts;

        if (!initDone) init();

        // Whole seconds after TAIzero, truncated to 32 bits. Times before 1958 go negative and
        // wrap when masked.
        ts = (int) ((d.getTime() - TAIzero) / 1000L);

        // Add leap seconds as defined table leapdatesutc[]
        ts += leapsecsutc((int) ts);

        // The mask returns the count as unsigned, 0 to 0xffffffff.
        return ts & 0xffffffffL;
    }

    public static long UTC2TAImsecs (long UTCmsecs) {

        // Only whole leap seconds are added, so the millisecond part is kept.
        return UTCmsecs +
                (leapsecsutc((int) ((UTCmsecs - TAIzero) / 1000L)) * 1000L);
    }

    public static long TAI2UTCmsecs (long TAImsecs) {

        return TAImsecs -
                (leapsecstai((int) ((TAImsecs - TAIzero) / 1000L)) * 1000L);
    }
}
