/*
 * Checks how BitmapDrawer maps a 160x60 frame onto a 200x100 canvas. The canvas records the source
 * and destination rectangles of each drawBitmap call, and when the canvas is posted. Split screen
 * draws two 100-wide slices of the frame, one per eye; otherwise the whole frame fills the canvas.
 * The canvas is posted even when drawing throws.
 */
package com.mivonor.communication;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class BitmapDrawerTest {
    private final List<String> mDraws = new ArrayList<>();
    /**
     * Not final, so the failing case can set it to null before drawing.
     */
    private Bitmap mFrame = Bitmap.createBitmap(160, 60, Bitmap.Config.ARGB_8888);

    /** Draws a 160x60 frame on a 200x100 canvas and returns the source and destination rectangles. */
    private List<String> draw(boolean splitScreen, int upscaleVersion) {
        final Canvas canvas = new Canvas(Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888)) {
            @Override
            public void drawBitmap(Bitmap bitmap, Rect src, Rect dst, Paint paint) {
                mDraws.add(src.toShortString() + "->" + dst.toShortString());
            }
        };
        BitmapDrawer drawer = new BitmapDrawer(RuntimeEnvironment.getApplication(), new CanvasProvider() {
            public Canvas lockCanvas() {
                return canvas;
            }

            public void unlockCanvasAndPost(Canvas c) {
                mDraws.add("posted");
            }
        });
        drawer.setSplitScreen(splitScreen);
        drawer.setUpscaleVersion(upscaleVersion);
        drawer.setExpectedHeight(80);
        drawer.draw(mFrame);
        return mDraws;
    }

    @Test
    public void splitsForBothEyesCentredAtTheExpectedHeight() {
        // With upscale on, the expected height of 80 is centred on the 100-high canvas: top (100 -
        // 80) / 2 = 10, bottom 90. The right eye takes the frame's last 100 columns, 60 to 160.
        assertEquals("[[0,0][100,60]->[0,10][100,90], [60,0][160,60]->[100,10][200,90], posted]", draw(true, 1).toString());
    }

    @Test
    public void splitsAtTheFrameHeightWithoutUpscale() {
        // Without upscale, the frame's own height of 60 is centred instead: (100 - 60) / 2 = 20 to
        // 80.
        assertEquals("[[0,0][100,60]->[0,20][100,80], [60,0][160,60]->[100,20][200,80], posted]", draw(true, 0).toString());
    }

    @Test
    public void stretchesTheWholeFrameWhenNotSplit() {
        assertEquals("[[0,0][160,60]->[0,0][200,100], posted]", draw(false, 1).toString());
    }

    @Test
    public void postsTheCanvasWhenDrawingFails() {
        mFrame = null;
        assertThrows(NullPointerException.class, () -> draw(true, 1));
        assertEquals("[posted]", mDraws.toString());
    }
}
