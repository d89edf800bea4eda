/*
 * Connects to a discovered server on TCP port 2677, sends one request describing the display, then
 * receives a stream of JPEG frames and hands each decoded bitmap to a BitmapDrawer. run measures
 * the real display, and startReadingStream chooses split-screen and calls createSocket.
 * startDecodeJpeg then starts up to three FrameReaderThread workers and blocks until quit or a
 * stream error clears mRunning. The workers share mDis, holding mStreamLock only while reading one
 * frame, and decode in parallel. When reading ends, run calls the DisconnectListener. An H.264
 * path through VideoDecoder exists, but run always passes false for it.
 */
package com.mivonor.communication;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.Surface;
import android.view.WindowManager;

import com.mivonor.config.Settings;
import com.mivonor.video.VideoDecoder;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Pattern;

public class FrameReader extends Thread {
    private static final String TAG = "FrameReader";

    private static final int FRAMES_PORT = 2677;

    /* The size of the buffer for receiving one JPEG frame */
    private static final int FRAME_BUFFER_SIZE = (1 << 21); // 2 mb

    /**
     * Cleared by quit or by a worker's IOException; each worker loop and the exit wait in
     * startDecodeJpeg check it.
     */
    private volatile boolean mRunning;

    private BitmapDrawer mDrawer;
    private DataInputStream mDis;

    private Socket mSocket;

    private DisconnectListener mListener;

    private int mXDpi;
    private int mYDpi;

    /**
     * mStreamLock serializes reads from mDis among the workers, so one worker's frame header and
     * body are never interleaved with another's; mExitLock guards the exit wait and its
     * notifications.
     */
    private final Object mStreamLock = new Object();
    private final Object mExitLock = new Object();

    /**
     * Set once any frame has been drawn and never reset.
     */
    private boolean mDrawBitmapSuccess;

    private Server mServer;

    /**
     * Atomic because every worker increments it.
     */
    private final AtomicInteger mFramesCount = new AtomicInteger();

    private long mStartTime;

    /**
     * Frames dropped by the workers' catch-up loop; only changed while mStreamLock is held.
     */
    private int mSkippedCount;

    private Surface mSurface;

    private static final String COMMAND_NAME = "mouseandroid";

    /**
     * Passes the server's want-full-width flag to the drawer before any frame can be drawn.
     */
    public FrameReader(BitmapDrawer bd, DisconnectListener listener, Server server, Surface surface) {
        mDrawer = bd;
        mListener = listener;
        mServer = server;
        boolean wantFullWidth = mServer.getBooleanValue(Server.WANT_FULL_WIDTH, Server.WANT_FULL_WIDTH_DEFAULT);
        mDrawer.setWantFullWidth(wantFullWidth);
        mSurface = surface;
    }

    /**
     * Closing the stream makes reads blocked in other threads fail. notifyAll wakes the wait in
     * startDecodeJpeg so run can return.
     */
    public void quit() {
        mRunning = false;
        closeStream();
        synchronized (mExitLock) {
            mExitLock.notifyAll();
        }
    }

    /**
     * Averages over the time since startDecodeJpeg set mStartTime: 300 frames in 10000 ms give 30
     * fps. The skipped-frame rate is only logged.
     */
    public float getFPS() {
        long time = System.currentTimeMillis() - mStartTime;
        float fps = mFramesCount.get() / (time / 1000.0f);
        Log.i(TAG, "frame found " + fps + " fps");

        float skippedFps = mSkippedCount / (time / 1000.0f);
        Log.i(TAG, "skipped " + skippedFps + " fps");

        return fps;
    }

    public boolean isDrawBitmapSuccess() {
        return mDrawBitmapSuccess;
    }


    /**
     * Blocks this thread until the stream ends. Dpi and expected height are set before
     * startReadingStream because createSocket sends them. The listener is called however reading
     * ended, including on errors.
     */
    public void run() {
        mRunning = true;
        String host = mServer.getAddress();
        Log.i(TAG, "connecting to " + host);
        mServer.hasH264Support();

        WindowManager wm = (WindowManager) mDrawer.getContext().getSystemService(Context.WINDOW_SERVICE);
        Display d = wm.getDefaultDisplay();

        DisplayMetrics metrics = new DisplayMetrics();
        d.getRealMetrics(metrics);

        int screenHeight = metrics.heightPixels, screenWidth = metrics.widthPixels;
        // Dpi is sent as whole hundredths, so 403.41 becomes 40341.
        mXDpi = Math.round(metrics.xdpi * 100);
        mYDpi = Math.round(metrics.ydpi * 100);

        Log.i(TAG, "screen width=" + screenWidth + " picture height=" + screenHeight);
        mDrawer.setExpectedHeight(screenHeight);
        startReadingStream(false, false, screenWidth, screenHeight);

        mListener.onDisconnect();
    }

