// Stand-in for the DoJa phone runtime: makes media objects from a URL or from bytes.
package com.nttdocomo.ui;

public final class MediaManager {
    private MediaManager() {}

    public static MediaImage getImage(String url) {
        return new MediaImage(url, null);
    }

    public static MediaImage getImage(byte[] data) {
        return new MediaImage(null, data);
    }

    public static MediaSound getSound(byte[] data) {
        return new MediaSound(data);
    }
}
