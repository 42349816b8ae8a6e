/*
 * Keeps the home-screen clock widgets and kgWidgetUpdateService in step with the widget lifecycle.
 * Enabling, updating and option changes start the service, deletions pass the removed ids to it,
 * and onDisabled stops it. On a resize, a text size is computed from the widget's new minimum size
 * in pixels and stored per widget id before the service is started. The other callbacks mostly log
 * what they receive.
 */
package nl.belratro.taiclock.widgets;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;

public class kgUTCAppWidgetProvider extends AppWidgetProvider {

    private static final String LOG_TAG = "kgUTCWdgtPrv";

    @Override
    public void onEnabled(Context context) {
        Log.d(LOG_TAG, "onEnabled: Starting kgWidgetUpdateService");
        kgWidgetUpdateService.start(context);
    }

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        int i;
        String ids;

        Log.d(LOG_TAG, "onUpdate: " + appWidgetIds.length + " ids");

        ids = "";

        for (i = 0; i < appWidgetIds.length; i++) {
            // Builds a list of ids joined by commas; an empty array leaves the string empty, so
            // the log shows "none".
            ids = ids + appWidgetIds[i] + ", ";
        }

        Log.d(LOG_TAG, " ids: " + ((ids.length() > 0)?ids:"none"));

        Log.d(LOG_TAG, "onUpdate: Starting kgWidgetUpdateService");
        kgWidgetUpdateService.start(context);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        Log.d(LOG_TAG, "onReceive, action: " + intent.getAction());
        // The base class dispatches the broadcast to onUpdate, onDeleted and the other callbacks,
        // so this override only adds logging.
        super.onReceive(context, intent);
    }

    @Override
    public void onAppWidgetOptionsChanged(Context context, AppWidgetManager appWidgetManager, int appWidgetId, Bundle newOptions) {
        Paint paint;
        float textSize;

        int minw = newOptions.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH);
        int minh = newOptions.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT);
        int maxw = newOptions.getInt(AppWidgetManager.OPTION_APPWIDGET_MAX_WIDTH);
        int maxh = newOptions.getInt(AppWidgetManager.OPTION_APPWIDGET_MAX_HEIGHT);


        Log.d(LOG_TAG, "optionschanged: widgetid = " + appWidgetId);
        Log.d(LOG_TAG, "  minw = " + minw + ", minh = " + minh + ", maxw = " + maxw + ", maxh = " + maxh);

        float scale = context.getResources().getDisplayMetrics().density;

        Log.d(LOG_TAG, "  scale = " + scale);
        // The widget category field and the host category option exist only from API 17 on.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            Log.d(LOG_TAG, "  widgetcategory = " + appWidgetManager.getAppWidgetInfo(appWidgetId).widgetCategory);
            Log.d(LOG_TAG, "  category = " + appWidgetManager.getAppWidgetOptions(appWidgetId).getInt(AppWidgetManager.OPTION_APPWIDGET_HOST_CATEGORY, -1));
        }

        // Try to make text size so it fits the widget, layout may change
        paint = new Paint();
        paint.setTypeface(Typeface.SANS_SERIF);
        // Sizes are given in dp, and multiplying by density gives pixels; the first guess is 30%
        // of the minimum height, e.g. 110 dp at density 2 gives 220 px and a size of 66.
        textSize = minh * scale * 0.3f;
        paint.setTextSize(textSize);

        float width;
        String to_measure = "23:23 UTC ";
        width = paint.measureText(to_measure);


        Log.d(LOG_TAG, "initial size = " + textSize + ", measured width = " + width);

        // If the sample time string is too wide, scale the size down so its width lands near 80%
        // of the minimum width.
        if (width > minw * scale) {
            textSize = textSize * 0.8f * minw * scale / width;
            Log.d(LOG_TAG, "adjusted size 1 = " + textSize);
        }

        paint.setTextSize(textSize);
        width = paint.measureText(to_measure);

        // If the text is narrower than the widget, scale it up to the same 80% target; e.g. 300 px
        // measured against 500 px gives a factor of 0.8*500/300 ≈ 1.33.
        if (width < minw * scale) {
            textSize = textSize * 0.8f * minw * scale / width;

            Log.d(LOG_TAG, "adjusted size 2 = " + textSize);
        }

        // Upscaling is capped at the first height-based guess, so the text never exceeds 30% of
        // the minimum height.
        if (textSize > minh * scale * 0.3f) {
            textSize = minh * scale * 0.3f;
            Log.d(LOG_TAG, "adjusted size 3 = " + textSize);
        }

        kgWidgetUpdateService.setTextSize(appWidgetId, textSize);

        kgWidgetUpdateService.start(context);
    }

    @Override
    public void onDeleted(Context context, int[] appWidgetIds) {
        int i;
        String ids;

        Log.d(LOG_TAG, "onDeleted: " + appWidgetIds.length + " ids");

        ids = "";

        for (i = 0; i < appWidgetIds.length; i++) {
            ids = ids + appWidgetIds[i] + ", ";
        }

        Log.d(LOG_TAG, " ids: " + ((ids.length() > 0)?ids:"none"));

        // The service drops its state for these ids before the base class handles the deletion.
        kgWidgetUpdateService.delete(appWidgetIds);

        super.onDeleted(context, appWidgetIds);
    }

    @Override
    public void onDisabled(Context context) {
        super.onDisabled(context);
        Log.d(LOG_TAG, "onDisabled: Stopping kgWidgetUpdateService");
        // Runs once the last widget of this provider is removed, so no widget needs the service
        // any longer.
        kgWidgetUpdateService.stop(context);
    }

}
