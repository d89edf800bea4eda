/*
 * Drives MainActivity through discovery. Peers.reply sends UDP replies from loopback addresses,
 * and the tests watch the status text, buttons, toasts and the activity it starts. until runs the
 * main looper between polls, so work posted from other threads reaches the screen.
 */
package com.obvatia.vr;

import static com.obvatia.vr.Peers.reply;
import static com.obvatia.vr.Peers.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Vibrator;
import android.view.View;
import android.widget.TextView;

import com.obvatia.config.Settings;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.net.InetSocketAddress;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest
{
	private ActivityController<MainActivity> mMain;

	private MainActivity start()
	{
		mMain = Robolectric.buildActivity(MainActivity.class).setup();
		return mMain.get();
	}

	@After
	public void stopScanner()
	{
		mMain.pause();
	}

	private String status()
	{
		return ((TextView)mMain.get().findViewById(R.id.textview_status)).getText().toString();
	}

	private Intent started()
	{
		// peek leaves the intent queued, so each check in until sees the same one.
		return shadowOf(mMain.get()).peekNextStartedActivity();
	}

	@Test
	public void showsNoPcFoundWhenNoPcAnswers() throws Exception
	{
		MainActivity main = start();
		// No reply is sent, so only the scanner itself can change the status; until allows 200
		// polls of 50 ms, about 10 s.
		until(() -> status().equals(main.getString(R.string.no_pc_found)), null);
		assertEquals(View.VISIBLE, main.findViewById(R.id.button_help).getVisibility());
		assertEquals(View.VISIBLE, main.findViewById(R.id.progressbar_connect).getVisibility());
		assertFalse(main.findViewById(R.id.button_connect).isEnabled());
		assertEquals(main.getString(R.string.connect_to_wifi), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void findsPcsAndStartsTheFirstAtOnce() throws Exception
	{
		MainActivity main = start();
		// A repeated reply from one address updates that server.
		until(() -> started() != null, () -> {
			reply("127.0.0.1", "obvatia_response;name=Old;protocol=5;");
			// This reply's name, Desk, replaces Old on the status line, and its tracking=3 reaches
			// the game intent's parameters.
			reply("127.0.0.1", "obvatia_response;name=Desk;protocol=5;tracking=3;");
		});
		assertEquals(main.getString(R.string.wifi, "Desk"), status());
		assertTrue(main.findViewById(R.id.button_connect).isEnabled());
		assertEquals(View.VISIBLE, main.findViewById(R.id.imageview_logo).getVisibility());
		assertEquals(View.GONE, main.findViewById(R.id.button_help).getVisibility());
		assertEquals(1, shadowOf((Vibrator)main.getSystemService(Context.VIBRATOR_SERVICE)).getMilliseconds());
		Intent intent = started();
		assertEquals(GameActivity.class.getName(), intent.getComponent().getClassName());
		assertEquals("127.0.0.1", intent.getStringExtra(GameActivity.EXTRA_SERVER_IP));
		assertEquals("3", ((Map<?, ?>)intent.getSerializableExtra(GameActivity.EXTRA_SERVER_PARAMS)).get("tracking"));

		// Pausing and clearing the queued intents means the second round is judged only on its own
		// replies.
		mMain.pause();
		shadowOf(main).clearNextStartedActivities();
		mMain.resume();
		// Both replies must be in before the screen updates, so the new scanner gets time to bind.
		Thread.sleep(300);
		until(() -> started() != null, () -> {
			reply("127.0.0.1", "obvatia_response;name=Desk;protocol=5;");
			reply("127.0.0.2", "obvatia_response;name=Den;protocol=5;");
		});
		assertEquals(main.getString(R.string.n_servers_found, 2), status());
		assertEquals("127.0.0.1", started().getStringExtra(GameActivity.EXTRA_SERVER_IP));
	}

	@Test
	public void outdatedPcGetsTheUpdateToast() throws Exception
	{
		MainActivity main = start();
		until(() -> started() != null, () -> reply("127.0.0.1", "obvatia_response;name=Old PC;protocol=4;"));
		// protocol=4 is below ServerHelper's threshold of 5: the game still starts, but the update
		// toast is shown.
		assertEquals(main.getString(R.string.please_update_pc), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void helpDialogAndPremiumButton() throws Exception
	{
		Settings.getPreferences(RuntimeEnvironment.getApplication()).edit().putBoolean("draw_success", true).commit();
		MainActivity main = start();
		main.findViewById(R.id.button_help).performClick();
		assertEquals(main.getString(R.string.dialog_help_message),
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());

		View premium = main.findViewById(R.id.button_premium);
		assertEquals(View.VISIBLE, premium.getVisibility());
		premium.performClick();
		Intent store = shadowOf(main).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, store.getAction());
		assertTrue(store.getDataString().contains("id=com.obvatia.premiumvr"));

		Settings.getPreferences(main).edit().putBoolean(Settings.PROMO_CODE_ENABLED, true).commit();
		// After pause and resume, the promo flag set above is reflected on the screen and the
		// premium button is gone.
		mMain.pause().resume();
		assertEquals(View.GONE, premium.getVisibility());
	}

	@Test
	public void refusedPromoCodeLeavesPlayLimited() throws Exception
	{
		StringBuffer checks = new StringBuffer();
		// The local server records each query and answers 403 with no body, which PromoCheckTask
		// counts as invalid.
		HttpServer licence = HttpServer.create(new InetSocketAddress("127.0.0.1", 8765), 0);
		licence.createContext("/", exchange -> {
			checks.append(exchange.getRequestURI().getQuery()).append('\n');
			exchange.sendResponseHeaders(403, -1);
			exchange.close();
		});
		licence.start();
		try
		{
			MainActivity main = start();
			// PromoCheckTask logs once its check is done, so a log line for its tag marks the end
			// of the request that the reply's promocode field leads to.
			until(() -> !ShadowLog.getLogsForTag("PromoCheckTask").isEmpty(),
					() -> reply("127.0.0.1", "obvatia_response;name=Desk;protocol=5;promocode=FREE;"));
			// The query carries the code and the same user id that Settings.getUserId stored.
			assertTrue(checks.toString().startsWith("code=FREE&user_id=" + Settings.getUserId(main) + "\n"));
			assertFalse(Settings.hasUnlimitedPlay(main));
		}
		finally
		{
			licence.stop(0);
		}
	}
}
