package com.obvatia.vr;

import android.content.Context;
import android.util.Log;

/**
 * Session figures. No analytics service can be had, so each event is reported to the log.
 */
public class Tracker
{
	private static final String TAG = "Tracker";

	private static Tracker sTracker;

	public static synchronized Tracker getTracker(Context context)
	{
		if (sTracker == null)
		{
			sTracker = new Tracker();
		}
		return sTracker;
	}

	public void logEvent(String name, int value)
	{
		Log.i(TAG, name + "=" + value);
	}
}
