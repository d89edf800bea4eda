package com.obvatia.vr;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.SurfaceTexture;
import android.os.Looper;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.obvatia.config.Settings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

/**
 * The launcher that start.sh runs: not a test. Robolectric stands in for the phone's Android, and
 * this class does the system's part and no more. It starts MainActivity as Android would, starts
 * GameActivity with the intent that the app asks for (pausing MainActivity, and resuming it when
 * GameActivity finishes), and hands GameActivity's TextureView a surface. After app.seconds it
 * presses back. It prints the app's log, the toasts and what MainActivity's screen shows.
 */
@RunWith(RobolectricTestRunner.class)
public class AppLauncher
{
	@Test
	public void run() throws InterruptedException
	{
		ShadowLog.stream = System.out;
		long end = System.currentTimeMillis() + 1000L * Integer.getInteger("app.seconds", 30);
		ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
		ActivityController<GameActivity> game = null;
		String shown = "";
		int toasts = 0;
		while (System.currentTimeMillis() < end && !main.get().isFinishing())
		{
			Thread.sleep(100);
			shadowOf(Looper.getMainLooper()).idle();
			String screen = screen(main.get());
			if (!screen.equals(shown))
			{
				System.out.println(shown = screen);
			}
			if (ShadowToast.shownToastCount() != toasts)
			{
				toasts = ShadowToast.shownToastCount();
				System.out.println("toast: " + ShadowToast.getTextOfLatestToast());
			}
			Intent intent = shadowOf(main.get()).getNextStartedActivity();
			if (intent != null && game == null && GameActivity.class.getName().equals(intent.getComponent().getClassName()))
			{
				System.out.println("starting " + intent.getComponent().getShortClassName());
				main.pause();
				game = startGame(intent);
			}
			else if (game != null && game.get().isFinishing())
			{
				game.pause().stop().destroy();
				game = null;
				main.resume();
			}
		}
		if (main.get().isFinishing())
		{
			System.out.println("MainActivity finished");
		}
		else if (game != null)
		{
			System.out.println("pressing back");
			game.get().onBackPressed();
			game.pause().stop().destroy();
			System.out.println("draw_success=" + Settings.getPreferences(main.get()).getBoolean("draw_success", false));
		}
		main.pause().stop().destroy();
	}

	/**
	 * Creates and resumes GameActivity, then hands its TextureView a surface as the system would.
	 */
	static ActivityController<GameActivity> startGame(Intent intent)
	{
		ActivityController<GameActivity> game = Robolectric.buildActivity(GameActivity.class, intent).setup();
		TextureView view = (TextureView)((ViewGroup)game.get().findViewById(android.R.id.content)).getChildAt(0);
		view.getSurfaceTextureListener().onSurfaceTextureAvailable(new SurfaceTexture(0), 1280, 720);
		return game;
	}

	private static String screen(MainActivity main)
	{
		return "screen: status=\"" + ((TextView)main.findViewById(R.id.textview_status)).getText() + "\""
				+ button(main, R.id.button_connect, " connect=") + button(main, R.id.button_help, " help=")
				+ button(main, R.id.button_premium, " premium=");
	}

	private static String button(MainActivity main, int id, String name)
	{
		View view = main.findViewById(id);
		return name + (view.getVisibility() != View.VISIBLE ? "hidden" : view.isEnabled() ? "enabled" : "disabled");
	}
}
