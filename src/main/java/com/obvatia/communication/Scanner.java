/*
 * Supplies the scanner's play string: "yes" when Settings.hasUnlimitedPlay holds for the scanner's
 * context, otherwise "no".
 */
package com.obvatia.communication;

import android.content.Context;

import com.obvatia.config.Settings;
import com.mivonor.communication.ServerFoundListener;

public class Scanner extends com.mivonor.communication.Scanner
{
	public Scanner(ServerFoundListener listener, Context context)
	{
		super(listener, context);
	}

	protected String getPlayString()
	{
		return Settings.hasUnlimitedPlay(getContext()) ? "yes" : "no";
	}
}
