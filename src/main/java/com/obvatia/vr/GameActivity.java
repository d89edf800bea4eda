/*
 * Shows a full-screen stream from a server in VR mode. Once the TextureView's surface exists, the
 * server address and parameters from the launching intent feed a FrameReader that draws frames
 * onto it, while native code streams head sensors to the same address. Without unlimited play, a
 * timer ends the session after ten minutes. A disconnect and the timer both post this activity as
 * a Runnable to the UI thread, which shows a message, closes the connection and finishes. onPause
 * closes the connection and logs play time and, when a reader exists, frame rate.
 */
package com.obvatia.vr;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.SurfaceTexture;
import android.os.Bundle;
import android.util.Log;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Toast;

import com.google.vr.ndk.base.AndroidCompat;
import com.google.vr.ndk.base.GvrLayout;
import com.obvatia.config.Settings;
import com.mivonor.communication.BitmapDrawer;
import com.mivonor.communication.DisconnectListener;
import com.mivonor.communication.FrameReader;
import com.mivonor.communication.Server;
import com.mivonor.communication.SurfaceCanvasProvider;

import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;

public class GameActivity extends Activity implements DisconnectListener, Runnable
{
	/**
	 * Intent keys filled by MainActivity.startGame; the params extra must hold a serializable
	 * HashMap of strings, because startStreaming casts it to one.
	 */
	public static final String EXTRA_SERVER_IP = "server_ip";
	public static final String EXTRA_SERVER_PARAMS = "server_params";

	private static final String TAG = "GameActivity";
	private static final int NON_PREMIUM_DELAY = 10 * 60 * 1000; // 10 minutes

	/**
	 * Never set as the content view; it only supplies the native context passed to the sensor
	 * thread.
	 */
	private GvrLayout mGvrLayout;
	private TextureView mTextureView;
	/**
	 * Null when play is unlimited, since the timer is then never created.
	 */
	private Timer mTimer;
	/**
	 * Zero until startStreaming runs; onPause treats zero as no play time.
	 */
	private long mStartTime;
	private FrameReader mFrameReader;
	/**
	 * Written on the Timer's thread and read on the UI thread in run, hence volatile; when set it
	 * picks the limit message over the disconnect one.
	 */
	private volatile boolean mTimerExpired;
	/**
	 * Keeps a second stream from starting if the surface becomes available again.
	 */
	private boolean mStreamingStarted;

	private static native void nativeStartSensors(long nativeGvrContext, String ip, boolean sendQuaternion);

	private static native void nativeStopSensors();

	/**
	 * Loads the native libraries when the class is initialised, before any native method can be
	 * called.
	 */
	static
	{
		System.loadLibrary("gvr");
		System.loadLibrary("mivonor");
	}

	@Override
	public void onDisconnect()
	{
		// runOnUiThread makes run execute on the UI thread whichever thread reports the
		// disconnect.
		runOnUiThread(this);
	}

	@Override
	public void run()
	{
		// Shared by the disconnect and timer paths; the timer sets mTimerExpired before posting,
		// so its message wins.
		Toast.makeText(this, mTimerExpired ? R.string.nonpremium_version_limit : R.string.disconnected,
				Toast.LENGTH_LONG).show();
		// finish leads to onPause, which calls closeConnection again, so a close sequence runs it
		// twice.
		closeConnection();
		finish();
	}

	@Override
	public void onBackPressed()
	{
		// Stops sensors, reader and timer before the default back handling finishes the activity.
		closeConnection();
		super.onBackPressed();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		mGvrLayout = new GvrLayout(this);

		mTextureView = new TextureView(this);
		mTextureView.setSurfaceTextureListener(new TextureView.SurfaceTextureListener()
		{
			@Override public void onSurfaceTextureAvailable(SurfaceTexture surfaceTexture, int width, int height)
			{
				Surface surface = new Surface(surfaceTexture);
				if (!mStreamingStarted)
				{
					mStreamingStarted = true;
					startStreaming(surface);
				}
			}

			@Override public void onSurfaceTextureSizeChanged(SurfaceTexture surfaceTexture, int width, int height)
			{
			}

			@Override public boolean onSurfaceTextureDestroyed(SurfaceTexture surfaceTexture)
			{
				// Returning false tells the TextureView not to release the SurfaceTexture itself.
				return false;
			}

			@Override public void onSurfaceTextureUpdated(SurfaceTexture surfaceTexture)
			{
			}
		});
		mTextureView.setKeepScreenOn(true);

		getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
		setContentView(mTextureView);
		// Enable VR Mode.
		AndroidCompat.setSustainedPerformanceMode(this, true);
		AndroidCompat.setVrModeEnabled(this, true);

		// Enable the screen always on
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
	}

