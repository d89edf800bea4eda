package com.obvatia.vr;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.function.BooleanSupplier;

import javax.imageio.ImageIO;

/**
 * The PC's side for the tests, on loopback: discovery replies and a frame source.
 */
final class Peers
{
	/**
	 * Runs step (if any), lets the main looper run what other threads posted, until done holds.
	 */
	static void until(BooleanSupplier done, Runnable step) throws InterruptedException
	{
		for (int i = 0; i < 200 && !done.getAsBoolean(); i++)
		{
			if (step != null) step.run();
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertTrue(done.getAsBoolean());
	}

	/**
	 * A discovery reply to the scanner's port, sent from the given loopback address.
	 */
	static void reply(String from, String message)
	{
		try (DatagramSocket socket = new DatagramSocket(new InetSocketAddress(from, 0)))
		{
			byte[] data = message.getBytes(StandardCharsets.UTF_8);
			socket.send(new DatagramPacket(data, data.length, InetAddress.getLoopbackAddress(), 3000));
		}
		catch (IOException e)
		{
			throw new RuntimeException(e);
		}
	}

	/**
	 * One JPEG frame: a bare 4-byte size when headerSize is 0, else the versioned header of that size.
	 */
	static byte[] frame(int headerSize, int frameSize) throws IOException
	{
		ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
		ImageIO.write(new BufferedImage(64, 32, BufferedImage.TYPE_INT_RGB), "jpg", jpeg);
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		if (headerSize > 0)
		{
			out.writeShort(headerSize);
			out.writeShort(0);
		}
		out.writeInt(frameSize < 0 ? jpeg.size() : frameSize);
		out.write(new byte[Math.max(0, headerSize - 8)]);
		jpeg.writeTo(out);
		return bytes.toByteArray();
	}

	/**
	 * Accepts one connection on the frame port, keeps its parameter line, then sends the stream,
	 * a part at a time, and closes, or with no parts holds the connection until the app closes it.
	 */
	static class FrameSource extends Thread implements Closeable
	{
		private final ServerSocket mServer = new ServerSocket();
		private final byte[][] mStream;
		volatile String mParams;

		FrameSource(byte[]... stream) throws IOException
		{
			mStream = stream;
			mServer.setReuseAddress(true);
			mServer.bind(new InetSocketAddress("127.0.0.1", 2677));
			start();
		}

		public void run()
		{
			try (Socket socket = mServer.accept())
			{
				InputStream in = socket.getInputStream();
				StringBuilder line = new StringBuilder();
				int c;
				while (!(line.indexOf("frame-format=") > 0 && line.charAt(line.length() - 1) == ';') && (c = in.read()) >= 0)
				{
					line.append((char)c);
				}
				mParams = line.toString();
				if (mStream.length == 0)
				{
					while (in.read() >= 0);
				}
				for (byte[] part : mStream)
				{
					socket.getOutputStream().write(part);
					Thread.sleep(100);
				}
				Thread.sleep(400);
			}
			catch (IOException | InterruptedException e)
			{
			}
		}

		public void close() throws IOException
		{
			mServer.close();
		}
	}
}
