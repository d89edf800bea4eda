/*
 * Drives GameActivity over loopback, with Peers playing the PC. A FrameSource records the
 * parameter line the app sends and then streams framed JPEGs, and a UDP socket receives head
 * tracking. Each session starts through AppLauncher.startGame, which gives the view a surface, and
 * runs until the activity finishes by itself. The draw_success preference is cleared before each
 * stream and tells whether any frame reached the screen.
 */
package com.obvatia.vr;

import static com.obvatia.vr.Peers.frame;
import static com.obvatia.vr.Peers.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.content.SharedPreferences;

import com.obvatia.config.Settings;
import com.obvatia.vr.Peers.FrameSource;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowBitmapFactory;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.SocketTimeoutException;
import java.nio.ByteBuffer;
import java.util.HashMap;

@RunWith(RobolectricTestRunner.class)
public class GameActivityTest
{
	private final SharedPreferences mPrefs = Settings.getPreferences(RuntimeEnvironment.getApplication());
	private String mParams;

	/**
	 * keyValues alternates key and value and is read two at a time; the map is passed as the
	 * server parameters that a discovery reply carries.
	 */
	private static ActivityController<GameActivity> game(String... keyValues)
	{
		HashMap<String, String> params = new HashMap<>();
		for (int i = 0; i < keyValues.length; i += 2)
		{
			params.put(keyValues[i], keyValues[i + 1]);
		}
		return AppLauncher.startGame(new Intent(RuntimeEnvironment.getApplication(), GameActivity.class)
				.putExtra(GameActivity.EXTRA_SERVER_IP, "127.0.0.1")
				.putExtra(GameActivity.EXTRA_SERVER_PARAMS, params));
	}

	/**
	 * Streams to the end, which must show the disconnected message, and tells whether a frame was drawn.
	 */
	private boolean draws(byte[][] stream, String... keyValues) throws Exception
	{
		mPrefs.edit().remove("draw_success").commit();
		// try-with-resources closes the listening socket, so the next FrameSource can bind the
		// same port.
		try (FrameSource pc = new FrameSource(stream))
		{
			ActivityController<GameActivity> game = game(keyValues);
			// Waiting on isFinishing means the app ended the session itself after the stream
			// closed.
			until(() -> game.get().isFinishing(), null);
			assertEquals(game.get().getString(R.string.disconnected), ShadowToast.getTextOfLatestToast());
			game.pause();
			mParams = pc.mParams;
		}
		return mPrefs.getBoolean("draw_success", false);
	}

	private static byte[][] frames(int headerSize, int count) throws Exception
	{
		byte[][] stream = new byte[count][];
		for (int i = 0; i < count; i++)
		{
			stream[i] = frame(headerSize, -1);
		}
		return stream;
	}

	@Test
	public void streamsFramesAndReportsTheSession() throws Exception
	{
		assertTrue(draws(frames(8, 3), "tracking", "5", "improved-upscale-versions", "2"));
		// The test expects tracking 5 to give queryver=4 and two upscale versions to give
		// improved-upscale-version=1; split screen is on by default and appears as half-width=yes.
		assertTrue(mParams, mParams.matches("mouseandroid \\d+,\\d+;queryver=4;half-width=yes;xdpi=\\d+;ydpi=\\d+;"
				+ "improved-upscale-version=1;frame-format=jpeg;"));
		assertTrue(ShadowLog.getLogsForTag("GameActivity").stream().anyMatch(log -> log.msg.startsWith("play time=")));
		assertTrue(ShadowLog.getLogsForTag("GameActivity").stream().anyMatch(log -> log.msg.startsWith("fps=")));
		assertTrue(ShadowLog.getLogsForTag("Tracker").stream().anyMatch(log -> log.msg.startsWith("playtime=")));
		assertTrue(ShadowLog.getLogsForTag("Tracker").stream().anyMatch(log -> log.msg.startsWith("fps=")));

		// Empty frames, which a device cannot decode, between decoded ones: skipped to the stream's end.
		ShadowBitmapFactory.setAllowInvalidImageData(false);
		byte[][] stream = frames(8, 12);
		// Frames 2, 3, 6, 7, 10 and 11 become 8-byte headers that declare a size of 0. The
		// decodable frames 0, 1, 4, 5, 8 and 9 surround them, and the stream ends on two empty
		// frames.
		for (int i = 2; i < stream.length; i += 4)
		{
			stream[i] = stream[i + 1] = new byte[] {0, 8, 0, 0, 0, 0, 0, 0};
		}
		assertTrue(draws(stream, "tracking", "5"));
	}