	@Override
	protected void onPause()
	{
		super.onPause();

		// Leaving the activity ends the stream, and nothing restarts it because mStreamingStarted
		// stays true.
		closeConnection();

		long endTime = System.currentTimeMillis();
		// Milliseconds are truncated to whole seconds, so 95999 ms logs 95. With no streaming
		// started there is no start time, and 0 is logged.
		int playTime = mStartTime == 0 ? 0 : (int)((endTime - mStartTime) / 1000);
		Log.i(TAG, "play time=" + playTime);

		Tracker tracker = Tracker.getTracker(this);
		tracker.logEvent("playtime", playTime);

		// Null when streaming never started, so no frame stats exist.
		if (mFrameReader == null)
		{
			return;
		}

		float fps = mFrameReader.getFPS();
		// Rounded for the tracker: 29.6 fps logs 30.
		int fpsInt = Math.round(fps);
		Log.i(TAG, "fps=" + fps);
		tracker.logEvent("fps", fpsInt);

		boolean success = mFrameReader.isDrawBitmapSuccess();
		if (success)
		{
			// Only ever set to true here; MainActivity reads this key to decide whether the
			// premium button may show.
			Settings.getPreferences(this).edit().putBoolean("draw_success", true).apply();
		}
    }

	private void startStreaming(Surface surface)
	{
		// Clears any earlier timer disconnect, so MainActivity.onResume finishes afterwards only
		// if this session's own timer fires.
		Settings.setTimerDisconnect(false);

		Intent intent = getIntent();
		String ip = intent.getStringExtra(EXTRA_SERVER_IP);
		// Unchecked cast; the extra must be the map put by MainActivity.startGame.
		HashMap<String, String> map = (HashMap<String, String>)intent.getSerializableExtra(EXTRA_SERVER_PARAMS);

		Server server = new Server(ip, map);
		connectTo(server, surface);

		// The timer fires once after NON_PREMIUM_DELAY; it only flags the expiry and posts run, so
		// the closing happens on the UI thread.
		if (!Settings.hasUnlimitedPlay(this))
		{
			mTimer = new Timer();

			mTimer.schedule(new TimerTask()
			{
				@Override public void run()
				{
					mTimerExpired = true;
					Settings.setTimerDisconnect(true);
					runOnUiThread(GameActivity.this);
				}
			}, NON_PREMIUM_DELAY);
		}

		// Set after connecting, so play time counts from the stream start, not from activity
		// creation.
		mStartTime = System.currentTimeMillis();
    }

	private void closeConnection()
	{
		// Called unconditionally, including when head tracking was off and no sensors were
		// started.
		nativeStopSensors();

		if (mFrameReader != null)
		{
			mFrameReader.quit();
		}

		if (mTimer != null)
		{
			mTimer.cancel();
		}
	}

	private void connectTo(Server server, Surface surface)
	{
		final String ipAddress = server.getAddress();
		Log.i(TAG, "connecting to " + ipAddress);

		SharedPreferences prefs = Settings.getPreferences(this);
		// Head tracking defaults to on when the preference was never written.
		boolean trackHead = prefs.getBoolean("track_head", true);

		if (trackHead)
		{
			final boolean sendQuaternion = server.hasTrackingQuaternion();

			// The sensor start runs on its own thread so the UI thread does not wait on the native
			// call.
			new Thread()
			{
				public void run()
				{
					nativeStartSensors(mGvrLayout.getGvrApi().getNativeGvrContext(), ipAddress, sendQuaternion);
				}
			}.start();
		}

		BitmapDrawer drawer = new BitmapDrawer(this, new SurfaceCanvasProvider(surface));
		// Kept in a field so closeConnection can quit it and onPause can read its frame stats.
		mFrameReader = new FrameReader(drawer, this, server, surface);
		mFrameReader.start();
	}
}
