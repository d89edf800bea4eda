package com.mivonor.communication;

import android.graphics.Canvas;
import android.view.Surface;

/**
 * Draws on a Surface. lockCanvas returns null when the surface cannot give a canvas.
 */
public class SurfaceCanvasProvider implements CanvasProvider {
    private Surface mSurface;

    public SurfaceCanvasProvider(Surface surface) {
        mSurface = surface;
    }

    public Canvas lockCanvas() {
        try {
            return mSurface.lockCanvas(null);
        } catch (IllegalArgumentException | IllegalStateException | Surface.OutOfResourcesException e) {
            return null;
        }
    }

    public void unlockCanvasAndPost(Canvas canvas) {
        mSurface.unlockCanvasAndPost(canvas);
    }
}
