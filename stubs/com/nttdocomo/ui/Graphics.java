// Stand-in for the DoJa phone runtime: drawing on the screen or on an off-screen image.
package com.nttdocomo.ui;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;

public class Graphics {
    public static final int BLACK = 0;
    public static final int WHITE = 7;

    private final BufferedImage target;
    private Color color = Color.BLACK;
    private Font font = Font.getDefaultFont();
    private int flipMode;

    Graphics(BufferedImage target) {
        this.target = target;
    }

    /**
     * Every name other than WHITE gives opaque black here, while DoJa gives each named colour its
     * own value.
     */
    public static int getColorOfName(int name) {
        return name == WHITE ? 0xffffffff : 0xff000000;
    }

    public static int getColorOfRGB(int r, int g, int b) {
        return getColorOfRGB(r, g, b, 255);
    }

    public static int getColorOfRGB(int r, int g, int b, int a) {
        return (a & 0xff) << 24 | (r & 0xff) << 16 | (g & 0xff) << 8 | (b & 0xff);
    }

    public void setColor(int argb) {
        color = new Color(argb, true);
    }

    public void setFont(Font f) {
        font = f;
    }

    /** 3 turns drawn images 180 degrees, 4 a quarter left, 5 a quarter right; 0 draws them as they are. */
    public void setFlipMode(int mode) {
        flipMode = mode;
    }

    public void fillRect(int x, int y, int w, int h) {
        synchronized (target) {
            Graphics2D g = target.createGraphics();
            g.setColor(color);
            g.fillRect(x, y, w, h);
            g.dispose();
        }
    }

    /** y is the baseline. */
    public void drawString(String s, int x, int y) {
        synchronized (target) {
            Graphics2D g = target.createGraphics();
            g.setColor(color);
            g.setFont(font.awt);
            g.drawString(s, x, y);
            g.dispose();
        }
    }

    /** Draws the pixels opaque, whatever their top byte. */
    public void setRGBPixels(int x, int y, int w, int h, int[] pixels, int off) {
        int[] row = new int[w];
        synchronized (target) {
            for (int j = 0; j < h; j++) {
                for (int i = 0; i < w; i++) row[i] = pixels[off + j * w + i] | 0xff000000;
                int x0 = Math.max(x, 0), x1 = Math.min(x + w, target.getWidth());
                if (y + j < 0 || y + j >= target.getHeight() || x0 >= x1) continue;
                target.setRGB(x0, y + j, x1 - x0, 1, row, x0 - x, w);
            }
        }
    }

    public void drawImage(Image image, int x, int y) {
        BufferedImage src = image.image;
        int w = src.getWidth(), h = src.getHeight();
        AffineTransform t = new AffineTransform();
        t.translate(x, y);
        switch (flipMode) {
            case 3:
                t.quadrantRotate(2, w / 2.0, h / 2.0);
                break;
            case 4:
                t.translate(0, w);
                t.quadrantRotate(3);
                break;
            case 5:
                t.translate(h, 0);
                t.quadrantRotate(1);
                break;
            // Modes 1 and 2 fall here and draw the image unflipped, while DoJa mirrors it left to
            // right or top to bottom for them.
            default:
                break;
        }
        synchronized (src) {
            synchronized (target) {
                Graphics2D g = target.createGraphics();
                g.setComposite(AlphaComposite.SrcOver);
                g.drawImage(src, t, null);
                g.dispose();
            }
        }
    }

    /**
     * Does nothing here, so drawing reaches the target at once; DoJa holds screen drawing until
     * unlock.
     */
    public void lock() {}

    public void unlock(boolean flush) {}
}
