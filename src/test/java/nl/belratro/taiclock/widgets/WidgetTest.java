/*
 * Robolectric tests for the home-screen widgets, hosted by ShadowAppWidgetManager the way a
 * launcher hosts them. Providers start WidgetUpdateService or kgWidgetUpdateService, runStarted
 * runs those started intents and then the posted updates, and the assertions read the views the
 * host renders from the sent RemoteViews. killProcess resets the services' static state by
 * reflection before each test and once in the middle of the resize test, standing for a fresh
 * process. The default time zone, which the kg test changes, is saved when the test instance is
 * created and restored after each test.
 */
package nl.belratro.taiclock.widgets;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.appwidget.AppWidgetProviderInfo;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.RemoteViews;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.util.ReflectionHelpers;

import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Date;
import java.util.TimeZone;
import java.util.function.LongFunction;

import nl.belratro.taiclock.Host;
import nl.belratro.taiclock.R;
import nl.belratro.taiclock.TAIClock;
import nl.belratro.taiclock.TAISettings;
import nl.belratro.taiclock.TAIUtils;

/** The home-screen widgets as a launcher hosts them. */
@RunWith(RobolectricTestRunner.class)
public class WidgetTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final ShadowAppWidgetManager host = shadowOf(AppWidgetManager.getInstance(app));
    private final TimeZone zone = TimeZone.getDefault();

    /** A killed process: the services' statics are back at their initial values. */
    @Before
    public void killProcess() {
        // The four slots are one per one-second widget type, in the order the first test creates
        // them, so slot 1 is the hex widget.
        ReflectionHelpers.setStaticField(WidgetUpdateService.class, "widgetTypeRunning",
                new Boolean[]{false, false, false, false});
        WidgetUpdateService.widgetLists = new java.util.ArrayList[4];
        ReflectionHelpers.setStaticField(WidgetUpdateService.class, "widgetStateRead", false);
        for (Class<?> c : new Class<?>[]{WidgetUpdateService.class, kgWidgetUpdateService.class}) {
            ReflectionHelpers.setStaticField(c, "awm", null);
            ReflectionHelpers.setStaticField(c, c == WidgetUpdateService.class ? "serviceRunning" : "running", false);
        }
        for (String f : new String[]{"updateViews", "sdfdate"}) ReflectionHelpers.setStaticField(kgWidgetUpdateService.class, f, null);
        kgWidgetUpdateService.kgWidgetList = null;
        // The services are bound again after the reset, so activities built later find them.
        Host.bindServices();
    }

    @After
    public void restoreZone() {
        TimeZone.setDefault(zone);
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the services the providers started, as the system would, then the posted updates. */
    private <T extends Service> ServiceController<T> runStarted(Class<T> cls) {
        ServiceController<T> c = null;
        // getNextStartedService removes each intent it returns, so started intents for other
        // services are consumed here and dropped.
        for (Intent i; (i = shadowOf(app).getNextStartedService()) != null; ) {
            if (!cls.getName().equals(i.getComponent().getClassName())) continue;
            // The first matching intent builds and creates the service, and later ones are
            // delivered to the same instance, like repeated starts of a running service. If none
            // matches, null is returned.
            c = (c == null ? Robolectric.buildService(cls, i).create() : c.withIntent(i)).startCommand(0, 1);
        }
        idle();
        return c;
    }

    private TextView view(int widget, int viewId) {
        return host.getViewFor(widget).findViewById(viewId);
    }

    private String text(int widget, int viewId) {
        return view(widget, viewId).getText().toString();
    }

    private static String utc(String pattern, long ms) {
        SimpleDateFormat f = new SimpleDateFormat(pattern);
        f.setTimeZone(TimeZone.getTimeZone("UTC"));
        return f.format(new Date(ms));
    }

    /** The value at some time between the clock readings around the update. */
    private static void assertShown(String shown, LongFunction<?> at, long before, long after) {
        // The test tries each whole second from before, with the last capped at after. With before
        // 5400 and after 6900, it tries 5400, 6400 and 6900.
        for (long ms = before; ms < after + 1000; ms += 1000) {
            if (shown.equals(String.valueOf(at.apply(Math.min(ms, after))))) return;
        }
        fail(shown);
    }

    private void assertTapOpensTAIClock(View v) {
        // The widget's click action must start TAIClock.
        v.performClick();
        assertEquals(TAIClock.class.getName(),
                shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void oneSecondWidgetsShowTheCurrentTimeEverySecond() throws Exception {
        Class<?>[] providers = {UTCAppWidgetProvider.class, TAIhexAppWidgetProvider.class,
                TAIdecAppWidgetProvider.class, TAIhmsAppWidgetProvider.class};
        int[] layouts = {R.layout.utcwidget, R.layout.taihwidget, R.layout.taidwidget, R.layout.taihmswidget};
        int[] views = {R.id.utcwidgetid, R.id.taihwidgetid, R.id.taidwidgetid, R.id.taihmswidgetid};
        // The expected values are, in order: UTC time, hex TAI count, decimal TAI count and TAI
        // time, matching providers and layouts index by index.
        LongFunction<?>[] expected = {
                ms -> utc("HH:mm:ss", ms),
                ms -> Long.toHexString(TAIUtils.Date2TAI(new Date(ms))).toUpperCase(),
                ms -> TAIUtils.Date2TAI(new Date(ms)),
                ms -> utc("HH:mm:ss", TAIUtils.Date2TAI(new Date(ms)) * 1000 + TAIUtils.TAIzero)};
        int[] ids = new int[4];
        for (int t = 0; t < 4; t++) {
            ids[t] = host.createWidget(providers[t].asSubclass(AppWidgetProvider.class), layouts[t]);
        }
        String[] last = new String[4];
        for (int second = 0; second < 2; second++) {
            // The first pass runs the started update service. The second sleeps a real second and
            // runs the one-second tick.
            if (second > 0) Thread.sleep(1000);
            long before = System.currentTimeMillis();
            if (second == 0) runStarted(WidgetUpdateService.class);
            else shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            long after = System.currentTimeMillis();
            for (int t = 0; t < 4; t++) {
                assertShown(text(ids[t], views[t]), expected[t], before, after);
                // last[t] is read before the assignment in the second argument stores the new
                // text, so each field must differ from its value in the previous pass (null at
                // first).
                assertNotEquals(last[t], last[t] = text(ids[t], views[t]));
            }
        }
        for (int id : ids) assertTapOpensTAIClock(host.getViewFor(id));
    }

    private int nextId = 100;

    /** A launcher's bound widget of that provider, then the host's broadcast of its size in dp. */
    private int resized(Class<? extends AppWidgetProvider> provider, int minw, int minh) throws Exception {
        int id = nextId++;
        AppWidgetProviderInfo info = new AppWidgetProviderInfo();
        info.provider = new ComponentName(app, provider);
        // The widget is bound to the provider and its size is stored in the manager's options. The
        // OPTIONS_CHANGED broadcast is then delivered straight to a new provider instance, as the
        // host would send it.
        host.addBoundWidget(id, info);
        Bundle size = new Bundle();
        size.putInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH, minw);
        size.putInt(AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT, minh);
        AppWidgetManager.getInstance(app).updateAppWidgetOptions(id, size);
        provider.newInstance().onReceive(app, new Intent(AppWidgetManager.ACTION_APPWIDGET_OPTIONS_CHANGED)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_OPTIONS, size));
        return id;
    }

    /** Hinted glyph widths are whole pixels, so the fit lands near its aim, not on it. */
    private static void assertFills(float aim, float width) {
        // The fitted width must lie above aim and at most aim / 0.85, so aim 85 accepts (85, 100].
        assertTrue(String.valueOf(width), width > aim && width <= aim / 0.85f);
    }

    private float size(int widget, int viewId) {
        return view(widget, viewId).getTextSize();
    }

    /** The sizes outlive a process kill: the system restarts the sticky services with a null intent. */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void resizeFitsTheTextKeptOverARestartAndDeleteDropsIt() throws Exception {
        // A narrow, tall hex widget and a wide, flat one, so that width limits the first and
        // height limits the second.
        int hex = resized(TAIhexAppWidgetProvider.class, 100, 300);
        int flat = resized(TAIhexAppWidgetProvider.class, 400, 40);
        ServiceController<?> second = runStarted(WidgetUpdateService.class);
        int kg = resized(kgUTCAppWidgetProvider.class, 200, 400);
        // Both services are destroyed and their statics reset. Text sizes of 1 then ensure that
        // any correct size later must come from the restarted services.
        runStarted(kgWidgetUpdateService.class).destroy();
        second.destroy();
        killProcess();
        for (int id : new int[]{hex, flat}) view(id, R.id.taihwidgetid).setTextSize(1);
        view(kg, R.id.kgutchours).setTextSize(1);
        // A null intent to onStartCommand is how the system restarts a sticky service, so the
        // sizes must be recovered without a new broadcast.
        Robolectric.buildService(WidgetUpdateService.class).create().get().onStartCommand(null, 0, 1);
        Robolectric.buildService(kgWidgetUpdateService.class).create().get().onStartCommand(null, 0, 1);
        idle();

        // A narrow widget: the sample fills 90 % of the width; a flat one: 71.4 % of the height.
        float dp = app.getResources().getDisplayMetrics().density;
        Paint paint = new Paint();
        paint.setTypeface(Typeface.MONOSPACE);
        paint.setTextSize(size(hex, R.id.taihwidgetid));
        assertFills(85, paint.measureText("ABCDEFGH ") / dp);
        // The flat widget's text is 0.714 of its 40 dp height, in pixels.
        assertEquals(0.714f * 40 * dp, size(flat, R.id.taihwidgetid), 0.01);
        paint.setTypeface(Typeface.SANS_SERIF);
        paint.setTextSize(size(kg, R.id.kgutchours));
        // The kg widget is 200 dp wide, and its sample must fill just over 150 dp. The date is a
        // quarter of the hour size.
        assertFills(150, paint.measureText("23:23 UTC ") / dp);
        assertEquals(0.25f * paint.getTextSize(), size(kg, R.id.kgdate), 0.01);

        // Deleting the narrow hex widget and the kg widget must leave only the flat widget in the
        // hex list and an empty kg list.
        new TAIhexAppWidgetProvider().onReceive(app, new Intent(AppWidgetManager.ACTION_APPWIDGET_DELETED)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, hex));
        new kgUTCAppWidgetProvider().onReceive(app, new Intent(AppWidgetManager.ACTION_APPWIDGET_DELETED)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, kg));
        assertEquals(1, WidgetUpdateService.widgetLists[1].size());
        assertEquals(flat, WidgetUpdateService.widgetLists[1].get(0).widgetId);
        assertTrue(kgWidgetUpdateService.kgWidgetList.isEmpty());
    }

    /** The number of actions in the RemoteViews that the kg service sent last. */
    private static int sentActions() {
        // updateViews holds the last RemoteViews the kg service sent, and its hidden mActions list
        // gives the count.
        RemoteViews sent = ReflectionHelpers.getStaticField(kgWidgetUpdateService.class, "updateViews");
        return ((java.util.List<?>) ReflectionHelpers.getField(sent, "mActions")).size();
    }

    @Test
    public void kgWidgetShowsUtcLocalTimeAndDateAndFollowsTheBackgroundSetting() {
        // New York makes the local time and zone name differ from UTC. The @After hook restores
        // the zone.
        TimeZone.setDefault(TimeZone.getTimeZone("America/New_York"));
        int id = host.createWidget(kgUTCAppWidgetProvider.class, R.layout.kgutcwidgetnobg);
        long before = System.currentTimeMillis();
        kgWidgetUpdateService kg = runStarted(kgWidgetUpdateService.class).get();
        long after = System.currentTimeMillis();
        SimpleDateFormat date = new SimpleDateFormat(app.getString(R.string.kgdateformat));
        TimeZone tz = TimeZone.getDefault();
        // The local part is the system's time format followed by the zone's short name, daylight
        // or standard as the moment requires.
        LongFunction<String> local = ms -> android.text.format.DateFormat.getTimeFormat(app).format(new Date(ms))
                + " " + tz.getDisplayName(tz.inDaylightTime(new Date(ms)), TimeZone.SHORT);
        LongFunction<String> shown = ms -> utc("HH", ms) + "|" + utc(":mm", ms) + " UTC|" + local.apply(ms)
                + "|" + date.format(new Date(ms));
        // The five fields are joined with '|' so that one comparison per candidate second checks
        // them all at once.
        String s = text(id, R.id.kgutchours) + "|" + text(id, R.id.kgutcminutes) + "|"
                + text(id, R.id.kgdefhours) + text(id, R.id.kgdefminutes) + "|" + text(id, R.id.kgdate);
        assertShown(s, shown, before, after);
        assertTrue(text(id, R.id.kgdefhours).matches("\\d+"));
        int actions = sentActions();
        // Three simulated minutes of updates must leave the action count of the last sent
        // RemoteViews unchanged.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(3));
        assertEquals(actions, sentActions());
        assertNull(host.getViewFor(id).findViewById(R.id.kgutcwidgetbg));

        // The binder is registered from the running kg instance, so the settings activity binds to
        // the service whose widgets are shown rather than to the one Host created.
        Intent bind = new Intent(app, kgWidgetUpdateService.class);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind, bind.getComponent(), kg.onBind(bind));
        Robolectric.buildActivity(TAISettings.class).setup();
        idle();
        // After false is committed for kgwidgetbg with the settings open, the widget's layout
        // gains the background view, and tapping it opens TAIClock.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("kgwidgetbg", false).commit();
        idle();
        View bg = host.getViewFor(id).findViewById(R.id.kgutcwidgetbg);
        assertNotNull(bg);
        assertTapOpensTAIClock(bg);
    }
}
