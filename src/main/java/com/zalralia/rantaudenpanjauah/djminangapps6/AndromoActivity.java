package com.zalralia.rantaudenpanjauah.djminangapps6;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuInflater;

import java.util.Locale;

/**
 * Base of the app's screens: it sets the screen's content view as soon as it is created and
 * declares the hooks that a screen answers.
 */
public abstract class AndromoActivity extends AppCompatActivity
{
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView();
	}

	/**
	 * Sets the screen's layout.
	 */
	protected abstract void setContentView();

	protected abstract boolean getHandleCustomWindowColor();

	protected abstract boolean isToolbarEnabled();

	protected abstract boolean isDetailActivity();

	public abstract String[] getParentClassNamesArray();

	protected abstract String getActivityTitleForAnalytics();

	protected abstract String getActivityTypeForAnalytics();

	protected abstract boolean isParentReachable();

	protected abstract void onToolbarSwatchReady(int swatchRgb, int swatchTitleColor);

	/**
	 * Called when an ad may be loaded later than the screen's creation.
	 */
	public void onDelayedAdLoad()
	{
	}

	/**
	 * Shows the string as the title in the action bar.
	 */
	protected void setToolbarTitle(int titleResId)
	{
		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null)
			actionBar.setTitle(titleResId);
	}

	/**
	 * Ends a screen's options menu once the screen has inflated its own items; the base adds
	 * none, so the flag changes nothing here.
	 */
	public boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean addBaseItems)
	{
		return super.onCreateOptionsMenu(menu);
	}

	public static class ThemeHelper
	{
		/**
		 * True when the name of the theme that the screen (or else the app) declares contains
		 * the given word, in any case: "AppTheme" contains "theme" but not "material".
		 */
		public boolean isTheme(Context context, String word)
		{
			int themeResId = context.getApplicationInfo().theme;
			if (context instanceof Activity) {
				try {
					themeResId = context.getPackageManager()
							.getActivityInfo(((Activity)context).getComponentName(), 0).getThemeResource();
				} catch (PackageManager.NameNotFoundException e) {
					// Not a declared activity: the app's theme stays
				}
			}
			return themeResId != 0 && context.getResources().getResourceEntryName(themeResId)
					.toLowerCase(Locale.ROOT).contains(word.toLowerCase(Locale.ROOT));
		}
	}
}
