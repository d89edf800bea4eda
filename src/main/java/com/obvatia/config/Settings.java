/*
 * Adds an unlimited-play check and a process-wide flag telling whether the last game session ended
 * from its play timer.
 */
package com.obvatia.config;

import android.content.Context;

public class Settings extends com.mivonor.config.Settings
{
	public static final String EARLY_INSTALL = "early_install";
	public static final String PROMO_CODE_ENABLED = "promo_code_enabled";

	private static boolean timerDisconnect;

	public static boolean hasUnlimitedPlay(Context context)
	{
		// Only the presence of the early-install key counts; its stored value is never read.
		return Version.isPremium(context) || getPreferences(context).contains(EARLY_INSTALL);
	}

	public static void setTimerDisconnect(boolean fromTimer)
	{
		timerDisconnect = fromTimer;
	}

	public static boolean isDisconnectFromTimer()
	{
		return timerDisconnect;
	}
}
