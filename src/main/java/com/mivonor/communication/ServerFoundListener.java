package com.mivonor.communication;

/**
 * Told by Scanner on each server reply, new or repeated. Called on the scanner's receive thread.
 */
public interface ServerFoundListener {
    public void onServerFound();
}
