/*
 * Tells the app's builds apart by package name. Premium holds for the premium package, or once an
 * accepted promo code has set the flag in preferences.
 */
package com.obvatia.config;

import android.content.Context;

public class Version extends com.mivonor.config.Version
{
	private static final String GEAR_VR_PACKAGE = "com.obvatia.gearvr";
	/**
	 * The premium app that MainActivity.onPremiumClick links to.
	 */
	private static final String PREMIUM_PACKAGE = "com.obvatia.premiumvr";

	public static boolean isGearVR(Context context)
	{
		return GEAR_VR_PACKAGE.equals(context.getPackageName());
	}

	public static boolean isPremium(Context context)
	{
		return PREMIUM_PACKAGE.equals(context.getPackageName())
				|| Settings.getPreferences(context).getBoolean(Settings.PROMO_CODE_ENABLED, false);
	}
}
