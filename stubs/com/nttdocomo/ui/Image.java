// Stand-in for the DoJa phone runtime: an off-screen image.
package com.nttdocomo.ui;

import java.awt.image.BufferedImage;

public class Image {
    final BufferedImage image;

    Image(BufferedImage image) {
        this.image = image;
    }

    public static Image createImage(int width, int height) {
        return new Image(new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB));
    }

    public Graphics getGraphics() {
        return new Graphics(image);
    }
}
