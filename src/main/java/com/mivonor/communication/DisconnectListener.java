package com.mivonor.communication;

/**
 * Told once FrameReader stops reading frames.
 */
public interface DisconnectListener {
    public void onDisconnect();
}
