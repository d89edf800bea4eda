/*
 * Draws each decoded frame bitmap onto a canvas taken from a CanvasProvider, either whole or, in
 * split-screen mode, as a left and a right half placed side by side. FrameReader calls the setters
 * for split-screen, full width, upscale version and expected height before frames arrive, and draw
 * may then be called for every frame. The layout rectangles are built from the first frame drawn
 * in each mode and reused after that. Split-screen starts from Settings at construction and
 * setSplitScreen can override it.
 */
package com.mivonor.communication;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.util.Log;

import com.mivonor.config.Settings;

public class BitmapDrawer {
    private static final String TAG = "BitmapDrawer";

    private Context mContext;
    private boolean mSplitScreen;
    private int mUpscaleVersion;
    /**
     * Source and destination halves for split-screen drawing. They are built on the first split
     * frame from that frame's and canvas's sizes and are never recomputed, so later size changes
     * keep the first layout.
     */
    private Rect mSrcLeft;
    private Rect mSrcRight;
    private Rect mDstLeft;
    private Rect mDstRight;

    /**
     * Whole-bitmap source and whole-canvas destination for upscaled full drawing, also fixed after
     * the first frame.
     */
    private Rect mBitmapRect;
    private Rect mScreenRect;
    private boolean mWantFullWidth;
    /**
     * Height the upscaled halves are drawn at; FrameReader sets it to the display's real pixel
     * height.
     */
    private int mExpectedHeight;

    private CanvasProvider mCanvasProvider;

    public BitmapDrawer(Context context, CanvasProvider prov) {
        mCanvasProvider = prov;
        init(context);
    }

    public void setUpscaleVersion(int upscaleVersion) {
        mUpscaleVersion = upscaleVersion;
    }

    public void setWantFullWidth(boolean wantFullWidth) {
        mWantFullWidth = wantFullWidth;
    }

    public Context getContext() {
        return mContext;
    }

    public boolean getSplitScreen() {
        return mSplitScreen;
    }

    public void setSplitScreen(boolean splitScreen) {
        mSplitScreen = splitScreen;
    }

    private void init(Context context) {
        mContext = context;
        mSplitScreen = Settings.shouldSplitScreen(context);
    }

    public void setExpectedHeight(int expectedHeight) {
        mExpectedHeight = expectedHeight;
    }

    /**
     * Locks a canvas, draws and posts it. When no canvas is available the frame is dropped. An
     * IllegalArgumentException from drawing is only logged, so one bad frame does not stop the
     * reading thread. A locked canvas is posted even when drawing throws.
     */
    public void draw(Bitmap bitmap) {
        Canvas canvas = null;
        try {
            canvas = mCanvasProvider.lockCanvas();
            if (canvas != null) {
                int canvasWidth = canvas.getWidth();
                int canvasHeight = canvas.getHeight();

                // Full width requested by the server overrides split-screen, so the frame is then
                // drawn whole.
                if (mSplitScreen && !mWantFullWidth) {
                    if (mSrcLeft == null) {
                        int bitmapWidth = bitmap.getWidth();
                        // The left canvas half shows the bitmap's leftmost canvasWidth/2 columns
                        // and the right half shows its rightmost ones; with a canvas and a bitmap
                        // both 1920 wide, that is columns 0 to 960 and 960 to 1920.
                        mSrcLeft = new Rect(0, 0, canvasWidth / 2, bitmap.getHeight());
                        mSrcRight = new Rect(bitmapWidth - canvasWidth / 2, 0, bitmapWidth, bitmap.getHeight());
                        if (mUpscaleVersion >= 1) {
                            // Upscaled halves are drawn expectedHeight tall and centred
                            // vertically; a canvas 1080 tall with an expected height of 1080 gives
                            // offset 0.
                            int offset = (canvasHeight - mExpectedHeight) / 2;
                            mDstLeft = new Rect(0, offset, canvasWidth / 2, mExpectedHeight + offset);
                            mDstRight = new Rect(canvasWidth / 2, offset, canvasWidth, mExpectedHeight + offset);
                        } else {
                            // Without upscaling the halves keep the bitmap's own height, centred:
                            // a bitmap 800 tall on a 1080 canvas gives offset 140, covering rows
                            // 140 to 940.
                            int offset = (canvasHeight - bitmap.getHeight()) / 2;
                            mDstLeft = new Rect(0, offset, canvasWidth / 2, bitmap.getHeight() + offset);
                            mDstRight = new Rect(canvasWidth / 2, offset, canvasWidth, bitmap.getHeight() + offset);
                        }
                    }
                    canvas.drawBitmap(bitmap, mSrcLeft, mDstLeft, null);
                    canvas.drawBitmap(bitmap, mSrcRight, mDstRight, null);
                } else {
                    if (mUpscaleVersion >= 1) {
                        if (mBitmapRect == null) {
                            mBitmapRect = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
                            mScreenRect = new Rect(0, 0, canvasWidth, canvasHeight);
                        }
                        // Stretches the whole bitmap to fill the whole canvas, without keeping its
                        // aspect ratio.
                        canvas.drawBitmap(bitmap, mBitmapRect, mScreenRect, null);
                    } else {
                        // Drawn at its own size from the top-left corner; anything beyond the
                        // canvas edges is clipped.
                        canvas.drawBitmap(bitmap, 0, 0, null);
                    }
                }
            }
        } catch (IllegalArgumentException e) {
            Log.d(TAG, e.toString());
        } finally {
            if (canvas != null) {
                mCanvasProvider.unlockCanvasAndPost(canvas);
            }
        }
    }
}