    /**
     * Returns false on any exception, including ones from VideoDecoder; the JPEG path returns true
     * whenever it ends normally. Split-screen halves the requested width, so a 2560-pixel screen
     * asks for 1280-wide pictures.
     */
    private boolean startReadingStream(boolean videoExperiment, boolean amdVideoWorkaround,
                                       int screenWidth, int screenHeight) {
        try {
            boolean splitScreen = Settings.shouldSplitScreen(mDrawer.getContext()) && !videoExperiment;
            int pictureWidth = splitScreen ? screenWidth / 2 : screenWidth;
            // Overrides the split-screen state the drawer read at construction, so the drawer
            // matches what the server is told.
            mDrawer.setSplitScreen(splitScreen);

            createSocket(videoExperiment, splitScreen, pictureWidth, screenHeight);

            boolean ret;
            if (videoExperiment) {
                ret = decodeVideo(pictureWidth, screenHeight, amdVideoWorkaround);
                Log.i(TAG, "closing connection");
                closeStream();
            } else {
                ret = true;//no way to detect a stream error here
                startDecodeJpeg();
                closeStream();
            }
            return ret;
        } catch (IOException e) {
            Log.e(TAG, "Exception reading data", e);
            return false;
        } catch (Throwable t) {
            t.printStackTrace();
            return false;
        }
    }

