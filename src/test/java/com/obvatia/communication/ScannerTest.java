/*
 * Checks two parts of discovery: the play flag that Scanner's query carries, which follows the
 * promo preference on each call, and the protocol threshold of 5 below which a server reply counts
 * as outdated.
 */
package com.obvatia.communication;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.mivonor.communication.Server;
import com.obvatia.config.Settings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.HashMap;

@RunWith(RobolectricTestRunner.class)
public class ScannerTest
{
	@Test
	public void queryAsksForUnlimitedPlayOnlyWithAPromoCode()
	{
		Context context = RuntimeEnvironment.getApplication();
		// Only getPlayString is called, so the null first argument is never used here.
		Scanner scanner = new Scanner(null, context);
		assertEquals("no", scanner.getPlayString());
		Settings.getPreferences(context).edit().putBoolean(Settings.PROMO_CODE_ENABLED, true).commit();
		assertEquals("yes", scanner.getPlayString());
	}

	@Test
	public void serverBelowTheQueryProtocolIsOutdated()
	{
		HashMap<String, String> map = new HashMap<>();
		// An empty map has no protocol value, so it falls back to 0.
		assertFalse(ServerHelper.isLatestServerVersion(new Server("10.0.0.2", map)));
		map.put("protocol", "4");
		assertFalse(ServerHelper.isLatestServerVersion(new Server("10.0.0.2", map)));
		map.put("protocol", "5");
		assertTrue(ServerHelper.isLatestServerVersion(new Server("10.0.0.2", map)));
	}
}
