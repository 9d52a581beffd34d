package com.zalralia.rantaudenpanjauah.djminangapps6;

import android.content.Context;

/**
 * The app's identity as the manifest declares it.
 */
public final class AppInfo
{
	private AppInfo()
	{
	}

	/**
	 * The id of the string resource that labels the app, or 0 when the label is plain text.
	 */
	public static int getAppId(Context context)
	{
		return context.getApplicationInfo().labelRes;
	}

	public static String getAppName(Context context, int appId)
	{
		if (appId > 0)
			return context.getString(appId);
		return context.getPackageManager().getApplicationLabel(context.getApplicationInfo()).toString();
	}
}
