/*
 * Passes each Android widget lifecycle event for one widget kind to WidgetUpdateService under the
 * code 3. Start is called on enable, update and size change. Deleted ids go to delete, and stop is
 * called on disable. When a widget is resized, a text size is fitted to the monospace sample
 * "88:88:88 " within the widget's minimum width and height, stored per widget id with setTextSize,
 * and followed by start.
 */
package nl.belratro.taiclock.widgets;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.os.Bundle;
import android.util.Log;

public class TAIhmsAppWidgetProvider extends AppWidgetProvider {
    private static final String LOG_TAG = "TAIhmsWdgtPrv";
	/**
	 * The first argument of each WidgetUpdateService call in this class.
	 */
	private static final int TAIhmsw = 3;

	@Override
	public void onDisabled(Context context) {
		super.onDisabled(context);
        Log.d(LOG_TAG, "Stopping TAIhmsWidget");
		WidgetUpdateService.stop(context, TAIhmsw);
	}

	@Override
	public void onEnabled(Context context) {
        Log.d(LOG_TAG, "Starting WidgetUpdateService");
		WidgetUpdateService.start(context, TAIhmsw);
	}

	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
		Log.d(LOG_TAG, "onUpdate: "+appWidgetIds.length+" ids");
		// Builds a comma-separated id list for the log; an empty array logs "none".
		String s = new String();
		for ( int i = 0; i < appWidgetIds.length; i++ ) {
			s += appWidgetIds[i] + ", ";
		}
        Log.d(LOG_TAG, " ids: " + (s.length() > 0 ? s : "none"));
		WidgetUpdateService.start(context, TAIhmsw);
	}

    public void
    onAppWidgetOptionsChanged(Context context, AppWidgetManager appWidgetManager, int appWidgetId, Bundle newOptions) {
        float newtextsize;

        // A size key missing from the bundle reads as 0.
        int minw = newOptions.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH);
        int minh = newOptions.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT);
        int maxw = newOptions.getInt(AppWidgetManager.OPTION_APPWIDGET_MAX_WIDTH);
        int maxh = newOptions.getInt(AppWidgetManager.OPTION_APPWIDGET_MAX_HEIGHT);
        Log.d(LOG_TAG, "optionschanged: widgetid = " + appWidgetId);
        Log.d(LOG_TAG, "  minw = "+minw+", minh = "+minh+", maxw = "+maxw+", maxh = "+maxh);

        // For example, density 3 with minh 30 gives a starting size of 0.714 × 30 × 3 = 64.26 px.
        float scale = context.getResources().getDisplayMetrics().density;
        Log.d(LOG_TAG, "  scale = "+scale);
        Paint mPaint = new Paint();
        mPaint.setTypeface(Typeface.MONOSPACE);

        // Fit the sample text into the minimum widget width, capped by the height-based size
        newtextsize = 0.714f * minh * scale;
        mPaint.setTextSize(newtextsize);
        float timestringwidth = mPaint.measureText("88:88:88 ");
        Log.d(LOG_TAG, "initial size = "+newtextsize+", measured width = "+timestringwidth);
        // This branch is taken only when the sample is wider than minw × scale; it then shrinks
        // the text to fill 90% of that width.
        if (timestringwidth > minw * scale) {
            newtextsize = newtextsize * 0.9f * minw * scale / timestringwidth;
            Log.d(LOG_TAG, "adjusted size 1 = "+newtextsize);
        }
        mPaint.setTextSize(newtextsize);
        timestringwidth = mPaint.measureText("88:88:88 ");
        // Enlarges text that comes out narrower. For example, with minw 80 (240 px) and a 200 px
        // sample, the first check is skipped and this gives 64.26 × 0.9 × 240 / 200 ≈ 69.4.
        if (timestringwidth < minw * scale) {
            newtextsize = newtextsize * 0.9f * minw * scale / timestringwidth;
            Log.d(LOG_TAG, "adjusted size 2 = "+newtextsize);
        }

        // In the example, 69.4 is above 64.26, so the size is capped back to the height-based
        // value.
        if (newtextsize > 0.714f * minh * scale) {
            newtextsize = 0.714f * minh * scale;
            Log.d(LOG_TAG, "adjusted size 3 = "+newtextsize);
        }
        WidgetUpdateService.setTextSize(TAIhmsw, appWidgetId, newtextsize);
        WidgetUpdateService.start(context, TAIhmsw);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        Log.d(LOG_TAG, "onReceive, action: "+intent.getAction());
        // The superclass turns the broadcast into the callbacks of this class.
        super.onReceive(context, intent);
    };

	@Override
	public void onDeleted(Context context, int[] appWidgetIds) {
		Log.d(LOG_TAG, "onDeleted: "+appWidgetIds.length+" ids");
		String s = new String();
		for ( int i = 0; i < appWidgetIds.length; i++ ) {
			s += appWidgetIds[i] + ", ";
		}
        Log.d(LOG_TAG, " ids: " + (s.length() > 0 ? s : "none"));
		WidgetUpdateService.delete(TAIhmsw, appWidgetIds);
		super.onDeleted(context, appWidgetIds);
	}
	
}
