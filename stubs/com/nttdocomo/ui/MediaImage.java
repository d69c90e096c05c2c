// Stand-in for the DoJa phone runtime: an image held as its encoded bytes (GIF, JPEG).
package com.nttdocomo.ui;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.imageio.ImageIO;
import javax.microedition.io.Connector;

public final class MediaImage {
    private final String url;
    private byte[] data;
    private Image image;

    MediaImage(String url, byte[] data) {
        this.url = url;
        this.data = data;
    }

    /** Reads and decodes the image; an IOException when it can't. */
    public void use() throws IOException {
        if (data == null) {
            try (InputStream in = Connector.openInputStream(url)) {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                in.transferTo(out);
                data = out.toByteArray();
            }
        }
        BufferedImage decoded = ImageIO.read(new ByteArrayInputStream(data));
        if (decoded == null) throw new IOException("not an image");
        Image img = Image.createImage(decoded.getWidth(), decoded.getHeight());
        img.image.getGraphics().drawImage(decoded, 0, 0, null);
        image = img;
    }

    public Image getImage() {
        return image;
    }

    /** The original bytes, unchanged. */
    public byte[] getData() {
        return data;
    }

    public void unuse() {
        image = null;
    }

    public void dispose() {
        image = null;
    }
}
