// Stand-in for the DoJa phone runtime: the result of ImageEncoder.
package com.nttdocomo.ui;

public final class EncodedImage {
    private final MediaImage image;

    EncodedImage(MediaImage image) {
        this.image = image;
    }

    public MediaImage getImage() {
        return image;
    }
}
