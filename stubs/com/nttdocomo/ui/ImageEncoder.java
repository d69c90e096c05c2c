// Stand-in for the DoJa phone runtime: encodes an area of an image as JPEG.
package com.nttdocomo.ui;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

import javax.imageio.ImageIO;

public final class ImageEncoder {
    private ImageEncoder() {}

    public static ImageEncoder getEncoder(String format) {
        if (!format.equals("JPEG")) throw new IllegalArgumentException(format);
        return new ImageEncoder();
    }

    public void setAttribute(int attribute, int value) {}

    public EncodedImage encode(Image image, int x, int y, int width, int height) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image.image.getSubimage(x, y, width, height), "jpeg", out);
        return new EncodedImage(MediaManager.getImage(out.toByteArray()));
    }
}
