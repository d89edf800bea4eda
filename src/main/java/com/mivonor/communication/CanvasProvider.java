/*
 * Supplies BitmapDrawer with a canvas to draw one frame and post.
 */
package com.mivonor.communication;

import android.graphics.Canvas;

public interface CanvasProvider {
    public Canvas lockCanvas();
    public void unlockCanvasAndPost(Canvas canvas);
}