	@Test
	public void parameterLineAndFrameFraming() throws Exception
	{
		mPrefs.edit().putBoolean("split_screen", false).commit();
		// A 12-byte header puts 4 zero bytes after the size, and the reader must skip them before
		// the JPEG.
		assertTrue(draws(frames(12, 2), "tracking", "3"));
		assertTrue(mParams, mParams.contains(";queryver=3;half-width=no;") && mParams.contains(";improved-upscale-version=0;"));
		// A reply with no key=value fields streams bare 4-byte sizes.
		assertTrue(draws(frames(0, 2)));
		// The header declares 3 << 20 = 3145728 bytes, but only a small JPEG follows, so no frame
		// is drawn before the stream closes.
		assertFalse(draws(new byte[][] {frame(8, 3 << 20)}, "name", "pc"));
	}

	/**
	 * Reads one datagram, checks its length and decodes it as big-endian floats of four bytes
	 * each: 16 bytes give four values, 12 give three.
	 */
	private static float[] receive(DatagramSocket socket, int length) throws Exception
	{
		DatagramPacket packet = new DatagramPacket(new byte[64], 64);
		socket.receive(packet);
		assertEquals(length, packet.getLength());
		ByteBuffer data = ByteBuffer.wrap(packet.getData());
		float[] values = new float[length / 4];
		for (int i = 0; i < values.length; i++)
		{
			values[i] = data.getFloat();
		}
		return values;
	}

	private static void assertSilent(DatagramSocket socket) throws Exception
	{
		// Draining stops at the first 50 ms gap; the timeout then rises to 300 ms for the final
		// receive, which must time out.
		socket.setSoTimeout(50);
		try
		{
			// What was sent before the stop; a sender that keeps going fills more than this.
			for (int i = 0; i < 20; i++) socket.receive(new DatagramPacket(new byte[64], 64));
		}
		catch (SocketTimeoutException drained)
		{
			socket.setSoTimeout(300);
		}
		assertThrows(SocketTimeoutException.class, () -> socket.receive(new DatagramPacket(new byte[64], 64)));
	}

	@Test
	public void sendsHeadTrackingUntilStopped() throws Exception
	{
		try (DatagramSocket pc = new DatagramSocket(new InetSocketAddress("127.0.0.1", 2678)))
		{
			pc.setSoTimeout(3000);
			ActivityController<GameActivity> game = game("tracking", "3");
			float[] q = receive(pc, 16);
			// With tracking 3 the app sends four floats whose squares sum to 1, as a unit
			// quaternion's do; with tracking 2 below it sends three.
			assertEquals(1, q[0] * q[0] + q[1] * q[1] + q[2] * q[2] + q[3] * q[3], 1e-3);
			game.pause();
			assertSilent(pc);

			game = game("tracking", "2");
			pc.setSoTimeout(3000);
			receive(pc, 12);
			game.pause();

			// With head tracking switched off, nothing may be sent even though the server asks for
			// tracking 3.
			mPrefs.edit().putBoolean("track_head", false).commit();
			game = game("tracking", "3");
			assertSilent(pc);
			game.pause();
		}
	}

	@Test
	public void freePlayEndsTheSessionAndTheApp() throws Exception
	{
		try (FrameSource pc = new FrameSource())
		{
			ActivityController<GameActivity> game = game("tracking", "5");
			GameActivity activity = game.get();
			Field timer = GameActivity.class.getDeclaredField("mTimer");
			Field expired = GameActivity.class.getDeclaredField("mTimerExpired");
			timer.setAccessible(true);
			expired.setAccessible(true);
			assertNotNull(timer.get(activity));
			// What the free-play timer does when NON_PREMIUM_DELAY has passed.
			expired.set(activity, true);
			// The flag stays set for the MainActivity built below, which is expected to finish at
			// once; finally clears it so later tests start without it.
			Settings.setTimerDisconnect(true);
			activity.run();
			assertEquals(activity.getString(R.string.nonpremium_version_limit), ShadowToast.getTextOfLatestToast());
			assertTrue(activity.isFinishing());
			game.pause();

			ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
			assertTrue(main.get().isFinishing());
			main.pause();
		}
		finally
		{
			Settings.setTimerDisconnect(false);
		}
	}
}
