// Stand-in for the ad service, which is not part of this build: it shows no ad.
package com.zalralia.rantaudenpanjauah.djminangapps6;

import android.app.Activity;
import android.widget.LinearLayout;

public final class AdLoader
{
	private AdLoader()
	{
	}

	/**
	 * Would load an ad into the layout; leaves the layout empty.
	 */
	public static void loadAd(Activity activity, LinearLayout adLayout)
	{
	}

	/**
	 * Would drop the loaded ad state; there is none.
	 */
	public static void reset()
	{
	}
}
