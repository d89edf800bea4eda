package com.mivonor.video;

import android.media.MediaCodec;
import android.media.MediaFormat;
import android.view.Surface;

import java.io.DataInputStream;
import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * Decodes an H.264 stream onto a Surface with MediaCodec. Each access unit arrives as a 4-byte
 * big-endian size followed by its bytes. Decoding runs until the stream ends or fails.
 */
public class VideoDecoder {
    private static final String MIME_TYPE = "video/avc";
    private static final long TIMEOUT_US = 10000;

    private static volatile boolean sFrameDecoded;

    public static boolean isFrameDecoded() {
        return sFrameDecoded;
    }

    public static void startExtractMpegFrames(DataInputStream dis, int width, int height, Surface surface,
                                              boolean amdVideoWorkaround) throws IOException {
        sFrameDecoded = false;
        MediaCodec codec = MediaCodec.createDecoderByType(MIME_TYPE);
        codec.configure(MediaFormat.createVideoFormat(MIME_TYPE, width, height), surface, null, 0);
        codec.start();
        MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
        long frameIndex = 0;
        try {
            while (true) {
                int inIndex = codec.dequeueInputBuffer(TIMEOUT_US);
                if (inIndex >= 0) {
                    byte[] unit = new byte[dis.readInt()];
                    dis.readFully(unit);
                    ByteBuffer buffer = codec.getInputBuffer(inIndex);
                    buffer.clear();
                    buffer.put(unit);
                    codec.queueInputBuffer(inIndex, 0, unit.length, frameIndex++ * 1000, 0);
                }
                int outIndex = codec.dequeueOutputBuffer(info, TIMEOUT_US);
                if (outIndex >= 0) {
                    // Rendering to the surface is what "decoded" means here.
                    codec.releaseOutputBuffer(outIndex, true);
                    sFrameDecoded = true;
                }
            }
        } finally {
            codec.stop();
            codec.release();
        }
    }
}
