/*
 * Shows the settings preferences beneath a Toolbar instead of the platform action bar.
 * setContentView wraps whatever layout the preference framework asks for inside the settings
 * layout, which holds the toolbar. onCreate then styles that toolbar, so it relies on
 * setContentView having run during super.onCreate. The toolbar's navigation icon and the home menu
 * item both close the activity.
 */
package nl.belratro.taiclock;

import android.app.Activity;
import android.os.Bundle;
import android.preference.PreferenceActivity;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.appcompat.widget.Toolbar;

public class ActionBarSettings extends PreferenceActivity implements
		View.OnClickListener {
	/**
	 * Resolves a theme attribute, following references, to its resource id, which becomes the
	 * navigation icon; an attr of 0 returns 0 without touching the theme.
	 */
	private static int getResIdFromAttribute(final Activity activity,
			final int attr) {
		if (attr == 0) {
			return 0;
		}
		final TypedValue typedvalueattr = new TypedValue();
		activity.getTheme().resolveAttribute(attr, typedvalueattr, true);
		return typedvalueattr.resourceId;
	}

	private Toolbar actionbar;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// actionbar is assigned only in setContentView, so these calls need that to have happened
		// inside super.onCreate.
		actionbar.setTitle(R.string.Settings);
		actionbar.setLogo(R.mipmap.taiicon);
		actionbar.setNavigationIcon(getResIdFromAttribute(this,
				R.attr.homeAsUpIndicator));
	}

	@Override
	public void setContentView(int layoutResID) {
		// The throwaway LinearLayout lets the root's layout params resolve without attaching it;
		// the requested layout is then inflated into content_wrapper below the toolbar.
		final ViewGroup contentView = (ViewGroup) LayoutInflater.from(this)
				.inflate(R.layout.settings,
						new LinearLayout(this), false);
		actionbar = contentView.findViewById(R.id.toolbar);
		actionbar.setNavigationOnClickListener(this);
		final ViewGroup contentWrapper = contentView
				.findViewById(R.id.content_wrapper);
		LayoutInflater.from(this).inflate(layoutResID, contentWrapper, true);
		getWindow().setContentView(contentView);
	}

	@Override
	public void onClick(View v) {
		finish();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
}