    /**
     * Closing the socket first makes workers blocked in mDis reads throw, so they end through
     * their IOException path. Does nothing before createSocket has set mSocket.
     */
    private void closeStream() {
        try {
            if (mSocket != null) {
                mSocket.close();
                mDis.close();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * The result is whatever VideoDecoder.isFrameDecoded reports, even after an exception has been
     * logged here.
     */
    private boolean decodeVideo(int pictureWidth, int pictureHeight, boolean amdVideoWorkaround) {
        Log.i(TAG, "decodeVideo");
        try {
            VideoDecoder.startExtractMpegFrames(mDis, pictureWidth, pictureHeight, mSurface, amdVideoWorkaround);
        } catch (Throwable t) {
            Log.i(TAG, "Error decoding video", t);
            t.printStackTrace();
        }
        return VideoDecoder.isFrameDecoded();
    }

    /**
     * mDis and mSocket are assigned only after the request has been written.
     */
    private void createSocket(boolean videoExperiment, boolean splitScreen,
                              int pictureWidth, int pictureHeight) throws IOException {
        Socket socket = new Socket();

        //connect fails if not connected within 4sec
        InetSocketAddress address = new InetSocketAddress(mServer.getAddress(), FRAMES_PORT);
        socket.connect(address, 4 * 1000);

        // The server's advertised upscale value minus one, capped at 1: an absent value or 1 gives
        // 0, and 2 or more gives 1. The drawer scales frames only when this is at least 1.
        int upscaleVersion = Math.min(1, mServer.getIntValue(Server.IMPROVED_UPSCALE_VERSION,
            Server.IMPROVED_UPSCALE_VERSION_DEFAULT) - 1);

        // queryver 4 is requested from servers that report tracking version 5 or higher, and 3
        // otherwise.
        int queryVer = 3;
        if (mServer.getTrackingVersion() >= 5) {
            queryVer = 4;
        }

        /* Send stream parameters to the server */
        StringBuilder sb = new StringBuilder().append(COMMAND_NAME).append(" ")
                .append(pictureWidth + "," + pictureHeight)
                .append(";queryver=").append(queryVer)
                .append(";half-width=").append(splitScreen ? "yes" : "no")
                .append(";xdpi=").append(mXDpi).append(";ydpi=").append(mYDpi)
                .append(";improved-upscale-version=").append(upscaleVersion)
                .append(";frame-format=").append(videoExperiment ? "h264" : "jpeg")
                .append(";");

        // A request looks like "mouseandroid
        // 1280,1440;queryver=4;half-width=yes;xdpi=40341;ydpi=40341;improved-upscale-version=1;frame-format=jpeg;"
        // and is sent as raw UTF-8 with nothing before it.
        byte[] params = sb.toString().getBytes("UTF-8");
        OutputStream os = socket.getOutputStream();
        os.write(params);
        os.flush();

        mDrawer.setUpscaleVersion(upscaleVersion);
        mDis = new DataInputStream(new BufferedInputStream(socket.getInputStream()));
        mSocket = socket;
    }

    private void startDecodeJpeg() throws InterruptedException {
        Log.i(TAG, "startDecodeJpeg");

        // For example, 2 cores give 2 workers, while 4 cores and 8 cores both give 3.
        int cores = getNumCores();

        /* Do not utilize the whole CPU for processing of frames  */
        int cores2use = (cores <= 2) ? cores : cores - 1;
        /* Use at most 3 decoding threads */
        cores2use = Math.min(cores2use, 3);

        // Reset here so that getFPS measures from when the workers start.
        mStartTime = System.currentTimeMillis();

        for (int i = 0; i < cores2use; ++i) {
            new FrameReaderThread().start();
        }

        // Rechecking mRunning after each wake-up means a spurious wakeup does not end the wait.
        // It is checked under mExitLock, which quit and the reader threads hold to notify, so no
        // notification is lost between the check and the wait.
        synchronized (mExitLock) {
            while (mRunning) {
                mExitLock.wait();
            }
        }
    }

    /**
     * Each worker owns its 2 MB buffer and its reusable bitmap, so only the stream read needs the
     * lock. Decoding and drawing run concurrently across the workers, so draw can be entered from
     * several threads at once.
     */
    private class FrameReaderThread extends Thread {
        public void run() {
            byte[] buffer = new byte[FRAME_BUFFER_SIZE];
            Bitmap bufferBitmap = null;

            // Decided once per worker: a server whose response carried any key/value pair gets the
            // longer header form, and otherwise a bare 4-byte size is read.
            final boolean versionAvailable = mServer.isVersionAvailable();

            try {
                while (mRunning) {
                    int arraySize = 0;
                    synchronized (mStreamLock) {
                        arraySize = readFrameSize(versionAvailable);
                        /* Skip frames while the stream is more than two frames behind */
                        while (mDis.available() > arraySize * 2) {
                            // available counts bytes that can be read without blocking, including
                            // the next header. With 50000-byte frames and 150000 bytes waiting,
                            // the current frame is skipped and the next size is read.
                            mDis.skipBytes(arraySize);
                            ++mSkippedCount;
                            arraySize = readFrameSize(versionAvailable);
                        }
                        // readFully blocks until the whole body arrives or throws EOFException at
                        // stream end, which ends the worker like any other IOException.
                        mDis.readFully(buffer, 0, arraySize);
                    }

                    try {
                        // The first frame is copied into a mutable ARGB_8888 bitmap so that later
                        // frames can be decoded into its memory through inBitmap instead of
                        // allocating a new bitmap each time.
                        if (bufferBitmap == null) {
                            Bitmap bm = BitmapFactory.decodeByteArray(buffer, 0, arraySize);
                            if (bm == null) {
                                continue;//do not send null bitmap to drawer
                            }
                            bufferBitmap = bm.copy(Bitmap.Config.ARGB_8888, true);
                        } else {
                            BitmapFactory.Options opt = new BitmapFactory.Options();
                            opt.inBitmap = bufferBitmap;
                            opt.inSampleSize = 1;

                            bufferBitmap = BitmapFactory.decodeByteArray(buffer, 0, arraySize, opt);
                            if (bufferBitmap == null) {
                                // An undecodable later frame is skipped too, and the next frame
                                // starts again as a first frame.
                                continue;//do not send null bitmap to drawer
                            }
                        }

                        mDrawer.draw(bufferBitmap);
                        mDrawBitmapSuccess = true;
                        mFramesCount.incrementAndGet();
                    } catch (IllegalArgumentException e) {
                        Log.e(TAG, "Unable to read image", e);
                    }
                }

            } catch (IOException e) {
                // An IOException, including the one closeStream causes, clears mRunning so the
                // other workers stop after their current frame, and wakes the exit wait so run can
                // finish.
                e.printStackTrace();
                mRunning = false;
                synchronized (mExitLock) {
                    mExitLock.notifyAll();
                }
            }
        }

        /**
         * A versioned header is a 2-byte header size, 2 reserved bytes and a 4-byte frame size,
         * all big-endian; longer headers have their extra bytes skipped, so headerSize 12 skips 4.
         * Sizes outside 0 to FRAME_BUFFER_SIZE throw IOException, which ends the worker and the
         * whole reading.
         */
        private int readFrameSize(boolean versionAvailable) throws IOException {
            int arraySize = 0;
            if (versionAvailable) {
                //read headerSize
                short headerSize = mDis.readShort();
                //read reserved
                mDis.skipBytes(2);
                //read frameSize
                arraySize = mDis.readInt();
                if (headerSize > 8) {
                    mDis.skipBytes(headerSize - 8);
                }
            }
            else {
                arraySize = mDis.readInt();
            }

            if (arraySize < 0 || arraySize > FRAME_BUFFER_SIZE) {
                throw new IOException("Invalid frame size " + arraySize);
            }

            return arraySize;
        }
    }

    /**
     * Counts the entries named cpu followed by digits under /sys/devices/system/cpu, so cpu0 to
     * cpu7 give 8, while names such as cpufreq do not match. Any exception, including the
     * NullPointerException when listFiles returns null, gives 1.
     */
    private static int getNumCores() {
        class CpuFilter implements FileFilter {
            @Override
            public boolean accept(File pathname) {
                //Check if filename is "cpu", followed by a number
                return Pattern.matches("cpu[0-9]+", pathname.getName());
            }
        }

        try {
            //Get directory containing CPU info
            File dir = new File("/sys/devices/system/cpu/");
            //Filter to only list the devices we care about
            File[] files = dir.listFiles(new CpuFilter());
            //Return the number of cores (virtual CPU devices)
            return files.length;
        } catch(Exception e) {
            //Print exception
            Log.e(TAG, "Exception reading CPU count", e);
            //Default to return 1 core
            return 1;
        }
    }
}
