/*
 * Holds one discovered server's address and the key/value pairs from its latest discovery
 * response, and reads typed settings from them. Scanner creates it and replaces the map on later
 * responses; the map field is volatile so other threads see the replacement. FrameReader reads the
 * upscale, tracking and full-width values from it.
 */
package com.mivonor.communication;

import java.util.HashMap;
import java.util.StringTokenizer;

public class Server {
    public static final String IMPROVED_UPSCALE_VERSION = "improved-upscale-versions";
    public static final int IMPROVED_UPSCALE_VERSION_DEFAULT = 1;
    private String mAddress;
    private volatile HashMap<String, String> mHashMap;
    private static final String TRACKING = "tracking";
    public static final int TRACKING_DEFAULT = 0;
    public static final int TRACKING_QUATERNION = 3;
    public static final String WANT_FULL_WIDTH = "want-full-width";
    public static final boolean WANT_FULL_WIDTH_DEFAULT = false;

    public Server(String address, HashMap<String, String> map) {
        mAddress = address;
        mHashMap = map;
    }

    public String getAddress() {
        return mAddress;
    }

    /**
     * True when the response carried at least one key=value pair; FrameReader then expects the
     * longer frame header.
     */
    public boolean isVersionAvailable() {
        return !mHashMap.isEmpty();
    }

    public void setHashMap(HashMap<String, String> map) {
        mHashMap = map;
    }

    public HashMap<String, String> getHashMap() {
        return mHashMap;
    }

    /**
     * A value that is not a number makes Integer.parseInt throw NumberFormatException to the
     * caller.
     */
    public int getIntValue(String name, int defaultVal) {
        String value = mHashMap.get(name);
        if (value == null) {
            return defaultVal;
        }
        return Integer.parseInt(value);
    }

    public String getName() {
        String name = mHashMap.get("name");
        if (name == null) {
            name = mAddress;
        }

        return name;
    }

    /**
     * Only an exact "yes" is true; any other present value, such as "true", is false.
     */
    public boolean getBooleanValue(String name, boolean defaultVal) {
        String value = mHashMap.get(name);
        if (value == null) {
            return defaultVal;
        }
        return "yes".equals(value);
    }

    public String getStringValue(String name) {
        return mHashMap.get(name);
    }

    /**
     * Looks for an exact h264 entry in the comma list, so "jpeg,h264" gives true and "H264" gives
     * false.
     */
    public boolean hasH264Support() {
        String frameFormats = getStringValue("frame-formats");
        if (frameFormats == null) {
            return false;
        }
        StringTokenizer st = new StringTokenizer(frameFormats, ",");
        while (st.hasMoreTokens()) {
            String token = st.nextToken();
            if ("h264".equals(token)) {
                return true;
            }
        }
        return false;
    }

    /**
     * A tracking version of 3 or higher counts as quaternion tracking.
     */
    public boolean hasTrackingQuaternion() {
        return getIntValue(TRACKING, TRACKING_DEFAULT) >= TRACKING_QUATERNION;
    }

    public int getTrackingVersion() {
        return getIntValue(TRACKING, TRACKING_DEFAULT);
    }


}
